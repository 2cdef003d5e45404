/*
 * Carries one user's app rating as opaque bytes; with only getters, Jackson creates instances
 * through the generated Lombok builder.
 */
package com.vmware.endusercatalog.db.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder(builderClassName = "Builder")
@ToString
@Getter
@JsonDeserialize(builder = AppRatingDto.Builder.class)
public class AppRatingDto implements BaseDto {
    private String tenantIdAppId;
    private String userId;
    private byte[] appRatingData;
}
