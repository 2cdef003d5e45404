/*
 * Immutable record of whether a user accepted the terms of use on a device, identified by user id,
 * device id and platform. Jackson builds it through the Lombok builder and skips unknown JSON
 * properties. Missing properties keep their defaults, so userId becomes 0 and accepted becomes
 * false.
 */
package com.vmware.endusercatalog.domain.workspace;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = TermsOfUseAcceptanceStatus.Builder.class)
public class TermsOfUseAcceptanceStatus {

    private final int userId;

    private final String deviceId;

    private final DevicePlatformType devicePlatform;

    private final boolean accepted;

    // The builder's setters carry no prefix, so Jackson must match them by plain property name.
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

    }
}
