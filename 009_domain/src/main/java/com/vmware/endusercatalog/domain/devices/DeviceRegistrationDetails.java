/*
 * Pairs management details with optional registration info, and checks neither for null. Both
 * fields are final and set only by the constructors.
 */
package com.vmware.endusercatalog.domain.devices;

public class DeviceRegistrationDetails {

    private final DeviceMgmtDetails deviceMgmtDetails;
    private final DeviceRegistrationInfo deviceRegistrationInfo;

    public DeviceRegistrationDetails(final DeviceMgmtDetails deviceMgmtDetails) {
        this.deviceMgmtDetails = deviceMgmtDetails;
        // The one-argument constructor leaves registration info null, so getDeviceRegistrationInfo
        // returns null for objects built this way.
        this.deviceRegistrationInfo = null;
    }

    public DeviceRegistrationDetails( final DeviceMgmtDetails deviceMgmtDetails, 
                                      final DeviceRegistrationInfo deviceRegistrationInfo) {
        this.deviceMgmtDetails = deviceMgmtDetails;
        this.deviceRegistrationInfo = deviceRegistrationInfo;
    }

    public DeviceMgmtDetails getDeviceMgmtDetails() {
        return deviceMgmtDetails;
    }

    public DeviceRegistrationInfo getDeviceRegistrationInfo() {
        return deviceRegistrationInfo;
    }
}
