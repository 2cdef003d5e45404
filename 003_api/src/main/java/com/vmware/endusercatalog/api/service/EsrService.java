/*
 * Contract for getting download information for an app, given the user context, device platform,
 * device OEM and OS version, and optionally an app version.
 */
package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.AppDownloadInfo;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;

import java.util.Optional;

public interface EsrService {
    /**
     * A missing appVersion is passed as Optional.empty, while osVersion is a plain String.
     */
    AppDownloadInfo getAppDownloadLink(UserContext userContext,
                                       String appId,
                                       DevicePlatformType deviceType,
                                       String deviceOem,
                                       String osVersion,
                                       Optional<String> appVersion);
}
