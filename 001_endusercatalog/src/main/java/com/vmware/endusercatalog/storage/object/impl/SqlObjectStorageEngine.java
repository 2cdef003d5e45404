/*
 * Stores objects as database rows through BlobRepository, each keyed by a BlobEmbeddedId built
 * from tenant id and content id and holding the bytes and content type in a BlobEntity. Every
 * operation validates its arguments with the interface defaults before touching the repository. A
 * DataAccessException is then wrapped in the same domain exceptions the S3 engine throws. System
 * objects go through the tenant path, using a fixed location string as the tenant id. Health comes
 * from the inherited data-source indicator.
 */
package com.vmware.endusercatalog.storage.object.impl;

import com.amazonaws.util.IOUtils;
import com.vmware.endusercatalog.db.sql.BlobEmbeddedId;
import com.vmware.endusercatalog.db.sql.BlobEntity;
import com.vmware.endusercatalog.db.sql.BlobRepository;
import com.vmware.endusercatalog.repositories.DeleteObjectContentException;
import com.vmware.endusercatalog.repositories.DeleteObjectsException;
import com.vmware.endusercatalog.repositories.GetObjectContentException;
import com.vmware.endusercatalog.repositories.PutObjectContentException;
import com.vmware.endusercatalog.storage.object.ObjectContent;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.jdbc.DataSourceHealthIndicator;
import org.springframework.dao.DataAccessException;

/**
 * The class is used for storing objects using a SQL DB. The object key is composed of
 * tenantId/contentId.
 */
public class SqlObjectStorageEngine extends DataSourceHealthIndicator implements
        ObjectStorageEngine {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlObjectStorageEngine.class);

    /**
     * Spring sets this field only after construction, so the engine works only as a bean that
     * Spring creates.
     */
    @Autowired
    private BlobRepository blobRepository;

    /**
     * This is the folder name the S3 engine uses for system objects; here it serves as the tenant
     * id.
     */
    static final String SYSTEM_OBJECTS_LOCATION = "app-v2/graphics";

    @Override
    public void saveObject(String tenantId, String contentId, ObjectContent objectContent) {
        validateTenantId(tenantId);
        validateContentId(contentId);
        validateObjectContent(objectContent);

        try (InputStream inputStream = objectContent.getInputStream()) {
            // The whole stream is read into memory, so a 5 MB image becomes a 5 MB byte array in
            // the entity. The stream is closed once the row is saved or the save fails.
            BlobEntity blobEntity = BlobEntity.builder().
                    id(BlobEmbeddedId.from(tenantId, contentId)).
                    blobData(IOUtils.toByteArray(inputStream)).
                    contentType(objectContent.getContentType()).
                    build();
            blobRepository.save(blobEntity);

        } catch (DataAccessException | IOException e) {
            // An IOException from reading the content is reported the same way as a database
            // failure.
            LOGGER.error("Put Request to SQL ObjectStore with tenant: {} and contentId: {} failed.",
                    tenantId, contentId);
            throw new PutObjectContentException(e, tenantId, contentId);
        }

    }

    /**
     * System objects (the default branding images) are kept under the location name the S3 engine
     * uses for them, in place of a tenant id.
     */
    @Override
    public void saveSystemObject(String contentId, ObjectContent objectContent) {
        // Routing through saveObject gives system objects the same validation and error handling,
        // with the location string reported as the tenant.
        saveObject(SYSTEM_OBJECTS_LOCATION, contentId, objectContent);
    }

    @Override
    public void deleteObject(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        try {
            // The composite id addresses exactly one row.
            blobRepository.deleteById(BlobEmbeddedId.from(tenantId, contentId));
        } catch (DataAccessException e) {
            LOGGER.error(
                    "Delete Request to SQL ObjectStore with tenant: {} and contentId: {} failed.",
                    tenantId, contentId);
            throw new DeleteObjectContentException(e, tenantId, contentId);
        }
    }

    /**
     * Delete objects for the given tenant Id.
     */
    @Override
    public void deleteObjects(String tenantId) {
        validateTenantId(tenantId);
        try {
            // One repository call removes every row for the tenant, where the S3 engine lists and
            // deletes key by key.
            blobRepository.deleteByTenantId(tenantId);
        } catch (DataAccessException e) {
            LOGGER.error("Delete Request to SQL ObjectStore with tenant: {} failed.", tenantId);
            throw new DeleteObjectsException(e, tenantId);
        }
    }

    @Override
    public Optional<ObjectContent> getObject(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        try {
            // A missing row gives Optional.empty(). A found row is wrapped so that each
            // getInputStream call re-reads the stored bytes.
            return blobRepository
                    .findById(BlobEmbeddedId.from(tenantId, contentId))
                    .map(BlobEntityObjectContentWrapper::new);
        } catch (DataAccessException e) {
            LOGGER.error("Get Request to SQL ObjectStore with tenant: {} and contentId: {} failed.",
                    tenantId, contentId);
            throw new GetObjectContentException(e, tenantId, contentId);
        }
    }

    @Override
    public boolean doesObjectExist(String tenantId, String contentId) {
        validateTenantId(tenantId);
        validateContentId(contentId);

        try {
            // This answers from the key alone, so a missing row returns false instead of throwing.
            return blobRepository.existsById(BlobEmbeddedId.from(tenantId, contentId));
        } catch (DataAccessException e) {
            LOGGER.error("Get Request to SQL ObjectStore with tenant: {} and contentId: {} failed.",
                    tenantId, contentId);
            throw new GetObjectContentException(e, tenantId, contentId);
        }
    }
}
