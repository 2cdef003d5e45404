/*
 * Spring Data CRUD access to user search data rows, looked up by the tenant and user id composite
 * key.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface UserSearchDataRepository extends CrudRepository<UserSearchDataEntity, UserSearchDataEmbeddedId> {
}
