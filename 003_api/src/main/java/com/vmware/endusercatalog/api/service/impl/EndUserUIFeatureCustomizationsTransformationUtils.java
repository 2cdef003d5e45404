/*
 * Flattens a map of feature customizations, keyed by name, into the wrapper sent to clients. Most
 * flags copy an entry's enabled state. The people tab and custom tab flags are inverted, so a
 * disabled feature means a hidden tab. Suppress-launch-dialog settings become a per-platform map,
 * and the custom tab's label, url and position come from its configuration. Only two flags
 * tolerate a missing entry; every other key is read with a plain get and must be present.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizations;
import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizationsWrapper;
import com.vmware.endusercatalog.domain.FeatureCustomization;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.TenantCustomizations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.StringUtils;

/**
 * This class hosts one or more transformation methods that will be needed to transform
 * Feature Customizations from one type into another so that they can be sent out to
 * different clients
 */
public final class EndUserUIFeatureCustomizationsTransformationUtils {

    /* Utility class, not meant to be instantiated */
    private EndUserUIFeatureCustomizationsTransformationUtils() {
    }

    /**
     * Transforms the feature customization map into the wrapper format returned to clients.
     */
    public static EndUserUIFeatureCustomizationsWrapper transformToEndUserFeatureCustomizationsWrapper(
        EndUserUIFeatureCustomizations featureCustomizations) {
        // Keys mix literal names with FeatureCustomizationType enum names. Any key read with get
        // followed by isEnabled must exist in the map, or the call throws NullPointerException.
        Map<String, FeatureCustomization> customizations = featureCustomizations.getFeatureCustomizationMap();
        EndUserUIFeatureCustomizationsWrapper.Builder builder = EndUserUIFeatureCustomizationsWrapper.builder();
        builder.bookmarkRecommendedApps(customizations.get("bookmarkRecommendedApps").isEnabled());
        builder.hideBookmarksTab(customizations.get("hideBookmarksTab").isEnabled());
        builder.hideCatalogTab(customizations.get("hideCatalogTab").isEnabled());
        builder.hideSupportTab(customizations.get("hideSupportTab").isEnabled());
        builder.nativenavEnabled(customizations.get("nativenavEnabled").isEnabled());
        builder.termsOfUseApplicable(customizations.get("termsOfUseApplicable").isEnabled());
        builder.useNonNPAPIForCitrixLaunch(customizations.get("useNonNPAPIForCitrixLaunch").isEnabled());
        builder.orgTelemetryOptOut(customizations.get("orgTelemetryOptOut").isEnabled());

        // The people tab is hidden when people search is not enabled
        builder.hidePeopleTab(!customizations.get(FeatureCustomizationType.PEOPLE_SEARCH.name()).isEnabled());
        // The notifications flag is read under the IN_APP_NOTIFICATIONS enum name, not under a
        // name matching the wrapper field.
        builder.notificationsEnabled(customizations.get(FeatureCustomizationType.IN_APP_NOTIFICATIONS.name())
                                         .isEnabled());
        builder.appRatingEnabled(customizations.get(FeatureCustomizationType.USER_RATING.name()).isEnabled());
        // Only these two flags go through isCustomizationEnabled, so a missing entry yields false
        // instead of an exception.
        builder.hideVirtualAppsOnMobile(isCustomizationEnabled(customizations, FeatureCustomizationType.HIDE_VIRTUAL_APPS_ON_MOBILE.name()));
        builder.approvalNotificationsEnabled(isCustomizationEnabled(customizations, "approvalNotificationsEnabled"));

        // Unlike the plain flags, this field is a per-platform map built from the entry's
        // configuration.
        builder.suppressLaunchDialog(getSuppressLaunchDialogConfig(customizations));

        populateCustomTabCustomizations(builder, customizations);

        return builder.build();
    }

    /**
     * Helper method to deal with missing feature customizations.
     * <p>
     * Defaults to FALSE in case customizations is null, and to a default (disabled)
     * customization when the key is missing.
     */
    private static boolean isCustomizationEnabled(Map<String, FeatureCustomization> customizations, String customizationKey) {
        // For example, a map without "approvalNotificationsEnabled" resolves to a freshly built
        // FeatureCustomization, and that default is read as disabled.
        return Optional.ofNullable(customizations)
            .map(customizationMap -> customizations.getOrDefault(customizationKey,
                                                                 FeatureCustomization.builder()
                                                                     .build())
                .isEnabled())
            .orElse(Boolean.FALSE);
    }

    /**
     * Each configuration key must exactly match a PlatformType constant name, or valueOf throws
     * IllegalArgumentException. Values are parsed with Boolean.valueOf, so "TRUE" gives true while
     * "yes" or "1" gives false. The map is sized to the number of platforms, since each platform
     * can appear at most once.
     */
    private static Map<TenantCustomizations.PlatformType, Boolean> getSuppressLaunchDialogConfig(Map<String, FeatureCustomization> customizations) {
        Map<TenantCustomizations.PlatformType, Boolean> suppressLaunchDialogConfig =
            new HashMap<>(TenantCustomizations.PlatformType.values().length);

        FeatureCustomization customization = customizations.get("suppressLaunchDialog");
        for (Map.Entry<String, String> entry : customization.getConfiguration().entrySet()) {
            suppressLaunchDialogConfig.put(TenantCustomizations.PlatformType.valueOf(entry.getKey()), Boolean.valueOf(entry.getValue()));
        }

        return suppressLaunchDialogConfig;
    }

    private static void populateCustomTabCustomizations(EndUserUIFeatureCustomizationsWrapper.Builder builder,
                                                        Map<String, FeatureCustomization> customizations) {
        FeatureCustomization customTabCustomization = customizations.get(FeatureCustomizationType.CUSTOM_TAB.name());
        boolean customTabEnabled = customTabCustomization.isEnabled();
        // The tab is hidden whenever the CUSTOM_TAB feature is disabled.
        builder.hideCustomTab(!customTabEnabled);

        // Label, url and position are read only for an enabled tab; otherwise they keep the
        // builder's defaults.
        if (customTabEnabled) {
            Map<String, String> customTabConfig = customTabCustomization.getConfiguration();
            builder.customTabLabel(customTabConfig.get("label"));
            builder.customTabUrl(customTabConfig.get("url"));

            // Position is optional, and a missing or blank value leaves it unset. Otherwise it is
            // upper-cased with Locale.US, so "left" is looked up as "LEFT" whatever the JVM's
            // default locale. The result must match a CustomTabPosition constant, or valueOf
            // throws.
            String customTabPosition = customTabConfig.get("position");
            if (StringUtils.hasText(customTabPosition)) {
                builder.customTabPosition(TenantCustomizations.CustomTabPosition.valueOf(customTabPosition.toUpperCase(Locale.US)));
            }
        }
    }
}
