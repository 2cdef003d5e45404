/*
 * Holds rating statistics for one tenant and app as an opaque byte array; Jackson deserializes it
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
@JsonDeserialize(builder = AppRatingStatisticsDto.Builder.class)
public class AppRatingStatisticsDto implements BaseDto {
    private String tenantId;
    private String appId;
    private byte[] appRatingStatisticsData;
}
