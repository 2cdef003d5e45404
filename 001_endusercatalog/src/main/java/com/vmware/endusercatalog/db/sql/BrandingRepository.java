/*
 * Transactional Spring Data CRUD repository for branding rows, looked up directly by the tenant id
 * string.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface BrandingRepository extends CrudRepository<BrandingEntity, String> {
}
