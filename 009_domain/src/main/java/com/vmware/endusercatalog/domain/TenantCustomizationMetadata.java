package com.vmware.endusercatalog.domain;

import java.io.Serializable;

/**
 * Fields start as false and 0 until set. Renaming or retyping them affects reading instances
 * serialized under this serialVersionUID.
 */
public class TenantCustomizationMetadata implements Serializable {

    private static final long serialVersionUID = -72079315455982274L;

    /**
     * Indicates whether the currentConfig is the same as the one from the operator defaults
     */
    private boolean operatorDefault;

    /**
     * The last time the config was modified.
     */
    private long timestamp;

    public boolean isOperatorDefault() {
        return this.operatorDefault;
    }

    public void setOperatorDefault(boolean operatorDefault) {
        this.operatorDefault = operatorDefault;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
