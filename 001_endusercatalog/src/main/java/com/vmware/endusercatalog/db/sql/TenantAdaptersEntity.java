/*
 * Maps one row of the tenants table. The tenant id string is the primary key, and the payload is
 * an opaque byte array stored as a large object, so its format is set entirely by the code that
 * writes it.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "tenants")
public class TenantAdaptersEntity {
    @Id
    private String tenantId;

    @Lob
    private byte[] tenantAdaptersData;

    /**
     * The JPA provider needs this constructor to build instances before it fills the fields.
     */
    public TenantAdaptersEntity() {
    }

    public TenantAdaptersEntity(String tenantId, byte[] tenantAdaptersData) {
        this.tenantId = tenantId;
        this.tenantAdaptersData = tenantAdaptersData;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public byte[] getTenantAdaptersData() {
        return tenantAdaptersData;
    }

    public void setTenantAdaptersData(byte[] tenantAdaptersData) {
        this.tenantAdaptersData = tenantAdaptersData;
    }
}
