/*
 * Exposes DeviceRegisterConfirmationDetails as the JSON properties deviceHmac, mdmGroupId,
 * mdmAccessUrl, mdmAuthenticationGroup and mdmDeviceServicesUrl, plus a self link from the
 * request. Each getter forwards to the details object.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;

public class RegistrationResource extends BaseWebResource {

    /**
     * Stored as given and read by every getter, so it must be non-null.
     */
    private final DeviceRegisterConfirmationDetails deviceRegisterConfirmationDetails;

    public RegistrationResource(ApiRequest apiRequest, DeviceRegisterConfirmationDetails deviceRegisterConfirmationDetails) {
        this.deviceRegisterConfirmationDetails = deviceRegisterConfirmationDetails;
        // The self link is created from the request with rel "self".
        add(createRelativeLink(apiRequest, "self"));
    }

    public String getDeviceHmac() {
        return deviceRegisterConfirmationDetails.getDeviceHmac();
    }

    public String getMdmGroupId() {
        return deviceRegisterConfirmationDetails.getMdmGroupId();
    }

    public String getMdmAccessUrl() {
        return deviceRegisterConfirmationDetails.getMdmAccessUrl();
    }

    public String getMdmAuthenticationGroup() {
        return deviceRegisterConfirmationDetails.getMdmAuthenticationGroup();
    }

    public String getMdmDeviceServicesUrl() {
        return deviceRegisterConfirmationDetails.getMdmDeviceServicesUrl();
    }
}
