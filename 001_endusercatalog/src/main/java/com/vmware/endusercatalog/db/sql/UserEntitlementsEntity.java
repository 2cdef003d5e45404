/*
 * Maps one row of the userEntitlements table, where a composite key of tenant and cache id
 * identifies an opaque byte array stored as a large object.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "userEntitlements")
public class UserEntitlementsEntity {
    public UserEntitlementsEntity() {
    }


    public UserEntitlementsEntity(UserEntitlementsEmbeddedId id, byte[] userEntitlementsData) {
        this.id = id;
        this.userEntitlementsData = userEntitlementsData;
    }

    public byte[] getUserEntitlementsData() {
        return userEntitlementsData;
    }

    public void setUserEntitlementsData(byte[] userEntitlementsData) {
        this.userEntitlementsData = userEntitlementsData;
    }

    public UserEntitlementsEmbeddedId getId() {
        return id;
    }

    public void setId(UserEntitlementsEmbeddedId id) {
        this.id = id;
    }

    /**
     * The key is embedded and never generated, so callers must set both parts before saving, and
     * lookups pass the same key type.
     */
    @EmbeddedId
    private UserEntitlementsEmbeddedId id;


    @Lob
    private byte[] userEntitlementsData;
}
