/*
 * Static helpers that query and change which approval connectors a preferences object marks as
 * opted in or out. The queries filter the connector map by each entry's flag. The mark methods
 * validate their input, then hand off to one update routine that copies the existing map,
 * overwrites the given ids with a fresh opted-in or opted-out entry, and builds new preferences
 * from that copy. A null connector map is read as empty.
 */
package com.vmware.endusercatalog.preferences.service.mobileflows;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.preferences.domain.mobileflows.ApprovalConnectorPreference;
import com.vmware.endusercatalog.preferences.domain.mobileflows.ApprovalNotificationPreferences;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public final class ApprovalNotificationPreferenceUtils {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ApprovalNotificationPreferenceUtils.class);
    /**
     * Fallback used when preferences or their connector map is null, so streams and copies never
     * see null.
     */
    private static final Map<String, ApprovalConnectorPreference> NO_CONNECTOR_PREFERENCES = Collections.emptyMap();
    static final boolean OPTED_IN = true;
    static final boolean OPTED_OUT = false;

    private ApprovalNotificationPreferenceUtils() {
    }

    /**
     * Connectors whose preference entry is null match neither flag, so they appear in neither the
     * opted-in nor the opted-out result.
     */
    public static Set<String> getOptedInConnectorIds(final ApprovalNotificationPreferences preferences) {
        validatePreferences(preferences);

        return getConnectorIdsByOptInStatus(preferences, OPTED_IN);
    }

    public static Set<String> getOptedOutConnectorIds(final ApprovalNotificationPreferences preferences) {
        validatePreferences(preferences);

        return getConnectorIdsByOptInStatus(preferences, OPTED_OUT);
    }

    public static ApprovalNotificationPreferences markConnectorAsOptedIn(final ApprovalNotificationPreferences preferences,
                                                                         final String connectorId) {
        // The single-id form rejects a blank id up front, so the singleton set passed on always
        // survives the blank filter.
        validateInputArgsToUpdateOptInStatus(preferences, connectorId);

        return updateConnectorPreferencesByOptInStatus(preferences, Collections.singleton(connectorId), OPTED_IN);
    }

    public static ApprovalNotificationPreferences markConnectorsAsOptedIn(final ApprovalNotificationPreferences preferences,
                                                                          final Set<String> connectorIds) {
        // Only an empty or null set is rejected here; a set holding just blank ids passes and
        // yields an unchanged copy.
        validateInputArgsToUpdateOptInStatuses(preferences, connectorIds);

        return updateConnectorPreferencesByOptInStatus(preferences, connectorIds, OPTED_IN);
    }

    public static ApprovalNotificationPreferences markConnectorAsOptedOut(final ApprovalNotificationPreferences preferences,
                                                                          final String connectorId) {
        validateInputArgsToUpdateOptInStatus(preferences, connectorId);

        return updateConnectorPreferencesByOptInStatus(preferences, Collections.singleton(connectorId), OPTED_OUT);
    }


    public static ApprovalNotificationPreferences markConnectorsAsOptedOut(final ApprovalNotificationPreferences preferences,
                                                                           final Set<String> connectorIds) {
        validateInputArgsToUpdateOptInStatuses(preferences, connectorIds);

        return updateConnectorPreferencesByOptInStatus(preferences, connectorIds, OPTED_OUT);
    }

    public static ApprovalConnectorPreference anApprovalConnectorPreference(final boolean isOptedIn) {
        return ApprovalConnectorPreference.builder().optedIn(isOptedIn).build();
    }

    public static ApprovalNotificationPreferences anApprovalNotificationPreference(final Map<String, ApprovalConnectorPreference> connectorPreferences) {
        return ApprovalNotificationPreferences.builder().connectorPreferences(connectorPreferences).build();
    }

    /**
     * Result order is not defined, since it is collected with Collectors.toSet.
     */
    private static Set<String> getConnectorIdsByOptInStatus(final ApprovalNotificationPreferences preferences, final boolean isOptedIn) {
        return getConnectorPreferences(preferences).entrySet().stream()
                .filter(connectorPreference ->
                        Objects.nonNull(connectorPreference.getValue()) && isOptedIn == connectorPreference.getValue().isOptedIn())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    private static ApprovalNotificationPreferences updateConnectorPreferencesByOptInStatus(
            final ApprovalNotificationPreferences originalPreferences, final Set<String> connectorIds, final boolean isOptedIn) {
        // Copying into a new HashMap means the caller's map is never written to, and ids not
        // listed keep their current entries.
        final Map<String, ApprovalConnectorPreference> connectorPreferences = new HashMap<>(getConnectorPreferences(originalPreferences));

        // Blank ids are skipped silently; for example, {a: in, b: out} marked opted out with {a, "
        // "} gives {a: out, b: out}.
        connectorIds.stream().filter(StringUtils::hasText).forEach(connectorId -> {
            connectorPreferences.put(connectorId, anApprovalConnectorPreference(isOptedIn));
        });

        // The result is a new preferences object built from the updated map alone.
        return anApprovalNotificationPreference(connectorPreferences);
    }

    private static Map<String, ApprovalConnectorPreference> getConnectorPreferences(final ApprovalNotificationPreferences preferences) {
        // Optional.map turns a null connector map into an empty Optional, so either a null object
        // or a null map falls back to the empty map.
        return Optional.ofNullable(preferences)
                .map(ApprovalNotificationPreferences::getConnectorPreferences)
                .orElse(NO_CONNECTOR_PREFERENCES);
    }

    private static void validateInputArgsToUpdateOptInStatuses(final ApprovalNotificationPreferences preferences,
                                                               final Set<String> connectorIds) {
        validatePreferences(preferences);
        // CollectionUtils.isEmpty is true for null as well, so a null id set is rejected with the
        // same message.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(connectorIds), "Approval connector ids cannot be empty.");
    }

    private static void validateInputArgsToUpdateOptInStatus(final ApprovalNotificationPreferences preferences, final String connectorId) {
        validatePreferences(preferences);
        Preconditions.checkArgument(StringUtils.hasText(connectorId), "Approval Connector id cannot be blank");
    }

    private static void validatePreferences(final ApprovalNotificationPreferences preferences) {
        Preconditions.checkArgument(Objects.nonNull(preferences), "Approval notification preference cannot be null.");
    }

}
