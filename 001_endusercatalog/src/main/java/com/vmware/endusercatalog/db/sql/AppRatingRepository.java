/*
 * Transactional Spring Data repository for rating rows. Beyond CRUD, it reaches every user's row
 * that shares one tenantIdAppId.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface AppRatingRepository extends CrudRepository<AppRatingEntity, AppRatingEmbeddedId> {

    Iterable<AppRatingEntity> findByIdTenantIdAppId(String tenantIdAppId);

    /**
     * Returns the number of rows removed.
     */
    Long deleteByIdTenantIdAppId(String tenantIdAppId);

}
