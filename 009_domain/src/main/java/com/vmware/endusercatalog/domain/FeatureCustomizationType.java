/*
 * Lists the customizable features and derives three static lookups from them: every constant's
 * name, the pair that depends on VIDM, and a map from three features to the feature toggle that
 * gates each.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.collect.ImmutableList;
import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Features that can be customized, with the feature toggles some of them depend on.
 */
public enum FeatureCustomizationType {
  PEOPLE_SEARCH,
  IN_APP_NOTIFICATIONS,
  USER_RATING,
  HIDE_VIRTUAL_APPS_ON_MOBILE,
  CUSTOM_TAB,
  HUB_BROWSER;

  /**
   * Built from values(), so the names follow declaration order and a new constant is added here
   * without further edits.
   */
  public static final List<String> FEATURE_CUSTOMIZATION_TYPE_NAMES =
      Arrays.stream(values()).map(Enum::name).collect(Collectors.toList());

  public static final List<FeatureCustomizationType> VIDM_DEPENDENT_FEATURES =
      ImmutableList.of(PEOPLE_SEARCH, IN_APP_NOTIFICATIONS);

  public static final Map<FeatureCustomizationType, FeatureType>
      FEATURE_TYPE_TO_FEATURE_TOGGLE_MAP = initializeFeatureTypeToFeatureToggleMap();

  private static Map<FeatureCustomizationType, FeatureType>
      initializeFeatureTypeToFeatureToggleMap() {
    Map<FeatureCustomizationType, FeatureType> featureTypeToFeatureToggleMap = new HashMap<>();
    featureTypeToFeatureToggleMap.put(IN_APP_NOTIFICATIONS, FeatureType.IN_APP_NOTIFICATIONS);
    // USER_RATING is gated by the HUB_UI toggle, not one of its own name; PEOPLE_SEARCH,
    // CUSTOM_TAB and HUB_BROWSER have no entry, so get() returns null for them.
    featureTypeToFeatureToggleMap.put(USER_RATING, FeatureType.HUB_UI);
    featureTypeToFeatureToggleMap.put(
        HIDE_VIRTUAL_APPS_ON_MOBILE, FeatureType.HIDE_VIRTUAL_APPS_ON_MOBILE);
    return featureTypeToFeatureToggleMap;
  }
}
