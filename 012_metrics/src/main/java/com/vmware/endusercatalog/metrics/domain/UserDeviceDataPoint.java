/*
 * User and device metric data point carrying the session's client app, device, auth provider, user
 * agent and user id. Jackson reads it through the Lombok builder generated from the annotated
 * constructor. Only that constructor passes a type to the base class.
 */
package com.vmware.endusercatalog.metrics.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@JsonDeserialize(builder = UserDeviceDataPoint.UserDeviceDataPointBuilder.class)
public class UserDeviceDataPoint extends BaseDataPoint implements Serializable {
    private static final long serialVersionUID = 1545528378000L;
    private static final String TYPE = "gb_metrics_user_device_data";
    private String appUsed;
    private String deviceId;
    private String deviceType;
    private String authProviderType;
    private String userAgent;
    private String userId;

    /**
     * Builder callers set the fields by name, so parameter order matters only to direct callers,
     * who must pass all eleven arguments in this order, with userId before appUsed.
     */
    @Builder
    public UserDeviceDataPoint(UUID id,
                               long epochTimeInSeconds,
                               String sessionId,
                               String tenantId,
                               String userId,
                               String appUsed,
                               String deviceId,
                               String deviceType,
                               String authProviderType,
                               String userAgent,
                               String awsRegion) {
        // The type comes from TYPE rather than from a parameter, so every point built through this
        // constructor is tagged as user-device data.
        super(id, TYPE, epochTimeInSeconds, sessionId, tenantId, awsRegion);
        this.appUsed = appUsed;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.authProviderType = authProviderType;
        this.userAgent = userAgent;
        this.userId = userId;
    }
}
