/*
 * Carries a device's management details and its registration info together as one web resource.
 * Both values are stored exactly as given at construction and are read back only through the two
 * getters.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationInfo;

public class DeviceRegistrationDetailsResource extends BaseWebResource {

    private final DeviceMgmtDetails deviceMgmtDetails;

    private final DeviceRegistrationInfo deviceRegistrationDetails;

    public DeviceRegistrationDetailsResource(DeviceMgmtDetails deviceMgmtDetails,
                                             DeviceRegistrationInfo deviceRegistrationDetails) {
        this.deviceMgmtDetails = deviceMgmtDetails;
        this.deviceRegistrationDetails = deviceRegistrationDetails;
    }

    public DeviceMgmtDetails getDeviceMgmtDetails() {
        return deviceMgmtDetails;
    }

    /**
     * NON_NULL leaves the registration details out of the JSON when they are null, while
     * management details are always written, even as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public DeviceRegistrationInfo getDeviceRegistrationDetails() {
        return deviceRegistrationDetails;
    }
}
