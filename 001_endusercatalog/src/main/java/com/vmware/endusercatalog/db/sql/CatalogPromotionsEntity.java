/*
 * Maps one row of the catalogPromotions table: a tenant id primary key and that tenant's
 * promotions as a large-object byte array. The class defines no equals or hashCode, so instances
 * compare by object identity, and two instances for the same tenant are not equal.
 */
package com.vmware.endusercatalog.db.sql;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "catalogPromotions")
public class CatalogPromotionsEntity {
    @Id
    private String tenantId;
    /**
     * Kept as a large object; the bytes are not parsed here.
     */
    @Lob
    private byte[] promotionsData;

    @SuppressFBWarnings(justification = "generated code")
    public CatalogPromotionsEntity(String tenantId, byte[] promotionsData) {
        this.tenantId = tenantId;
        // Stores the caller's array reference without making a copy.
        this.promotionsData = promotionsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public CatalogPromotionsEntity() {
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public void setPromotionsData(byte[] promotionsData) {
        this.promotionsData = promotionsData;
    }

    @SuppressFBWarnings(justification = "generated code")
    public String getTenantId() {
        return this.tenantId;
    }

    @SuppressFBWarnings(justification = "generated code")
    public byte[] getPromotionsData() {
        return this.promotionsData;
    }
}
