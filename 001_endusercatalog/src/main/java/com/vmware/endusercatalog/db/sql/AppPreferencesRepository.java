/*
 * Spring Data CRUD access to preference rows by composite tenant-and-user key, each call
 * transactional.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface AppPreferencesRepository extends CrudRepository<AppPreferencesEntity, AppPreferencesEmbeddedId> {

}
