/*
 * Pairs a fixed device status with an optional auth error type that can be set after construction.
 * JSON output leaves out the auth error while it is null.
 */
package com.vmware.endusercatalog.domain.devices;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.AuthErrorType;

import java.io.Serializable;

public class DeviceInfo implements Serializable{

    private static final long serialVersionUID = -6335800747875813574L;
    private final DeviceStatus deviceStatus;
    /**
     * Not final and not set by the constructor, so it stays null until setAuthErrorType is called.
     */
    private AuthErrorType authErrorType;

    public DeviceInfo(final DeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public AuthErrorType getAuthErrorType() {
        return authErrorType;
    }

    public void setAuthErrorType(AuthErrorType authErrorType) {
        this.authErrorType = authErrorType;
    }
}
