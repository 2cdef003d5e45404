/*
 * Maps one row of the featureCustomizations table, holding a tenant's customizations as a
 * large-object byte array under the tenant id key. Persistence builds instances with the
 * no-argument constructor and setters, while the two-argument constructor sets both columns at
 * once. Only the tenant id takes part in equals and hashCode, so instances for the same tenant
 * count as equal even when their customization bytes differ.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "featureCustomizations")
public class FeatureCustomizationsEntity {
    /**
     * Primary key, so there is at most one customizations row per tenant.
     */
    @Id
    private String tenantId;
    /**
     * Large-object column whose byte contents this class never reads or checks.
     */
    @Lob
    private byte[] customizationsData;

    @SuppressFBWarnings(justification = "generated code")
    public FeatureCustomizationsEntity(String tenantId, byte[] customizationsData) {
        this.tenantId = tenantId;
        // The array is kept by reference, so later changes to it by the caller show up here.
        this.customizationsData = customizationsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public FeatureCustomizationsEntity() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getTenantId() {
        return this.tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public byte[] getCustomizationsData() {
        return this.customizationsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setCustomizationsData(byte[] customizationsData) {
        this.customizationsData = customizationsData;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FeatureCustomizationsEntity)) return false;
        final FeatureCustomizationsEntity other = (FeatureCustomizationsEntity) o;
        // Checking canEqual on the other side keeps equals symmetric when a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        return true;
    }

    @SuppressFBWarnings(justification = "generated code")
    protected boolean canEqual(Object other) {
        return other instanceof FeatureCustomizationsEntity;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $tenantId = this.getTenantId();
        // A tenant id with hash h gives 59 + h; a null id gives 1 * 59 + 43 = 102.
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        return result;
    }
}
