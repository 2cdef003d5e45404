/*
 * Composite primary key for user entitlement rows, pairing a tenant id with a cache id; a row is
 * found only when both parts match.
 */
package com.vmware.endusercatalog.db.sql;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;

/**
 * The generated equals and hashCode compare both fields, so two key instances built separately
 * with the same values count as the same row.
 */
@Embeddable
@EqualsAndHashCode
public class UserEntitlementsEmbeddedId implements Serializable {
    private String tenantId;
    private String greenboxCacheId;

    /**
     * Arguments go tenant first, then cache id; swapping them at a call site would still compile,
     * because both are strings.
     */
    public static UserEntitlementsEmbeddedId from(String tenantId, String greenboxCacheId) {
        UserEntitlementsEmbeddedId userEntitlementsEmbeddedId = new UserEntitlementsEmbeddedId();
        userEntitlementsEmbeddedId.setGreenboxCacheId(greenboxCacheId);
        userEntitlementsEmbeddedId.setTenantId(tenantId);
        return userEntitlementsEmbeddedId;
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
