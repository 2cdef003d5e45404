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
     * accessTokenOptional is optional, while baseUrl and userAgent are always passed.
     */
    DeviceRegisterConfirmationDetails registerContainerDevice(TenantAdapters tenantAdapters, DeviceRegisterDetails deviceRegisterDetails,
                                                              Optional<String> accessTokenOptional, String baseUrl,
                                                              String userAgent, Locale locale);

    /**
     * The user context and access token are optional, so this can be called without a signed-in
     * user. The user agent is always required.
     */
    DeviceRegistrationDetails getDeviceRegistrationDetails(TenantAdapters tenantAdapters,
                                                           Optional<UserContext> userContextOpt,
                                                           String deviceId,
                                                           Optional<DevicePlatformType> devicePlatformTypeOptional,
                                                           Optional<String> accessToken,
                                                           String userAgent,
                                                           Locale locale);

    /**
     * Takes the same lookup parameters as getDeviceRegistrationDetails.
     */
    boolean unregisterDevice(TenantAdapters tenantAdapters,
                             Optional<UserContext> userContextOpt,
                             String deviceId,
                             Optional<String> accessToken,
                             String userAgent,
                             Locale locale);

    /**
     * Only the parent group id is optional here, because a user context is always required.
     */
    List<ChildGroupDetails> getChildGroupsForDeviceReg(TenantAdapters tenantAdapters, UserContext userContext,
                                                       Optional<String> parentGroupId, String userAgent);
}
