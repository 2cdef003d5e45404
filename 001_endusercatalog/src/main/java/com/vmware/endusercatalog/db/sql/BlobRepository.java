/*
 * Transactional Spring Data repository for blobs, offering CRUD by composite key plus a
 * tenant-wide delete.
 */
package com.vmware.endusercatalog.db.sql;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Transactional
@Repository
public interface BlobRepository extends CrudRepository<BlobEntity, BlobEmbeddedId> {

    /**
     * Runs as one JPQL bulk delete, so rows are removed without being loaded and entities already
     * in the persistence context are not updated.
     */
    @Query("delete from BlobEntity b where b.id.tenantId=:tenantId")
    @Modifying
    void deleteByTenantId(@Param("tenantId") String tenantId);
}
