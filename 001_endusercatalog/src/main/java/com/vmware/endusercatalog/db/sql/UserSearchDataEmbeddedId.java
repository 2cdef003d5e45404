/*
 * Composite primary key for user search data rows, pairing a tenant id with a user id rather than
 * a cache id; a row is found only when both parts match.
 */
package com.vmware.endusercatalog.db.sql;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;

/**
 * The generated equals and hashCode compare both fields, so separately built keys with equal
 * values find the same row.
 */
@Embeddable
@EqualsAndHashCode
public class UserSearchDataEmbeddedId implements Serializable {
    private String tenantId;
    private String greenboxUserId;

    /**
     * Arguments go tenant first, then user id; swapping them would still compile, because both are
     * strings.
     */
    public static UserSearchDataEmbeddedId from(String tenantId, String greenboxUserId) {
        UserSearchDataEmbeddedId userSearchDataEmbeddedId = new UserSearchDataEmbeddedId();
        userSearchDataEmbeddedId.setGreenboxUserId(greenboxUserId);
        userSearchDataEmbeddedId.setTenantId(tenantId);
        return userSearchDataEmbeddedId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getGreenboxUserId() {
        return greenboxUserId;
    }

    public void setGreenboxUserId(String greenboxUserId) {
        this.greenboxUserId = greenboxUserId;
    }
}
