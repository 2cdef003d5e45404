/*
 * JPA entity for the appPreferences table. It stores one opaque preferences byte array per
 * tenant-and-user composite key.
 */
package com.vmware.endusercatalog.db.sql;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "appPreferences")
public class AppPreferencesEntity {

    @EmbeddedId
    private AppPreferencesEmbeddedId id;

    /**
     * Mapped as a large object column rather than an ordinary fixed-length binary column.
     */
    @Lob
    private byte[] appPreferencesData;

    public AppPreferencesEntity() {
    }

    public AppPreferencesEntity(AppPreferencesEmbeddedId id, byte[] appPreferencesData) {
        this.id = id;
        this.appPreferencesData = appPreferencesData;
    }

    public byte[] getAppPreferencesData() {
        return appPreferencesData;
    }

    public void setAppPreferencesData(byte[] appPreferencesData) {
        this.appPreferencesData = appPreferencesData;
    }

    public AppPreferencesEmbeddedId getId() {
        return id;
    }

    public void setId(AppPreferencesEmbeddedId id) {
        this.id = id;
    }
}
