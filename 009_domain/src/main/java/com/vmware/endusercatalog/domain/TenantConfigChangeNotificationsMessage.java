/*
 * Serializable message with a type, an expiration, a string properties map and a body, created by
 * Jackson through its annotated constructor. Equality and hashing compare all instance fields by
 * reflection, while toString prints only type and body.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TenantConfigChangeNotificationsMessage implements Serializable {

    private static final long serialVersionUID = 1544909986053246893L;

    private final String type;
    private final long expiration;
    private final Map<String, String> properties;
    private final String body;

    /**
     * Jackson maps the JSON keys type, expiration, properties and body to these parameters; the
     * map is kept as given, not copied.
     */
    @JsonCreator
    public TenantConfigChangeNotificationsMessage(@JsonProperty("type") final String type,
                                                  @JsonProperty("expiration") final long expiration,
                                                  @JsonProperty("properties") final Map<String, String> properties,
                                                  @JsonProperty("body") final String body) {
        this.type = type;
        this.expiration = expiration;
        this.properties = properties;
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public long getExpiration() {
        return expiration;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getBody() {
        return body;
    }

    @Override
    public int hashCode() {
        // Hashes every non-static, non-transient field through reflection, matching equals so
        // equal messages hash alike.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Reflection compares all instance fields, the properties map by its own equals; null
        // yields false.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        // Leaves out expiration and properties, so output shows only type and body.
        return new StringBuilder("\n Message: \n")
                .append("  messageType: ").append(type).append("\n")
                .append("  body: ").append(body).append("\n")
                .toString();
    }
}
