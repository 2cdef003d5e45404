package com.vmware.endusercatalog.api.service;

import com.vmware.endusercatalog.domain.AppDownloadInfo;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;

import java.util.Optional;

public interface EsrService {
    /**
     * A missing refresh token is passed as Optional.empty, while authToken is a plain String.
     */
    AppDownloadInfo getAppDownloadLink(UserContext userContext,
                                       String appId,
                                       DevicePlatformType platformType,
                                       String appVersion,
                                       String authToken,
                                       Optional<String> refreshToken);
}
