/*
 * Builds one fixed default hub branding at startup and hands that same object to every caller of
 * getBranding. The welcome text is the only localized part and is resolved once at build time, not
 * per request. Colors and flags come from package constants that the navigation bar, body and tab
 * bar share. The injected Messages must be present before buildBranding runs, and getBranding
 * returns null until it has.
 */
package com.vmware.endusercatalog.api.hub;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.endusercatalog.domain.brand.hub.BodyBranding;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.domain.brand.hub.NavigationBarBranding;
import com.vmware.endusercatalog.domain.brand.hub.TabBarBranding;
import com.vmware.endusercatalog.localization.Messages;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HubDefaultBrandingProvider {

    /**
     * Black, used as the type and icon color of the tab bar, navigation bar and body alike.
     */
    static final String TYPE_AND_ICON_COLOR = "#000000";
    static final String BACKGROUND_COLOR = "#FFFFFF";
    static final String WELCOME_TEXT_MESSAGE_KEY = "hub.enrollment.welcome.text";
    static final String BODY_INTERACTIVE_COLOR = "#1393C7";
    static final boolean BODY_DEFAULT_BODY_BRANDING = true;
    static final boolean USE_NAVIGATION_BAR_TYPE_AND_ICON_COLOR = false;

    @Autowired
    private Messages messages;

    /**
     * Set only by buildBranding; the same object is returned on every call afterwards.
     */
    private HubBrandingDetails hubBrandingDetails;

    /**
     * Creates default branding after construction of class instance.
     */
    @PostConstruct
    @VisibleForTesting
    public void buildBranding() {
        // The flag comes before the color here, matching the constructor's argument order.
        TabBarBranding tabBarBranding = new TabBarBranding(USE_NAVIGATION_BAR_TYPE_AND_ICON_COLOR,
                TYPE_AND_ICON_COLOR);

        hubBrandingDetails = HubBrandingDetails.builder()
                .welcomeText(messages.getLocalizedMessage(WELCOME_TEXT_MESSAGE_KEY))
                .navigationBar(getNavigationBarBranding())
                .body(getBodyBranding())
                .tabBar(tabBarBranding)
                .customized(false)
                .build();
    }

    /**
     * Return default branding details.
     * @return default branding details
     */
    public HubBrandingDetails getBranding() {
        // Returns the object built at startup, not a new one per call.
        return hubBrandingDetails;
    }

    private BodyBranding getBodyBranding() {
        return BodyBranding.builder()
                .interactiveColor(BODY_INTERACTIVE_COLOR)
                .defaultBodyBranding(BODY_DEFAULT_BODY_BRANDING)
                .backgroundColor(BACKGROUND_COLOR)
                .typeAndIconColor(TYPE_AND_ICON_COLOR)
                .build();
    }

    private NavigationBarBranding getNavigationBarBranding() {
        return NavigationBarBranding.builder()
                .backgroundColor(BACKGROUND_COLOR)
                .typeAndIconColor(TYPE_AND_ICON_COLOR)
                .build();
    }
}
