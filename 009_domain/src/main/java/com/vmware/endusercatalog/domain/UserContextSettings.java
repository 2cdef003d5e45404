/*
 * Immutable holder for three values taken from a user context: tenant code, cache user id and
 * parent group id. Jackson builds it through the annotated constructor using those exact key names
 * and omits null fields on output. It also implements Java serialization with a fixed version id.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Settings of a user context, serialized to JSON without null values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserContextSettings implements Serializable {
    /**
     * Fixed so that serialized instances stay readable as long as the field layout is compatible.
     */
    private static final long serialVersionUID = 7553967054158953258L;

    private final String tenantCode;
    private final String cacheUserId;
    private final String parentGroupId;


    /**
     * Jackson maps each named key to the matching parameter; a missing key arrives as null, and
     * NON_NULL then leaves it out when written again.
     */
    @JsonCreator
    public UserContextSettings(
            @JsonProperty("tenantCode") final String tenantCode,
            @JsonProperty("cacheUserId") final String cacheUserId,
            @JsonProperty("parentGroupId") final String parentGroupId) {
        this.tenantCode = tenantCode;
        this.cacheUserId = cacheUserId;
        this.parentGroupId = parentGroupId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getCacheUserId() {
        return cacheUserId;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }
}
