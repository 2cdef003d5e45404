/*
 * Fulfils the persistence engine contract by forwarding reads and writes to the remote workspace
 * storage client, and also acts as a health indicator. Each public data method first validates the
 * bucket, which admits only TENANTS, and then converts between the data holder and the remote
 * storage record. The user id argument is never used, so a record is addressed by tenant id and
 * bucket name alone.
 */
package com.vmware.endusercatalog.db.workspace;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

public class WorkspacePersistenceEngine implements PersistenceEngine, HealthIndicator {
    @Autowired
    private WorkspaceStorageClient workspaceStorageClient;

    @Override
    public void add(BucketType bucketType, String tenantId, String greenBoxUserId, PersistenceDataHolder dataHolder) {
        // Validating first means a disallowed bucket never triggers an HTTP call.
        validateBucketInput(bucketType);
        workspaceStorageClient.addStorage(convertToWorkspaceStorage(bucketType, tenantId, dataHolder));
    }

    @Override
    public void update(BucketType bucketType, String tenantId, String greenBoxUserId, PersistenceDataHolder dataHolder) {
        validateBucketInput(bucketType);
        workspaceStorageClient.updateStorage(convertToWorkspaceStorage(bucketType, tenantId, dataHolder));
    }

    @Override
    public Optional<PersistenceDataHolder> get(BucketType bucketType, String tenantId, String greenBoxUserId) {
        validateBucketInput(bucketType);
        return convertFromWorkspaceStorage(workspaceStorageClient.getStorage(bucketType, tenantId));
    }

    @Override
    public void delete(BucketType bucketType, String tenantId, String greenBoxUserId) {
        validateBucketInput(bucketType);
        workspaceStorageClient.deleteStorage(bucketType, tenantId);
    }

    @Override
    public void validateBucketInput(BucketType bucketType) {
        // Throws IllegalArgumentException for any other bucket, including null.
        Preconditions.checkArgument(BucketType.TENANTS.equals(bucketType));
    }

    private boolean isSensitive(BucketType bucketType) {
        // Validation admits only TENANTS, so every record built through the public methods is
        // marked sensitive.
        return BucketType.TENANTS.equals(bucketType);
    }

    private WorkspaceStorage convertToWorkspaceStorage(BucketType bucketType, String tenantId, PersistenceDataHolder dataHolder) {
        return new WorkspaceStorage(tenantId, bucketType.name(), dataHolder.getData(),
                isSensitive(bucketType));
    }

    private Optional<PersistenceDataHolder> convertFromWorkspaceStorage(Optional<WorkspaceStorage> storageOptional) {
        // Every holder read back gets a fixed version of 1, whatever was stored.
        return storageOptional.map(workspaceStorage -> new PersistenceDataHolder(workspaceStorage.getValue(), 1L));
    }

    @Override
    public Health health() {
        // Reports up unconditionally, without contacting the remote service.
        return Health.up().build();
    }
}
