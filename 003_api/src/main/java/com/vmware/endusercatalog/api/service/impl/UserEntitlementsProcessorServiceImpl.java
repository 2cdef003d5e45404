/*
 * Handles one stored user-entitlements record and, when the tenant qualifies, asks the entitlement
 * service for that user's entitlements. It first checks the record's delimited user/device string
 * and resolves the tenant's adapters. It continues only if the tenant has in-app notifications
 * enabled or supports the new-apps feature. It then decodes the JSON payload just to get the
 * user's locale, builds a user context from the delimited string, and calls getEntitlements with a
 * filter that has no options set. The value that call returns is not used here, and every skipped
 * case ends quietly without an exception.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.service.UserAndDeviceInfoService;
import com.vmware.endusercatalog.api.service.UserEntitlementsProcessorService;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.db.domain.UserEntitlementsDto;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlementsData;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserEntitlementsProcessorServiceImpl implements UserEntitlementsProcessorService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(UserEntitlementsProcessorServiceImpl.class);

    @Autowired
    private EntitlementService entitlementService;

    @Autowired
    private UserAndDeviceInfoService userAndDeviceInfoService;

    @Autowired
    private InAppNotificationService inAppNotificationService;

    @Override
    public void processForNewUserEntitlements(UserEntitlementsDto userEntitlementsDto) {

        // A null record throws IllegalArgumentException from Guava's checkArgument before any
        // service is called.
        Preconditions.checkArgument(userEntitlementsDto != null, "User entitlements dto can't be null");

        final String delimitedUserAndDeviceInfo = userEntitlementsDto.getUserAndDeviceInfo();

        // An invalid delimited string skips all processing, with no log line and no exception.
        if (userAndDeviceInfoService.isValidDelimitedUserAndDeviceInfo(delimitedUserAndDeviceInfo)) {
            final String tenantId = userEntitlementsDto.getTenantId();

            // An empty Optional, or a tenant that fails isUserEntitlementsProcessingEnabled, ends
            // processing here, so the JSON payload is parsed only for enabled tenants.
            userAndDeviceInfoService.getTenantAdapters(tenantId, delimitedUserAndDeviceInfo)
                    .filter(this::isUserEntitlementsProcessingEnabled)
                    .ifPresent(tenantAdapters -> {

                        LOGGER.info("Configuration found for tenant {}", tenantId);
                        final byte[] userEntitlementsJson = userEntitlementsDto.getUserEntitlementData();
                        // The payload is decoded only to read the locale, which is passed on so
                        // the user context is built for that locale.
                        final UserEntitlementsData userEntitlementsData = JsonUtils.convertFromJsonBytes(userEntitlementsJson, UserEntitlementsData.class);
                        final Locale userLocale = userEntitlementsData.getUserLocale();

                        Optional<UserContext> userContextOptional = userAndDeviceInfoService
                                .getUserContextFromDelimitedUserAndDeviceInfo(tenantAdapters, delimitedUserAndDeviceInfo, userLocale);

                        // If no user context can be built from the delimited string, no
                        // entitlements are requested.
                        userContextOptional.ifPresent(userContext -> {
                            // No options are set on the builder, so the filter carries only the
                            // builder's defaults.
                            final SearchFilter searchFilter = new SearchFilter.Builder().build();
                            entitlementService.getEntitlements(userContext, tenantAdapters, searchFilter);
                        });
                    });
        }
    }

    /**
     * Either flag is enough. For example, notifications off but new-apps supported gives true.
     * Both service calls always run because both values are computed before the OR, and only a
     * false result is logged.
     */
    private boolean isUserEntitlementsProcessingEnabled(final TenantAdapters tenantAdapters) {
        final boolean isNotificationsEnabled = inAppNotificationService.isNotificationEnabledForTenant(tenantAdapters);
        final boolean isNewAppsFeatureSupported = entitlementService.isNewAppsFeatureSupported(tenantAdapters);
        final boolean isUserEntitlementsProcessingEnabled = isNotificationsEnabled || isNewAppsFeatureSupported;

        if (!isUserEntitlementsProcessingEnabled) {
            LOGGER.info("Processing of user entitlements is not enabled for tenant {}.", tenantAdapters.getTenantId());
        }
        return isUserEntitlementsProcessingEnabled;
    }
}
