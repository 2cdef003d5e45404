/*
 * Mutable bean for one configuration change notice, holding an attribute name, a value and a
 * timestamp, with plain accessors and a generated toString.
 */
package com.vmware.endusercatalog.domain;

import lombok.ToString;

@ToString
public class DefaultConfigChangeNotification {

    private String configAttribute;
    private String configValue;
    /**
     * Primitive long, so a timestamp that was never set reads as 0 rather than null.
     */
    private long timestamp;

    public String getConfigAttribute() {
        return configAttribute;
    }

    public void setConfigAttribute(String configAttribute) {
        this.configAttribute = configAttribute;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
