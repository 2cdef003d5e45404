/*
 * Maps one row of the toggles table, holding one opaque large-object byte array per tenant id;
 * because the tenant id alone is the key, each tenant has at most one toggles row.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "toggles")
public class TogglesEntity {
    /**
     * The JPA provider needs this constructor to create instances.
     */
    public TogglesEntity() {
    }


    public TogglesEntity(String tenantId, byte[] togglesData) {
        this.tenantId = tenantId;
        this.togglesData = togglesData;
    }

    @Id
    private String tenantId;


    @Lob
    private byte[] togglesData;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public byte[] getTogglesData() {
        return togglesData;
    }

    public void setTogglesData(byte[] togglesData) {
        this.togglesData = togglesData;
    }
}
