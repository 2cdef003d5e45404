/*
 * Transactional Spring Data repository for statistics rows. It adds lookup and removal of all of
 * one tenant's rows.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface AppRatingStatisticsRepository extends CrudRepository<AppRatingStatisticsEntity, AppRatingStatisticsEmbeddedId> {

    Iterable<AppRatingStatisticsEntity> findByIdTenantId(String tenantId);

    /**
     * Spring Data loads the matching rows and then removes them one by one.
     */
    void deleteByIdTenantId(String tenantId);
}
