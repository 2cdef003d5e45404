/*
 * Carries an immutable snapshot of tenant customization flags, built through a Lombok-generated
 * builder that Jackson also uses when deserializing JSON. The hand-written Builder is the class
 * Lombok fills in, so its constructor supplies defaults that apply to any property missing from
 * the input. Unknown JSON properties are skipped. The string constants name the properties; the
 * custom-tab ones use the short names "label", "position" and "url".
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Setting builderClassName to "Builder" makes Lombok add its setter-style methods and build() to
 * the nested class declared below, instead of generating a separate one.
 */
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = TenantCustomizationsWrapper.Builder.class)
@Getter
@ToString
public class TenantCustomizationsWrapper {
    /**
     * An empty prefix tells Jackson that builder methods share the property names, e.g.
     * hideCatalogTab(true), which is how Lombok names them.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
        private boolean bookmarkRecommendedApps;
        private String customTabLabel;
        private TenantCustomizations.CustomTabPosition customTabPosition;
        private String customTabUrl;
        private boolean hideBookmarksTab;
        private boolean hideCatalogTab;
        private boolean hideCustomTab;
        private boolean hidePeopleTab;
        private boolean hideSupportTab;
        private boolean notificationsEnabled;
        private boolean nativenavEnabled;
        private Map<TenantCustomizations.PlatformType, Boolean> suppressLaunchDialog;
        private boolean termsOfUseApplicable;
        private boolean useNonNPAPIForCitrixLaunch;
        private boolean orgTelemetryOptOut;

        // Defaults used when these values are not supplied
        public Builder() {
            // These match the true initial values that TenantCustomizations uses for the same
            // fields; hideCustomTab gets no default here, so it stays false.
            this.bookmarkRecommendedApps = true;
            this.useNonNPAPIForCitrixLaunch = true;
            // Starting with an empty map means a build without suppressLaunchDialog yields an
            // empty map rather than null.
            this.suppressLaunchDialog = new HashMap<>();
            this.orgTelemetryOptOut = true;
        }
    }

    public static final String BOOKMARK_RECOMMENDED_APPS_KEY = "bookmarkRecommendedApps";
    public static final String HIDE_BOOKMARKS_TAB_KEY = "hideBookmarksTab";
    public static final String HIDE_CATALOG_KEY = "hideCatalogTab";
    public static final String HIDE_CUSTOM_TAB_KEY = "hideCustomTab";
    public static final String CUSTOM_TAB_LABEL_KEY = "label";
    public static final String CUSTOM_TAB_POSITION_KEY = "position";
    public static final String CUSTOM_TAB_URL_KEY = "url";
    public static final String HIDE_PEOPLE_TAB_KEY = "hidePeopleTab";
    public static final String HIDE_SUPPORT_TAB_KEY = "hideSupportTab";
    public static final String NOTIFICATIONS_ENABLED_KEY = "notificationsEnabled";
    public static final String NATIVE_NAV_ENABLED_KEY = "nativenavEnabled";
    public static final String SUPPRESS_LAUNCH_DIALOG_KEY = "suppressLaunchDialog";
    public static final String TERMS_OF_USE_APPLICABLE_KEY = "termsOfUseApplicable";
    public static final String USE_NON_NP_API_FOR_CITRIX_LAUNCH_KEY = "useNonNPAPIForCitrixLaunch";
    public static final String ORG_TELEMETRY_OPT_OUT_KEY = "orgTelemetryOptOut";


    private boolean bookmarkRecommendedApps;
    private String customTabLabel;
    private TenantCustomizations.CustomTabPosition customTabPosition;
    private String customTabUrl;
    private boolean hideBookmarksTab;
    private boolean hideCatalogTab;
    private boolean hideCustomTab;
    private boolean hidePeopleTab;
    private boolean hideSupportTab;
    private boolean notificationsEnabled;
    private boolean nativenavEnabled;
    private Map<TenantCustomizations.PlatformType, Boolean> suppressLaunchDialog;
    private boolean termsOfUseApplicable;
    private boolean useNonNPAPIForCitrixLaunch;
    private boolean orgTelemetryOptOut;
}
