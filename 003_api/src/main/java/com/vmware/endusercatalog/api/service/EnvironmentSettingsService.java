package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EnrollmentSettings;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

/**
 * Callers must accept a null productVersion. CatalogRepAspect reloads a cached tenant whose MDM
 * attributes have an empty product version.
 */
public interface EnvironmentSettingsService {
    /**
     * This method will make call to corresponding adapter to retrieve enrollmentSettings.
     *
     * @param userAgent user agent of the calling client
     * @return enrollment settings details
     */
    EnrollmentSettings getEnrollmentSettings(AdapterAttributes adapterAttributes, UserContext userContext, String groupId,
                                             DeviceType deviceType, String userName, String userAgent);


    /**
     * This method will make call to corresponding adapter to retrieve device info.
     *
     * @return device info
     */
    DeviceInfo getDeviceInfo(AdapterAttributes adapterAttributes, UserContext userContext);
}
