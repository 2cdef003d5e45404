/*
 * Maps one row of the userContextPref table, where a composite key of tenant and cache id
 * identifies an opaque byte array stored as a large object.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "userContextPref")
public class UserContextPrefEntity {
    public UserContextPrefEntity() {
    }


    public UserContextPrefEntity(UserContextPrefEmbeddedId id, byte[] userContextPrefData) {
        this.id = id;
        this.userContextPrefData = userContextPrefData;
    }

    public byte[] getUserContextPrefData() {
        return userContextPrefData;
    }

    public void setUserContextPrefData(byte[] userContextPrefData) {
        this.userContextPrefData = userContextPrefData;
    }

    public UserContextPrefEmbeddedId getId() {
        return id;
    }

    public void setId(UserContextPrefEmbeddedId id) {
        this.id = id;
    }

    /**
     * The key is embedded and never generated, so callers must set both parts before saving, and
     * lookups pass the same key type.
     */
    @EmbeddedId
    private UserContextPrefEmbeddedId id;

    @Lob
    private byte[] userContextPrefData;
}
