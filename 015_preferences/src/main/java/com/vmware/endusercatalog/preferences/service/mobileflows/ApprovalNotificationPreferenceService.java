/*
 * Reads and writes one user's approval notification preferences through the shared user preference
 * service, under one fixed application id and preference key. Both operations first reject a null
 * tenant or user context, then check whether the preference service is available for the tenant,
 * and skip the call when it is not. A read falls back to an empty preferences object when the
 * service is unavailable or has nothing stored. A write serializes the preferences to JSON and
 * rethrows any serialization or storage failure after logging it.
 */
package com.vmware.endusercatalog.preferences.service.mobileflows;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.preferences.domain.mobileflows.ApprovalNotificationPreferences;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesNotFoundException;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesOperationFailedException;
import com.vmware.endusercatalog.preferences.service.UserPreferenceService;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.SerializerException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApprovalNotificationPreferenceService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApprovalNotificationPreferenceService.class);
    /**
     * Shared empty preferences returned whenever nothing can be read, so callers get an object
     * instead of null.
     */
    private static final ApprovalNotificationPreferences NO_APPROVAL_NOTIFICATION_PREFERENCE = ApprovalNotificationPreferences.builder().build();

    /**
     * This id and the key below are used by both the read and the write, so a saved value is what
     * a later read looks up.
     */
    public static final String APP_ID = "intelligent-hub";
    public static final String PREFERENCE_KEY = "approval-ntfs-preferences";

    @Autowired
    private UserPreferenceService userPreferenceService;

    public ApprovalNotificationPreferences getApprovalNotificationPreferences(final TenantAdapters tenantAdapters, final UserContext userContext) {
        // Guava's checkArgument throws IllegalArgumentException, so null input fails before any
        // tenant or user id is read.
        validateMandatoryInputArgs(tenantAdapters, userContext);

        final String tenantId = tenantAdapters.getTenantId();
        final String userId = userContext.getAuthenticatedUserId();
        LOGGER.info("Received request from {} to get approval notification preference for user {} of tenant {}.", userContext.getDeviceUdid(), userId, tenantId);

        // Availability is checked per tenant; an unavailable service gives the empty default
        // rather than an error.
        if (!userPreferenceService.isUserPreferenceServiceAvailable(tenantId)) {
            LOGGER.info("User preference service is not available for tenant {}.", tenantId);
            return NO_APPROVAL_NOTIFICATION_PREFERENCE;
        }

        try {
            final ApprovalNotificationPreferences preferences = userPreferenceService.getUserPreferences(tenantAdapters,
                    userContext, APP_ID, PREFERENCE_KEY, ApprovalNotificationPreferences.class);
            LOGGER.info("Successfully retrieved approval notification preference for user {} of tenant {}.", userId, tenantId);

            return preferences;
        } catch (final UserPreferencesNotFoundException e) {
            LOGGER.info("Approval notification preference not found for user {} of tenant {}.", userId, tenantId, e);
            return NO_APPROVAL_NOTIFICATION_PREFERENCE;
        } catch (final UserPreferencesOperationFailedException e) {
            LOGGER.error("Failed to get approval notification preference for user {} of tenant {}.", userId, tenantId, e);
            throw e;
        }
    }

    public void saveApprovalNotificationPreference(final TenantAdapters tenantAdapters, final UserContext userContext,
                                                   final ApprovalNotificationPreferences preferencesToSave) {
        validateMandatoryInputArgs(tenantAdapters, userContext);
        Preconditions.checkArgument(Objects.nonNull(preferencesToSave), "Approval notification preferences to save cannot be null.");

        final String tenantId = tenantAdapters.getTenantId();
        final String userId = userContext.getAuthenticatedUserId();
        LOGGER.info("Received request from {} to save approval notification preference for user {} of tenant {}.", userContext.getDeviceUdid(), userId, tenantId);

        // When the service is unavailable the save does nothing and the caller gets no signal that
        // nothing was stored.
        if (!userPreferenceService.isUserPreferenceServiceAvailable(tenantId)) {
            LOGGER.info("User preference service is not available for tenant {}.", tenantId);
            return;
        }

        try {
            // The preferences are turned into JSON before the call, so a serialization failure
            // surfaces here and is handled like a storage failure.
            userPreferenceService.saveUserPreferences(tenantAdapters, userContext, APP_ID, PREFERENCE_KEY,
                    JsonUtils.convertToJson(preferencesToSave), ApprovalNotificationPreferences.class);
            LOGGER.info("Saved approval notification preference for user {} of tenant {}.", userId, tenantId);
        } catch (final SerializerException | UserPreferencesOperationFailedException e) {
            LOGGER.error("Failed to save Approval notification preference for user {} of tenant {}.", userId, tenantId, e);
            throw e;
        }
    }

    private void validateMandatoryInputArgs(final TenantAdapters tenantAdapters, final UserContext userContext) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "Tenant adapters cannot be null");
        Preconditions.checkArgument(Objects.nonNull(userContext), "User context cannot be null");
    }

}
