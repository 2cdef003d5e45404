/*
 * Holds one tenant's data as opaque bytes; Jackson deserializes it through the Lombok builder.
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
@JsonDeserialize(builder = TenantsDto.Builder.class)
public class TenantsDto implements BaseDto {
    /**
     * NON_EMPTY omits null or empty values from serialized JSON, including a zero-length
     * tenantsData array.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String tenantId;
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private byte[] tenantsData;
}
