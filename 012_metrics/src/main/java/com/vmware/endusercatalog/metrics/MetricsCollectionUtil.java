/*
 * Derives per-session metric values from a UserContext and TenantAdapters and writes them as
 * info-level log lines. getAppUsed classifies the client, while getAuthProviderType, isUEM and
 * isIDM read the tenant's adapter configuration. The nested UserData and TenantData classes each
 * build one log line from those helpers. Every member is static and no mutable state is shared.
 */
package com.vmware.endusercatalog.metrics;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Utility class for metrics collection.
 */
public class MetricsCollectionUtil {

    private MetricsCollectionUtil() {
    }

    public static final String HUB_APP = "Hub App";
    public static final String WS1_APP = "Workspace One";
    public static final String BROWSER_APP = "Browser";

    public static String getAppUsed(UserContext userContext) {
        String appUsed;
        // The Hub check runs first, so a Hub client that also reports a device type still counts
        // as Hub App. If isHubApp is false and the device type is "iOS", the result is Workspace
        // One. A null or blank device type gives Browser.
        if (userContext.isHubApp()) {
            appUsed = HUB_APP;
        } else if (StringUtils.hasText(userContext.getDeviceType())) {
            appUsed = WS1_APP;
        } else {
            appUsed = BROWSER_APP;
        }
        return appUsed;
    }

    public static boolean isUEM(TenantAdapters tenantAdapters) {
        return tenantAdapters.isMdmConfigured();
    }

    public static boolean isIDM(TenantAdapters tenantAdapters) {
        return tenantAdapters.isWorkspaceConfigured();
    }

    /**
     * Integer division drops the milliseconds, so 12999 ms becomes 12.
     */
    public static long getEpochTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getAuthProviderType(TenantAdapters tenantAdapters) {
        // Only MDM-only mode reports the MDM adapter name; every other mode reports the WORKSPACE
        // name.
        AdapterType adapterType = tenantAdapters.isMdmOnlyMode() ? AdapterType.MDM : AdapterType.WORKSPACE;
        return adapterType.getName();
    }

    public static final class UserData {
        @SuppressFBWarnings(justification = "generated code")
        private static final Logger LOGGER = LoggerFactory.getLogger(UserData.class);

        private UserData() {
        }

        public static void addUserData(UserContext userContext,
                                       TenantAdapters tenantAdapters) {
            String appUsed = getAppUsed(userContext);
            // The placeholders are filled in argument order. AppUsed and AuthProviderType come
            // from the helpers above rather than from the context directly.
            LOGGER.info("SessionId: {}, TenantId: {}, UserId: {}, DeviceId: {}, DeviceType: {}, AppUsed: {}, "
                    + "AuthProviderType: {}, UserAgent: {} ", userContext.getSessionId(), tenantAdapters.getTenantId(),
                    userContext.getAuthenticatedUserId(), userContext.getDeviceUdid(), userContext.getDeviceType(),
                    appUsed, getAuthProviderType(tenantAdapters), userContext.getUserAgent());
        }
    }

    public static final class TenantData {
        @SuppressFBWarnings(justification = "generated code")
        private static final Logger LOGGER = LoggerFactory.getLogger(TenantData.class);

        private TenantData() {
        }

        public static void addTenantData(UserContext userContext,
                                         TenantAdapters tenantAdapters) {
            String appUsed = getAppUsed(userContext);
            // The UEM and IDM flags are read fresh from the adapters on each call.
            LOGGER.info("SessionId: {}, TenantId: {}, IsUEM: {}, IsIDM: {}, AppUsed: {}", userContext.getSessionId(),
                    tenantAdapters.getTenantId(), MetricsCollectionUtil.isUEM(tenantAdapters),
                    MetricsCollectionUtil.isIDM(tenantAdapters), appUsed);
        }
    }
}
