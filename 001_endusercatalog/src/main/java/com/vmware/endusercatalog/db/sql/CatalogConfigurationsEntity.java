/*
 * Maps one row of the catalogConfigurations table, keyed by tenant id, that holds the tenant's
 * configurations as a large-object byte array. Persistence fills instances through the no-argument
 * constructor and setters, while callers can build a complete row with the two-argument
 * constructor. Equality and hashing look only at the tenant id, so two instances for the same
 * tenant are equal whatever bytes they carry.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "catalogConfigurations")
public class CatalogConfigurationsEntity {
    /**
     * Primary key, so the table holds at most one configurations row per tenant id.
     */
    @Id
    private String tenantId;
    /**
     * Stored as a large object and not interpreted here; its byte format is up to the code that
     * writes and reads it.
     */
    @Lob
    private byte[] configurationsData;

    @SuppressFBWarnings(justification = "generated code")
    public CatalogConfigurationsEntity(String tenantId, byte[] configurationsData) {
        this.tenantId = tenantId;
        // Keeps the caller's array reference as given, without copying it.
        this.configurationsData = configurationsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public CatalogConfigurationsEntity() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getTenantId() {
        return this.tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public byte[] getConfigurationsData() {
        return this.configurationsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setConfigurationsData(byte[] configurationsData) {
        this.configurationsData = configurationsData;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CatalogConfigurationsEntity)) return false;
        final CatalogConfigurationsEntity other = (CatalogConfigurationsEntity) o;
        // Also asks the other object, so that a subclass which narrows canEqual keeps equality
        // symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        return true;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected boolean canEqual(Object other) {
        return other instanceof CatalogConfigurationsEntity;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $tenantId = this.getTenantId();
        // With a null tenant id this gives 1 * 59 + 43 = 102; otherwise 59 plus the id's own hash.
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        return result;
    }
}
