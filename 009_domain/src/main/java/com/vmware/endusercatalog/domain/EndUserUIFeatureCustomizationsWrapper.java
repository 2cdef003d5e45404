/*
 * Holds end-user UI feature flags plus custom-tab and launch-dialog settings. Jackson builds it
 * through the Lombok builder, and there are getters but no setters, so values are fixed once
 * built.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

@Getter
@lombok.Builder(builderClassName = "Builder")
@ToString
@JsonDeserialize(builder = EndUserUIFeatureCustomizationsWrapper.Builder.class)
public class EndUserUIFeatureCustomizationsWrapper {

    /**
     * A flag missing from the JSON stays false, and a missing object field below stays null,
     * because the builder uses no defaults.
     */
    private boolean bookmarkRecommendedApps;
    private boolean hideBookmarksTab;
    private boolean hideCatalogTab;
    private boolean hideCustomTab;
    private boolean hidePeopleTab;
    private boolean hideSupportTab;
    private boolean hideVirtualAppsOnMobile;
    private boolean notificationsEnabled;
    private boolean nativenavEnabled;
    private boolean termsOfUseApplicable;
    private boolean useNonNPAPIForCitrixLaunch;
    private boolean orgTelemetryOptOut;
    private boolean appRatingEnabled;

    private String customTabLabel;
    private String customTabUrl;
    private TenantCustomizations.CustomTabPosition customTabPosition;
    /**
     * Keyed by platform type; it is null, not empty, when the JSON omits it.
     */
    private Map<TenantCustomizations.PlatformType, Boolean> suppressLaunchDialog;
    private boolean approvalNotificationsEnabled;

    /**
     * With an empty prefix, Jackson calls builder methods named exactly like the JSON properties.
     * Properties with no matching field are skipped instead of failing.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
