/*
 * Builds the request paths shared by the controllers as string constants, most of them joined from
 * shorter ones. API_CONTEXT_PATH gives /services and ROOT_API_URI adds /api, and the end-user
 * paths hang off that root, while the console, config and auth paths start their own /services
 * branches. Bare fragments such as USER_URI or TOGGLES_URI are joined into fuller paths further
 * down. Every initializer is a compile-time constant expression, so callers get the text inlined
 * and must be recompiled when a value changes.
 */
package com.vmware.endusercatalog.api.web.common;

/**
 * Class containing REST APIs for use in the different controllers.
 */
public final class ApiUrls {

    /**
     * The private constructor together with final means no code outside the class can create an
     * instance, so it only holds constants.
     */
    private ApiUrls() {}

    public static final String WILD_CARD_PATTERN = "/**";
    /**
     * Unlike its neighbours, this value is a plain name with no slash, so it is not a path.
     */
    public static final String API_REQUEST_CONTEXT = "API_REQUEST";
    public static final String API_CONTEXT_PATH = "/services";
    public static final String UI_CONTEXT_PATH = "/ui";
    public static final String API_CONTEXT_PATTERN = API_CONTEXT_PATH + "/*";
    /**
     * Resolves to /services/api. Changing API_CONTEXT_PATH moves every path built on this one, but
     * not the later ones that write /services out literally.
     */
    public static final String ROOT_API_URI = API_CONTEXT_PATH + "/api";
    public static final String RESOURCES_PATH = ROOT_API_URI + "/resources";
    public static final String AUTH_URI = ROOT_API_URI + "/authUri";
    public static final String BRANDING_URI = ROOT_API_URI + "/branding";
    /**
     * Built on RESOURCES_PATH, this becomes /services/api/resources/hub-branding, a sibling of
     * BRANDING_MEDIA_URI below.
     */
    public static final String HUB_BRANDING_URI = RESOURCES_PATH + "/hub-branding";

    // User and Users URIs.
    public static final String USER_URI = "/user";
    /**
     * USER_URI and these users fragments carry no /services prefix and are joined into longer
     * paths: USERS_CURRENT_URI ends up as /services/console/api/users/current, and
     * USERS_USER_ID_URI starts USER_ORG_HIERARCHY.
     */
    public static final String USERS_URI = "/users";
    /**
     * The braced segment is a named placeholder, not literal text.
     */
    public static final String USERS_USER_ID_URI = USERS_URI + "/{userId}";

    public static final String USERS_CURRENT_URI = USERS_URI + "/current";

    public static final String BRANDING_MEDIA_URI = RESOURCES_PATH + "/media";
    /**
     * Adds the relative USER_URI to the root, giving /services/api/user; PASSWORD_URI and
     * PASSWORD_POLICY_URI repeat the same join and extend it.
     */
    public static final String USER_DETAILS_URI = ROOT_API_URI + USER_URI;
    public static final String ENVIRONMENT_SETTINGS_URI = ROOT_API_URI + "/environmentSettings";
    public static final String BOOTSTRAP_URI = ROOT_API_URI + "/bootstrap";
    public static final String WORKSPACE_MODULES_URI = ROOT_API_URI + "/modules";
    public static final String TERMS_OF_USE_URI = ROOT_API_URI + "/termsofuse";
    public static final String ACCEPTANCE_STATUS = "/acceptanceStatus";
    public static final String ENTITLEMENTS_URI = ROOT_API_URI + "/entitlements";
    public static final String ADAPTERS_URI = "/adapters";
    /**
     * USER_ADAPTERS_URI stays relative (/user/adapters), while ADAPTERS_DETAILS_URI becomes
     * /services/api/adapters. Like every initializer here, each may only name constants declared
     * above it, since Java rejects a forward reference by simple name in a field initializer.
     */
    public static final String USER_ADAPTERS_URI = USER_URI + ADAPTERS_URI;
    public static final String ADAPTERS_DETAILS_URI = ROOT_API_URI + ADAPTERS_URI;
    public static final String CATEGORIES_URI = ROOT_API_URI + "/categories";
    public static final String LAUNCHER_APPS_URI = ROOT_API_URI + "/launcher";
    public static final String LAUNCHER_CATEGORIES_URI = ROOT_API_URI + "/launcherCategories";
    public static final String PASSWORD_URI = ROOT_API_URI + USER_URI + "/password";
    public static final String EVENTS_URI = ROOT_API_URI + "/events";
    public static final String PASSWORD_POLICY_URI = ROOT_API_URI + USER_URI + "/passwordpolicies";
    public static final String PROFILES_URI = ROOT_API_URI + "/profiles";
    public static final String APP_DETAILS_URI = ROOT_API_URI + "/apps";
    public static final String FAVORITES_URI = ROOT_API_URI + "/favorites";
    public static final String INSTALL_URI = ROOT_API_URI + "/activate";
    public static final String OTA_URI = ROOT_API_URI + "/ota";
    public static final String LAUNCHED_APP_URI = ROOT_API_URI + "/appLaunched";
    public static final String RESET_DESKTOP_URI = ROOT_API_URI + "/resetDesktop";
    public static final String SET_APP_PASSWORD_URI = ROOT_API_URI + "/setAppPassword";
    public static final String GET_PV_APP_CREDENTIALS_URI = ROOT_API_URI + "/apps/pvappCredentials";
    public static final String GET_APP_LAUNCH_URL_URI = ROOT_API_URI + "/appLaunchUrl";
    public static final String GET_APP_LAUNCH_URL_V2_URI = ROOT_API_URI + "/launchurls";
    public static final String CLIENT_IP_INFO_URI = ROOT_API_URI + "/clientipresolutioninfo";
    /**
     * These sit under the same /apps prefix as APP_DETAILS_URI but write it out literally.
     * APP_RATING_URI carries two placeholders, giving
     * /services/api/apps/{appId}/appRating/{rating}.
     */
    public static final String APP_DOWNLOAD_URI = ROOT_API_URI + "/apps/downloads";
    public static final String APP_RATING_URI = ROOT_API_URI + "/apps/{appId}/appRating/{rating}";
    public static final String ENDUSER_UI_FEATURE_CUSTOMIZATIONS_API_URI = ROOT_API_URI + "/featureCustomizations";
    public static final String ENDUSER_UI_CATALOG_CUSTOMIZATIONS_API_URI = ROOT_API_URI + "/catalogCustomizations";
    public static final String ENDUSER_UI_CATALOG_LANDING_API_URI = ROOT_API_URI + "/hubLanding";

    public static final String TENANT_ID = "tenantId";
    /**
     * A char plus a String concatenates rather than adds, so '{' + "tenantId" + '}' yields
     * {tenantId}, the same placeholder the cache URI below writes out literally.
     */
    public static final String TENANT_ID_PARAMETER = '{' + TENANT_ID + '}';

    // Toggles
    public static final String TOGGLES_URI = "/toggles";
    public static final String SYSTEM_TOGGLES_URI = TOGGLES_URI + "/system";
    public static final String USER_TOGGLES_URI = ROOT_API_URI + TOGGLES_URI;
    public static final String API_SYSTEM_TOGGLES_URI = ROOT_API_URI + SYSTEM_TOGGLES_URI;

    /**
     * The trailing slash lets the next line append TENANT_ID_PARAMETER directly, giving
     * /services/api/tenants/{tenantId}/toggles.
     */
    public static final String API_TENANTS = ROOT_API_URI + "/tenants/";
    public static final String TENANT_TOGGLES_URI = API_TENANTS + TENANT_ID_PARAMETER + TOGGLES_URI;
    public static final String VIEW_BROKER_SSO_URI = ROOT_API_URI + "/view-broker-sso";

    public static final String DEVICE_REGISTER_URI = ROOT_API_URI + "/devices/register";

    /**
     * The config branch writes the /services prefix literally. TENANT_CONFIG_URI becomes
     * /services/config/tenants, and CONFIG_BRANDING equals CONFIG_API_URI plus /branding.
     */
    public static final String CONFIG_API_URI = "/services/config";
    public static final String TENANT_CONFIG_URI = CONFIG_API_URI + "/tenants";
    public static final String TENANT_CUSTOMIZATIONS_API_URI = ROOT_API_URI + "/tenantCustomizations";
    /**
     * Resolves to /services/config/tenantCustomizations/{tenantId}/cache.
     */
    public static final String TENANT_CUSTOMIZATIONS_CACHE_URI = CONFIG_API_URI
                                                                 + "/tenantCustomizations/{tenantId}/cache";
    public static final String CONFIG_BRANDING = "/services/config/branding";
    public static final String DEFAULT = "/default";

    //Thinapp URIS
    public static final String THINAPPS_URI = ROOT_API_URI + "/thinapps";
    public static final String THINAPPS_DEVICE_REQUESTS_URI = THINAPPS_URI + "/deviceRequests";
    /**
     * Writes /user/devices literally instead of reusing USER_URI. The device paths below extend
     * it, for example /services/api/user/devices/{deviceId}/unlink.
     */
    public static final String USER_DEVICES_URI = ROOT_API_URI + "/user/devices";
    public static final String UNLINK_USER_DEVICE_URI = USER_DEVICES_URI + "/{deviceId}/unlink";
    public static final String GET_CHILD_GROUPS_URI = USER_DEVICES_URI + "/childGroups";
    /**
     * Includes a query string whose value is a placeholder, giving
     * /services/api/activate?postDirectEnrollmentAction={postDirectEnrollmentActionBoolean}. Any
     * path segment appended to this would land after the query.
     */
    public static final String AUTOMATED_APP_INSTALL_URI = INSTALL_URI
                                                           + "?postDirectEnrollmentAction={postDirectEnrollmentActionBoolean}";
    public static final String DEVICE_MANAGEMENT_AND_REGISTRATION_DETAILS_URI = USER_DEVICES_URI + "/{deviceId}"
                                                                                + "/deviceTypes/{deviceType}";

    //Error Info
    public static final String ERROR_CONFIG_URI =  "/services" + "/error";

    //Refresh URI
    public static final String REFRESH_URI = ROOT_API_URI + "/refresh";
    public static final String REDIRECT_URI = ROOT_API_URI + "/redirect";

    public static final String AUTHENTICATION_TOKENS_URI = ROOT_API_URI + "/authTokens";

    // Console URIs.
    public static final String CONSOLE_ROOT_URL = "/services/console";
    /**
     * Console paths sit under /services/console/api, and CONSOLE_CURRENT_ADMIN_DETAILS_URI reuses
     * USERS_CURRENT_URI to give /services/console/api/users/current.
     */
    public static final String CONSOLE_API_URL = CONSOLE_ROOT_URL + "/api";
    public static final String CONSOLE_LAUNCH_TOKEN_URI = CONSOLE_API_URL + "/launch";
    public static final String CONSOLE_CURRENT_ADMIN_DETAILS_URI = CONSOLE_API_URL + USERS_CURRENT_URI;
    public static final String CONSOLE_HUB_BRANDING_URI = CONSOLE_API_URL + "/hub-branding";
    /**
     * The upload paths nest under CONSOLE_HUB_BRANDING_URI, for example
     * /services/console/api/hub-branding/companylogo.
     */
    public static final String CONSOLE_HUB_BRANDING_COMPANY_LOGO_UPLOAD_URI = CONSOLE_HUB_BRANDING_URI + "/companylogo";
    public static final String CONSOLE_HUB_BRANDING_NAV_BAR_ICON_UPLOAD_URI = CONSOLE_HUB_BRANDING_URI + "/navbaricon";
    public static final String HUB_REGIONS_URI = CONSOLE_API_URL + "/regions";
    public static final String CONSOLE_AIRWATCH_CONFIG_URI = CONSOLE_API_URL + "/tenants/airWatchConfig";
    public static final String CONSOLE_APP_RATING_URL = CONSOLE_API_URL + "/appRating";
    public static final String CONSOLE_APP_RATING_REPORT_URL = CONSOLE_API_URL + "/appRating/report";

    // Auth URIs
    public static final String AUTH_API_URI = "/services/auth";
    /**
     * Auth paths start from their own /services/auth prefix, while CONSOLE_LOGOUT_URI hangs off
     * the console API instead.
     */
    public static final String AUTHENTICATION_URI =  AUTH_API_URI + "/eucTokens";
    public static final String LOGOUT_URI =  AUTH_API_URI + "/logout";
    public static final String CONSOLE_LOGOUT_URI =  CONSOLE_API_URL + "/logout";

    /**
     * Both write /api again after CONSOLE_ROOT_URL, so they equal CONSOLE_API_URL plus
     * /catalog/apps and /catalog/categories.
     */
    public static final String CONSOLE_CATALOG_APPS = CONSOLE_ROOT_URL + "/api/catalog/apps";
    public static final String CONSOLE_CATALOG_CATEGORIES = CONSOLE_ROOT_URL + "/api/catalog/categories";

    // Action cards and announcements
    public static final String ACTION_CARD_NOTIFICATION_URI = ROOT_API_URI + "/actioncards/notifications";
    public static final String ACTION_CARD_BEACON_URI = ROOT_API_URI + "/actioncards/beacon";
    public static final String USER_ANNOUNCEMENT_URI = ROOT_API_URI + "/user/announcements/current";

    public static final String CATALOG_CUSTOMIZATIONS_API_URI = CONSOLE_API_URL + "/catalogCustomizations";
    public static final String FEATURE_CUSTOMIZATIONS_API_URI = CONSOLE_API_URL + "/featureCustomizations";
    public static final String SUPPORTED_TYPES_API_URI = "/supportedTypes";
    /**
     * Appends the shared SUPPORTED_TYPES_API_URI fragment, giving
     * /services/console/api/featureCustomizations/supportedTypes.
     */
    public static final String FEATURE_CUSTOMIZATIONS_SUPPORTED_TYPES_API_URI = FEATURE_CUSTOMIZATIONS_API_URI
                                                                                + SUPPORTED_TYPES_API_URI;
    public static final String TENANT_CONFIG_NOTIFICATIONS_API_URI = CONFIG_API_URI + "/tenantConfig/notifications";
    public static final String TENANT_CONFIG_DEFAULTS_CHANGE_NOTIFICATIONS_API_URI = CONFIG_API_URI
                                                                                + "/tenantConfig/defaults/notifications";

    public static final String ORG_HIERARCHY_URI = "/orgHierarchy";

    /**
     * Stays relative: /users/{userId}/orgHierarchy.
     */
    public static final String USER_ORG_HIERARCHY = USERS_USER_ID_URI + ORG_HIERARCHY_URI;

    public static final String MOBILE_FLOWS_CONFIG_CONSOLE_URI = CONSOLE_API_URL + "/mobileflows/config";

    public static final String APPROVAL_NOTIFICATIONS_REGISTRATION_URI = ACTION_CARD_NOTIFICATION_URI
                                                                            + "/approvals/registration";
    public static final String APPROVAL_NOTIFICATIONS_CONNECTOR_URI_PART = "/connectors/{connectorId}";
    /**
     * Resolves to
     * /services/api/actioncards/notifications/approvals/registration/connectors/{connectorId}.
     */
    public static final String APPROVAL_NOTIFICATIONS_CONNECTOR_REGISTRATION_URI = APPROVAL_NOTIFICATIONS_REGISTRATION_URI
                                                                                     + APPROVAL_NOTIFICATIONS_CONNECTOR_URI_PART;
    public static final String APPROVAL_NOTIFICATIONS_CARD_ACTIONS_PROXY_URI_PREFIX = ACTION_CARD_NOTIFICATION_URI
                                                                                      + "/approvals/actions/proxy";
    public static final String APPROVAL_NOTIFICATIONS_CARD_ACTIONS_CONNECTORS_URI_PREFIX =
                                        APPROVAL_NOTIFICATIONS_CARD_ACTIONS_PROXY_URI_PREFIX + "/connectors";
    public static final String APPROVAL_NOTIFICATIONS_CARD_ACTIONS_URI = APPROVAL_NOTIFICATIONS_CARD_ACTIONS_CONNECTORS_URI_PREFIX
                                                                             + "/{connectorId}" + WILD_CARD_PATTERN;
    /**
     * A sibling of the proxy branch: /services/api/actioncards/notifications/approvals/connectors.
     */
    public static final String END_USER_APPROVAL_CONNECTORS_URI = ACTION_CARD_NOTIFICATION_URI
                                                                  + "/approvals/connectors";

}
