/*
 * Pairs a data string with a positive version number for persistence, and remembers the starting
 * version so it can be compared with the version after incrementVersion calls; setData leaves the
 * version unchanged.
 */
package com.vmware.endusercatalog.db.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class PersistenceDataHolder implements Serializable {

    private String data;
    private long version;
    private long oldVersion;

    private PersistenceDataHolder() {

    }

    public PersistenceDataHolder(String data, long version) {
        Preconditions.checkArgument(data != null, "Data can't be null.");
        Preconditions.checkArgument(version > 0, "Version should be greater than zero");
        this.data = data;
        this.version = version;
        // oldVersion is set only here, so it keeps the construction value: built with 3 and
        // incremented twice, getVersion returns 5 and getOldVersion still 3.
        this.oldVersion = version;
    }

    public String getData() {
        return this.data;
    }

    public long getVersion() {
        return this.version;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void incrementVersion() {
        this.version = this.version + 1;
    }

    public long getOldVersion() {
        return this.oldVersion;
    }

}
