/*
 * Holds entitlement bytes for a tenantId and userAndDeviceInfo pair; Jackson builds it through the
 * Lombok builder.
 */
package com.vmware.endusercatalog.db.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder(builderClassName = "Builder")
@ToString
@Getter
@JsonDeserialize(builder = UserEntitlementsDto.Builder.class)
public class UserEntitlementsDto implements BaseDto {
    /**
     * Each field is left out of serialized JSON when null or empty; the final fields can be set
     * only through the builder.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String tenantId;
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String userAndDeviceInfo;
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private byte[] userEntitlementData;
}
