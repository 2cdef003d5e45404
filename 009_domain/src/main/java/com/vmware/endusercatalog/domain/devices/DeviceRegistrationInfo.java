/*
 * Holds five strings describing a device registration, all set once by the constructor: a device
 * HMAC, MDM udid, MDM group id, authentication group and device services URL.
 */
package com.vmware.endusercatalog.domain.devices;

public class DeviceRegistrationInfo {

    private final String deviceHmac;
    private final String mdmUdid;
    private final String mdmGroupId;
    private final String  mdmAuthenticationGroup;
    private final String mdmDeviceServicesUrl;

    public DeviceRegistrationInfo(String deviceHmac, 
                                  String mdmUdid, 
                                  String mdmGroupId, 
                                  String mdmAuthenticationGroup, 
                                  String mdmDeviceServicesUrl) {
        // Unlike DeviceRegisterConfirmationDetails, no argument is null-checked, so any getter may
        // return null. This class also holds an MDM udid where that class holds an access URL.
        this.deviceHmac = deviceHmac;
        this.mdmUdid = mdmUdid;
        this.mdmGroupId = mdmGroupId;
        this.mdmAuthenticationGroup = mdmAuthenticationGroup;
        this.mdmDeviceServicesUrl = mdmDeviceServicesUrl;
    }

    public String getDeviceHmac() {
        return deviceHmac;
    }

    public String getMdmUdid() {
        return mdmUdid;
    }

    public String getMdmGroupId() {
        return mdmGroupId;
    }

    public String getMdmAuthenticationGroup() {
        return mdmAuthenticationGroup;
    }

    public String getMdmDeviceServicesUrl() {
        return mdmDeviceServicesUrl;
    }
}
