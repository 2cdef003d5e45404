/*
 * Contract for per-tenant object stores, where each object is addressed by a tenant id and a
 * content id. Implementations call the default validators before doing any work. Extending
 * HealthIndicator lets each engine report its own health to Spring Boot Actuator.
 */
package com.vmware.endusercatalog.storage.object;

import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.actuate.health.HealthIndicator;

/**
 * The interface represents the object storage engine to be used for storing objects. The object key is composed of
 * tenantId/contentId.
 */
public interface ObjectStorageEngine extends HealthIndicator {
    void saveObject(String tenantId, String contentId, ObjectContent objectContent);

    void deleteObject(String tenantId, String contentId);

    void deleteObjects(String tenantId);

    Optional<ObjectContent> getObject(String tenantId, String contentId);

    boolean doesObjectExist(String tenantId, String contentId);

    /**
     * Engines without a system-object area keep this default, and calling it throws.
     */
    default void saveSystemObject(String contentId, ObjectContent objectContent) {
        throw new UnsupportedOperationException();
    }

    default void validateTenantId(String tenantId) {
        // Blank means null, empty or whitespace only; Preconditions throws
        // IllegalArgumentException with this message.
        Preconditions.checkArgument(StringUtils.isNotBlank(tenantId), "tenantId can't be blank.");
    }

    default void validateContentId(String contentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(contentId), "contentId can't be blank.");
    }

    default void validateObjectContent(ObjectContent objectContent) {
        // Only null is rejected; the content type and the stream are not checked here.
        Preconditions.checkArgument(Objects.nonNull(objectContent), "ObjectContent can't be null.");
    }
}
