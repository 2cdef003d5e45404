/*
 * Holds the five values that confirm a device registration: a device HMAC plus the MDM group id,
 * access URL, authentication group and device services URL. The constructor rejects a null for any
 * of them, so every getter returns non-null.
 */
package com.vmware.endusercatalog.domain.devices;

import com.google.common.base.Preconditions;

public class DeviceRegisterConfirmationDetails {

    private final String deviceHmac;
    private final String mdmGroupId;
    private final String  mdmAccessUrl;
    private final String  mdmAuthenticationGroup;
    private final String mdmDeviceServicesUrl;

    /**
     * All arguments are positional Strings, so swapping two of them still compiles and passes the
     * null checks.
     */
    public DeviceRegisterConfirmationDetails( String deviceHmac, 
                                              String mdmGroupId,
                                              String mdmAccessUrl, 
                                              String mdmAuthenticationGroup, 
                                              String mdmDeviceServicesUrl) {

        // Checks run in parameter order, so when several arguments are null only the first is
        // reported, and no field is assigned.
        Preconditions.checkArgument(deviceHmac != null,"Device Hmac  is null.");
        Preconditions.checkArgument(mdmGroupId != null,"Device MDM Group ID is null.");
        Preconditions.checkArgument(mdmAccessUrl != null,"Mdm Access URL is null.");
        Preconditions.checkArgument(mdmAuthenticationGroup != null,"Mdm Authentication Group is null.");
        Preconditions.checkArgument(mdmDeviceServicesUrl != null,"Mdm Device Services Url is null.");

        this.deviceHmac = deviceHmac;
        this.mdmGroupId = mdmGroupId;
        this.mdmAccessUrl = mdmAccessUrl;
        this.mdmAuthenticationGroup = mdmAuthenticationGroup;
        this.mdmDeviceServicesUrl = mdmDeviceServicesUrl;
    }

    public String getDeviceHmac() {
        return deviceHmac;
    }

    public String getMdmGroupId() {
        return mdmGroupId;
    }

    public String getMdmAccessUrl() {
        return mdmAccessUrl;
    }

    public String getMdmAuthenticationGroup() {
        return mdmAuthenticationGroup;
    }

    public String getMdmDeviceServicesUrl() {
        return mdmDeviceServicesUrl;
    }
}
