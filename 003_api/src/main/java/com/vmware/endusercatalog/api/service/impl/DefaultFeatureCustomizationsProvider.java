/*
 * Builds a fixed default FeatureCustomization for every FeatureCustomizationType value. Only the
 * types in ENABLED_FEATURES start enabled, and IN_APP_NOTIFICATIONS also gets a configuration that
 * shows the introduction page.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.collect.Sets;
import com.vmware.endusercatalog.domain.FeatureCustomization;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class DefaultFeatureCustomizationsProvider {

    /**
     * Must stay above DEFAULT_FEATURE_CUSTOMIZATIONS: static fields initialize in order, and
     * initializeDefaults reads this set.
     */
    static final Set<FeatureCustomizationType> ENABLED_FEATURES = Sets.newHashSet(
            FeatureCustomizationType.USER_RATING,
            FeatureCustomizationType.IN_APP_NOTIFICATIONS
    );

    /**
     * Holds one entry per enum value; the map cannot be modified.
     */
    static final Map<FeatureCustomizationType, FeatureCustomization> DEFAULT_FEATURE_CUSTOMIZATIONS = initializeDefaults();

    private static final String SHOW_INTRODUCTION_PAGE_KEY = "showIntroductionPage";

    private DefaultFeatureCustomizationsProvider() {
    }

    private static Map<FeatureCustomizationType, FeatureCustomization> initializeDefaults() {
        final Map<FeatureCustomizationType, FeatureCustomization> defaultFeatureCustomizations = new HashMap<>();

        // Looping over values() means a newly added enum type gets a disabled default without any
        // change here.
        Arrays.stream(FeatureCustomizationType.values()).forEach(featureCustomizationType -> {
            final boolean isFeatureEnabled = ENABLED_FEATURES.contains(featureCustomizationType);
            final FeatureCustomization featureCustomization = FeatureCustomization.builder().enabled(isFeatureEnabled).build();
            // Only this type gets a configuration, mapping showIntroductionPage to "true"; the
            // others have none set.
            if (featureCustomizationType == FeatureCustomizationType.IN_APP_NOTIFICATIONS) {
                final Map<String, String> configMap = new HashMap<>();
                configMap.put(SHOW_INTRODUCTION_PAGE_KEY, Boolean.TRUE.toString());
                featureCustomization.setConfiguration(configMap);
            }
            defaultFeatureCustomizations.put(featureCustomizationType, featureCustomization);
        });

        return Collections.unmodifiableMap(defaultFeatureCustomizations);
    }
}
