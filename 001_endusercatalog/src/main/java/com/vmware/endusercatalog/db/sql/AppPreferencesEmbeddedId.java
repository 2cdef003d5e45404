/*
 * Serves as the two-part JPA primary key, tenant id plus greenboxUserId, embedded in the
 * appPreferences entity. Equality and hashing compare both fields with null-safe checks. This lets
 * an id built by from match one loaded from the table, as composite keys require.
 */
package com.vmware.endusercatalog.db.sql;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

@Embeddable
public class AppPreferencesEmbeddedId implements Serializable {

    private String tenantId;

    private String greenboxUserId;

    public static AppPreferencesEmbeddedId from(String tenantId, String greenboxUserId) {
        AppPreferencesEmbeddedId id = new AppPreferencesEmbeddedId();
        id.setGreenboxUserId(greenboxUserId);
        id.setTenantId(tenantId);
        return id;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using instanceof means a subclass instance can compare equal, and a null argument also
        // ends here as false.
        if (!(o instanceof AppPreferencesEmbeddedId)) {
            return false;
        }
        AppPreferencesEmbeddedId that = (AppPreferencesEmbeddedId) o;
        return Objects.equals(tenantId, that.tenantId) && Objects.equals(greenboxUserId, that.greenboxUserId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, greenboxUserId);
    }
}
