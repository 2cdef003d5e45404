/*
 * Composite primary key for user context preference rows, pairing a tenant id with a cache id; a
 * row is found only when both parts match.
 */
package com.vmware.endusercatalog.db.sql;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;

/**
 * The generated equals and hashCode compare both fields, so two key instances built separately
 * with the same tenant and cache id count as the same row.
 */
@Embeddable
@EqualsAndHashCode
public class UserContextPrefEmbeddedId implements Serializable {
    private String tenantId;
    private String greenboxCacheId;

    /**
     * Arguments go tenant first, then cache id; swapping them at a call site would still compile,
     * because both are strings.
     */
    public static UserContextPrefEmbeddedId from(String tenantId, String greenboxCacheId) {
        UserContextPrefEmbeddedId userContextPrefEmbeddedId = new UserContextPrefEmbeddedId();
        userContextPrefEmbeddedId.setGreenboxCacheId(greenboxCacheId);
        userContextPrefEmbeddedId.setTenantId(tenantId);
        return userContextPrefEmbeddedId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGreenboxCacheId() {
        return greenboxCacheId;
    }

    public void setGreenboxCacheId(String greenboxCacheId) {
        this.greenboxCacheId = greenboxCacheId;
    }
}
