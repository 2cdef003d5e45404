package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.ChildGroupDetails;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterConfirmationDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegisterDetails;
import com.vmware.endusercatalog.domain.devices.DeviceRegistrationDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface RegistrationService {

    /**
     * registrationGroupId is optional, while udid and registrationCode are always passed.
     */
    DeviceRegisterConfirmationDetails registerContainerDevice(TenantAdapters tenantAdapters, DeviceRegisterDetails registerDetails,
                                                              Optional<String> registrationGroupId, String udid,
                                                              String registrationCode, Locale locale);

    /**
     * The user context and login group are optional, so this can be called without a signed-in
     * user. The request master group id is always required.
     */
    DeviceRegistrationDetails getDeviceRegistrationDetails(TenantAdapters tenantAdapters,
                                                           Optional<UserContext> optionalUserContext,
                                                           String udid,
                                                           Optional<DevicePlatformType> devicePlatformType,
                                                           Optional<String> userLoginGroupId,
                                                           String requestMasterGroupId,
                                                           Locale locale);

    /**
     * Takes the same lookup parameters as getDeviceRegistrationDetails.
     */
    boolean unregisterDevice(TenantAdapters tenantAdapters,
                             Optional<UserContext> optionalUserContext,
                             String udid,
                             Optional<String> userLoginGroupId,
                             String requestMasterGroupId,
                             Locale locale);

    /**
     * Only the login group is optional here, because a user context is always required.
     */
    List<ChildGroupDetails> getChildGroupsForDeviceReg(TenantAdapters tenantAdapters, UserContext userContext,
                                                       Optional<String> userLoginGroupId, String requestMasterGroupId);
}
