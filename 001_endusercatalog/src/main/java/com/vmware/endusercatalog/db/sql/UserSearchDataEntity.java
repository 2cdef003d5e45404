/*
 * Maps one row of the userSearchData table, where a composite key of tenant and user id identifies
 * an opaque byte array stored as a large object.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "userSearchData")
public class UserSearchDataEntity {
    public UserSearchDataEntity() {
    }

    public UserSearchDataEntity(UserSearchDataEmbeddedId id, byte[] userSearchData) {
        this.id = id;
        this.userSearchData = userSearchData;
    }

    public UserSearchDataEmbeddedId getId() {
        return id;
    }

    public void setId(UserSearchDataEmbeddedId id) {
        this.id = id;
    }

    public byte[] getUserSearchData() {
        return userSearchData;
    }

    public void setUserSearchData(byte[] userSearchData) {
        this.userSearchData = userSearchData;
    }

    /**
     * The key is embedded and never generated, so callers must set both parts before saving.
     */
    @EmbeddedId
    private UserSearchDataEmbeddedId id;

    @Lob
    private byte[] userSearchData;

}
