/*
 * Spring Data CRUD access to tenant rows, keyed by the tenant id string, with repository calls
 * marked transactional on the interface.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface TenantRepository extends CrudRepository<TenantAdaptersEntity, String> {
}
