/*
 * Lists the feature toggles that FeatureInfo recognizes. Incoming names are matched exactly and
 * case-sensitively against these constant names, so renaming or removing a constant makes that
 * name fail in valueOf and return empty from FeatureInfo.from. Deprecated constants still parse.
 */
package com.vmware.endusercatalog.domain.toggles;

public enum FeatureType {
    @Deprecated
    AREA51,
    @Deprecated
    BATTLETOADS,
    FAKE_TEA_POT,
    FALLOUT,
    DEP,
    IN_APP_NOTIFICATIONS,
    PEOPLESEARCH,
    NATIVENAV,
    MAC_PROMO_BANNER,
    USE_AW_USER_NAME_FOR_DEVICE_REG,
    HUB_UI,
    NEW_APPS_LABEL,
    OKTA_INTEGRATION,
    WS1_APP_NOTIFICATIONS,
    FAVORITE_NATIVE_APPS,
    V2_HUB,
    V2_HUB_NOTIFICATIONS,
    HIDE_VIRTUAL_APPS_ON_MOBILE,
    HUB_MOBILE_FLOWS_INTEGRATION,
    END_USER_UI_RESILIENCY,
    WS1_METRICS,
    APP_PROMOTIONS_V2,
    WS1_PREFERENCES,
    BROWSER_TAB_BAR_BRANDING,
}
