/*
 * Builds the API's root discovery document: a set of named hyperlinks that a client follows
 * instead of hard-coding endpoint paths. The constructor does all the work. It always adds the
 * core catalog links first, then adds the workspace, MDM and mobile-flows groups only when the
 * tenant's adapters show that service is configured. Feature toggles and a dev-mode flag select or
 * change individual links. Links to the catalog's own endpoints are built on the request's base
 * URL, while links into other services are built on URLs read from the tenant's adapter
 * attributes.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Map;
import java.util.Optional;

import org.springframework.hateoas.Link;
import org.springframework.util.StringUtils;

/**
 * The implementation of the API layout following Level 3 HATEOAS criteria to allow for client
 * independence
 */

public class ApiResource extends BaseWebResource {

  /**
   * Returned unchanged by getProtocolVersion for every instance, whatever the tenant or request.
   */
  public static final int PROTOCOL_VERSION = 1;
  /**
   * Appended to the MDM adapter URL rather than to the request's base URL, so the enrollment link
   * points at the MDM server.
   */
  public static final String DEVICE_ENROLLMENT_URI = "/DeviceManagement/Enrollment";
  public static final String ENROLLED_DEVICE_URL_KEY = "enrollDevice";
  private static final String SEARCH_ENTITLEMENT_URL_KEY = "search";
  /**
   * The client fills {searchKey} itself; for example, searching "mail" gives
   * /services/api/entitlements?q=mail on the base URL.
   */
  private static final String SEARCH_ENTITLEMENT_URL = "/services/api/entitlements?q={searchKey}";
  private static final String USER_REGISTER_KEY = "registerUser";
  /**
   * This path and the other /SAAS paths below are appended to the workspace adapter URL, not to
   * the request's base URL.
   */
  private static final String USER_REGISTER_URI =
      "/SAAS/API/1.0/GET/user/devices/register";
  private static final String WS_LOGIN_URI = "/SAAS/auth/login";
  private static final String WS_LOGIN_KEY = "wsLogin";
  private static final String OAUTH_ACTIVATE_KEY = "activateOauthToken";
  private static final String VIDM_OAUTH_ACTIVATE_URI = "/SAAS/API/1.0/REST/oauth2/activate";
  private static final String GET_OAUTH_TOKEN_KEY = "getOauthToken";
  private static final String VIDM_OATH_TOKEN_URI = "/SAAS/auth/oauthtoken";
  private static final String REVOKE_ACCESS_KEY = "revokeAccess";
  private static final String VIDM_REVOKE_ACCESS_URI = "/SAAS/jersey/manager/api/user/devices";
  private static final String UI_URI_KEY = "ui";
  private static final String WORKSPACEADMIN_UI_KEY = "adminConsole";
  private static final String WORKSPACEADMIN_UI_URI = "/SAAS/admin";
  private static final String WORKSPACEADMIN_UI_TERMS_KEY = "adminConsoleTerms";
  private static final String WORKSPACEADMIN_UI_TERMS_URI = "/SAAS/admin/terms";
  private static final String WORKSPACE_USER_UI_TERMS_KEY = "vIDMTermsOfUsePage";
  /**
   * Unlike the other workspace paths, this one goes through createRelativeVidmTouRedirectUrl, and
   * it ends in an open "?dest=" parameter.
   */
  private static final String WORKSPACE_USER_UI_TERMS_URI =
      "/SAAS/horizon/angular/app/termsofuse/termsofuse.html?dest=";
  private static final String PASSWORD_VAULT_ROOT_KEY = "passwordVaultRoot";
  /**
   * Rooted at the password vault service URL taken from the workspace adapter attributes, not at
   * the workspace URL itself.
   */
  private static final String PASSWORD_VAULT_ROOT_URI = "/pwvault/resources/api";
  private static final String PROFILE_KEY = "profile";
  public static final String DEVICE_MDM_TOKEN_URI_KEY = "deviceOneTimeMDMToken";
  public static final String CHILD_GROUPS_URL_KEY = "childGroups";
  /**
   * The value matches the literal relation name that addMdmApiLinks passes. The same holds for
   * DEVICE_UNREGISTER_URI_KEY, DEVICE_REGISTER_DETAILS_URI_KEY,
   * DEVICE_MANAGEMENT_AND_REGISTER_DETAILS_URI_KEY, CHILD_GROUPS_URL_KEY and AUTH_TOKENS_KEY, so
   * renaming only one side makes the constant and the emitted key differ.
   */
  public static final String CONTAINER_REGISTER_URI_KEY = "containedMangedDeviceRegistration";
  public static final String DEVICE_UNREGISTER_URI_KEY = "deviceUnregistration";
  public static final String DEVICE_REGISTER_DETAILS_URI_KEY = "deviceRegistrationDetails";
  public static final String REORDER_BOOKMARKS_URI_KEY = "reorderBookmarks";
  public static final String DEVICE_MANAGEMENT_AND_REGISTER_DETAILS_URI_KEY =
      "deviceManagementAndRegistrationDetails";
  public static final String ACTION_CARD_NOTIFICATION_KEY = "actioncardNotifications";
  public static final String ACTION_CARD_BEACON_KEY = "actioncardBeacon";
  public static final String APP_DOWNLOAD_URI_KEY = "appDownload";
  /**
   * A templated link: the client substitutes {userFilter}, just as it substitutes {userId} in
   * PEOPLE_DETAILS_URI.
   */
  public static final String USERS_SEARCH_URI =
      "/services/api/users?userFilter={userFilter}";
  public static final String PEOPLE_DETAILS_URI = "/services/api/users/{userId}";
  public static final String USER_SEARCH_KEY = "userSearch";
  public static final String USER_DETAILS_KEY = "userDetails";
  public static final String ADAPTER_DETAILS_URI_KEY = "adaptersAndIdpInfo";
  /**
   * Unlike the user search link, this one carries a fixed query and no template variable.
   */
  public static final String GET_VISITED_USERS_URI = "/services/api/users?visitedUsers=true";
  public static final String GET_VISITED_USERS_KEY = "visitedUsers";
  private static final String TENANT_CUSTOMIZATIONS_KEY = "tenantCustomizations";
  public static final String TENANT_CONFIG_NOTIFICATIONS_KEY = "tenantConfigurationNotifications";
  public static final String OPERATOR_DEFAULTS_CONFIG_NOTIFICATIONS_KEY =
      "operatorDefaultsConfigurationNotifications";
  public static final String AUTH_TOKENS_KEY = "authTokens";
  public static final String TERMS_OF_USE_USER_ACCEPTANCE_STATUS_KEY =
      "termsOfUseUserAcceptanceStatus";
  public static final String TERMS_OF_USE_USER_ACCEPTANCE_STATUS_URI =
      "/services/api/termsofuse/acceptanceStatus";

  /**
   * This key is paired with the notification service URL exactly as the caller supplies it; no
   * base URL is prefixed.
   */
  private static final String NOTIFICATION_SERVICE_URL_KEY = "notificationService";
  private static final String ENDUSER_UI_FEATURE_CUSTOMIZATIONS_URL_KEY = "featureCustomizations";
  private static final String ENDUSER_UI_CATALOG_CUSTOMIZATIONS_URL_KEY = "catalogCustomizations";
  private static final String ENDUSER_UI_CATALOG_LANDING_API_URI_KEY = "hubLanding";
  /**
   * This key is paired with the mobile-flows adapter URL as stored, with no path appended.
   */
  public static final String MOBILE_FLOWS_ROOT_KEY = "mobileFlowsRoot";
  public static final String APPROVAL_NOTIFICATIONS_REGISTRATION_KEY =
      "approvalNotificationsAutoRegistration";
  public static final String APPROVALS_CONNECTOR_REGISTRATION_KEY =
      "approvalsConnectorRegistration";
  public static final String APPROVAL_NOTIFICATION_CARD_ACTION_PROXY_URL_KEY =
      "approvalNotificationCardActionProxy";
  public static final String END_USER_APPROVAL_CONNECTORS_URL_KEY = "endUserApprovalConnectors";

  /**
   * The optional groups are checked independently, so a tenant with only an MDM adapter gets the
   * core links plus the MDM links. tenantAdapters must be non-null, because getTenantId is called
   * on it before any check.
   */
  public ApiResource(ApiRequest apiRequest, TenantAdapters tenantAdapters,
      Map<FeatureType, Boolean> featureToggleStatus, boolean devMode, String notificationServiceUrl) {
    // The tenant id is only written into links in dev mode; the other branch ignores it.
    addGreenboxApiLinks(apiRequest, featureToggleStatus, tenantAdapters.getTenantId(), devMode);

    // The workspace group is included only when WORKSPACE adapter attributes exist.
    if (includeWorkspaceApiLinks(tenantAdapters)) {
      addWorkspaceApiLinks(apiRequest, tenantAdapters, featureToggleStatus, notificationServiceUrl);
    }
    // The MDM group is included only when the MDM adapter yields a URL.
    if (includeMdmApiLinks(tenantAdapters)) {
      addMdmApiLinks(apiRequest, tenantAdapters, featureToggleStatus);
    }

    // Unlike the two checks above, this asks TenantAdapters directly through
    // isMobileFlowsConfigured instead of looking up adapter attributes.
    if (includeMobileFlowsApiLinks(tenantAdapters)) {
      addMobileFlowsApiLinks(apiRequest, tenantAdapters);
    }
  }

  /**
   * Always returns PROTOCOL_VERSION, which is 1.
   */
  public int getProtocolVersion() {
    return PROTOCOL_VERSION;
  }

  /**
   * Adds the self link and the catalog endpoints that every tenant gets. Only the HUB_UI toggle
   * and the devMode flag change which links appear here.
   */
  private void addGreenboxApiLinks(ApiRequest apiRequest,
      Map<FeatureType, Boolean> featureToggleStatus, String tenantId, boolean devMode) {
    add(createSelfLink(apiRequest));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/apps/downloads?deviceType={deviceType}&deviceOem={deviceOem}"
            + "&osVersion={osVersion}&appId={appId}&appVersion={appVersion}",
        APP_DOWNLOAD_URI_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/authUri", "authUri"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/branding", "branding"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/users/current", "user"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/bootstrap", "bootstrap"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/adapters",
        ADAPTER_DETAILS_URI_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/environmentSettings",
        "environmentSettings"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/entitlements", "entitlements"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/categories", "categories"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/launcher", "launcher"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/launcherCategories",
        "launcherCategories"));
    add(createRelativeLink(apiRequest.getBaseUrl(), SEARCH_ENTITLEMENT_URL,
        SEARCH_ENTITLEMENT_URL_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/refresh", "refreshCache"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/redirect", "redirect"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/toggles", "toggles"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/adapters", "adapters"));
    // In dev mode the logout and token-verify links carry the tenant explicitly; for tenant id
    // "t1" the logout path becomes /services/auth/logout?tenantCode=t1.
    if (devMode) {
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/auth/logout?tenantCode="
          + tenantId, "logout"));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/auth/eucTokens/{eucToken}"
          + "?tenantCode=" + tenantId, "apiAuthenticationVerify"));
    } else {
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/auth/logout", "logout"));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/auth/eucTokens/{eucToken}",
          "apiAuthenticationVerify"));
    }
    // The apiAuthentication link is the same in both modes; only logout and
    // apiAuthenticationVerify differ.
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/auth/eucTokens", "apiAuthentication"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/events", "events"));
    // The path is built from the key itself, so this link points at /ui on the base URL.
    add(createRelativeLink(apiRequest.getBaseUrl(), "/" + UI_URI_KEY, UI_URI_KEY));
    // The favorites endpoint is exposed under the reorderBookmarks key.
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/favorites", REORDER_BOOKMARKS_URI_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/featureCustomizations",
        ENDUSER_UI_FEATURE_CUSTOMIZATIONS_URL_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/catalogCustomizations",
        ENDUSER_UI_CATALOG_CUSTOMIZATIONS_URL_KEY));
    // {refreshCache} is left for the client to fill, here and in the tenantCustomizations link.
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/hubLanding?refreshCache={refreshCache}",
        ENDUSER_UI_CATALOG_LANDING_API_URI_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/tenantCustomizations?refreshCache={refreshCache}",
        TENANT_CUSTOMIZATIONS_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/config/tenantConfig/notifications",
        TENANT_CONFIG_NOTIFICATIONS_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/config/tenantConfig/defaults/notifications",
        OPERATOR_DEFAULTS_CONFIG_NOTIFICATIONS_KEY));

    // A toggle missing from the map counts as off, so hub-branding appears only when HUB_UI is
    // explicitly true.
    if (isFeatureToggleEnabled(featureToggleStatus, FeatureType.HUB_UI)) {
      add(createRelativeLink(apiRequest.getBaseUrl(),
          "/services/api/resources/hub-branding",
          "hub-branding"));
    }
  }

  private boolean includeWorkspaceApiLinks(TenantAdapters tenantAdapters) {
    return isWorkspaceConfigured(tenantAdapters);
  }

  /**
   * Adds links for the workspace service. Some are rooted at the request's base URL and others at
   * URLs from the workspace adapter attributes. The notification links also depend on the
   * IN_APP_NOTIFICATIONS toggle.
   */
  private void addWorkspaceApiLinks(ApiRequest apiRequest, TenantAdapters tenantAdapters,
      Map<FeatureType, Boolean> featureToggleStatus, String notificationServiceUrl) {
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/ota", "ota"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/view-broker-sso",
        "view-broker-sso"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/devices", "user-devices"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/clientipresolutioninfo",
        "clientIpResolutionInfo"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/termsofuse", "termsOfUse"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/password",
        "changePassword"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/passwordpolicies",
        "passwordPolicy"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/announcements/current",
        "userAnnouncement"));
    add(createRelativeLink(apiRequest.getBaseUrl(), TERMS_OF_USE_USER_ACCEPTANCE_STATUS_URI,
        TERMS_OF_USE_USER_ACCEPTANCE_STATUS_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), PEOPLE_DETAILS_URI, USER_DETAILS_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), USERS_SEARCH_URI, USER_SEARCH_KEY));
    add(createRelativeLink(apiRequest.getBaseUrl(), GET_VISITED_USERS_URI, GET_VISITED_USERS_KEY));

    // This runs when WORKSPACE attributes exist, which the constructor has already checked. Every
    // link in this block is rooted at that adapter's URL.
    getWorkspaceUrl(tenantAdapters).ifPresent(workspaceBaseUrl -> {
      add(createRelativeLink(workspaceBaseUrl, USER_REGISTER_URI, USER_REGISTER_KEY));
      add(createRelativeLink(workspaceBaseUrl, VIDM_OAUTH_ACTIVATE_URI, OAUTH_ACTIVATE_KEY));
      add(createRelativeLink(workspaceBaseUrl, VIDM_OATH_TOKEN_URI, GET_OAUTH_TOKEN_KEY));
      add(createRelativeLink(workspaceBaseUrl, VIDM_REVOKE_ACCESS_URI, REVOKE_ACCESS_KEY));
      add(createRelativeLink(workspaceBaseUrl, WORKSPACEADMIN_UI_URI, WORKSPACEADMIN_UI_KEY));
      add(createRelativeLink(workspaceBaseUrl, WORKSPACEADMIN_UI_TERMS_URI,
          WORKSPACEADMIN_UI_TERMS_KEY));
      add(createRelativeVidmTouRedirectUrl(workspaceBaseUrl, WORKSPACE_USER_UI_TERMS_URI,
          WORKSPACE_USER_UI_TERMS_KEY));
      add(createRelativeLink(workspaceBaseUrl, WS_LOGIN_URI, WS_LOGIN_KEY));
    });

    // Optional.map yields empty when getPvServiceUrl returns null, so a workspace adapter with no
    // vault URL gets no passwordVaultRoot link.
    getPasswordVaultServiceUrl(tenantAdapters).ifPresent(pvServiceBaseUrl ->
        add(createRelativeLink(pvServiceBaseUrl, PASSWORD_VAULT_ROOT_URI, PASSWORD_VAULT_ROOT_KEY)));

    // The toggle gates all three links. The notification service link also needs a URL with
    // non-whitespace text: null or "  " skips it, while the two action card links are still added.
    if (isFeatureToggleEnabled(featureToggleStatus, FeatureType.IN_APP_NOTIFICATIONS)) {
      if (StringUtils.hasText(notificationServiceUrl)) {
        // The Link is built directly from the supplied URL, so it stays absolute and is not joined
        // to the base URL.
        add(new Link(notificationServiceUrl, NOTIFICATION_SERVICE_URL_KEY));
      }
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/actioncards/notifications",
          ACTION_CARD_NOTIFICATION_KEY));
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/actioncards/beacon",
          ACTION_CARD_BEACON_KEY));
    }
  }

  private void addMdmApiLinks(ApiRequest apiRequest, TenantAdapters tenantAdapters,
      Map<FeatureType, Boolean> featureToggleStatus) {
    // Leaves no MDM links at all when there is no MDM URL. This repeats the constructor's check,
    // so the method is also safe to call on its own.
    Optional<String> mdmUrl = getMdmUrl(tenantAdapters);
    if (!mdmUrl.isPresent()) {
      return;
    }
    // Only enrollment is rooted at the MDM URL; every later link in this method uses the request's
    // base URL.
    add(createRelativeLink(mdmUrl.get(), DEVICE_ENROLLMENT_URI, ENROLLED_DEVICE_URL_KEY));

    // The profiles link additionally needs the FALLOUT toggle to be true.
    if (isFeatureToggleEnabled(featureToggleStatus, FeatureType.FALLOUT)) {
      add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/profiles", PROFILE_KEY));
    }
    // {postDirectEnrollmentActionBoolean} is a template variable for the client, as are
    // {deviceId}, {deviceType} and {parentGroupId} below.
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/activate?postDirectEnrollmentAction={postDirectEnrollmentActionBoolean}",
        "automatedAppInstall"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/devices/register",
        "containedMangedDeviceRegistration"));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/user/devices/{deviceId}?registDetails=true",
        "deviceRegistrationDetails"));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/user/devices/{deviceId}/deviceTypes/{deviceType}",
        "deviceManagementAndRegistrationDetails"));
    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/user/devices/{deviceId}",
        "deviceUnregistration"));
    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/user/devices/childGroups?groupId={parentGroupId}",
        "childGroups"));

    add(createRelativeLink(apiRequest.getBaseUrl(), "/services/api/authTokens", "authTokens"));
  }


  /**
   * Adds the mobile-flows root link when the adapter attributes exist. The four approval links are
   * added every time this method runs, even when no root link is produced.
   */
  private void addMobileFlowsApiLinks(ApiRequest apiRequest, TenantAdapters tenantAdapters) {
    // Optional.map drops a null getUrl result, so the root link is added only when both the
    // attributes and their URL exist.
    tenantAdapters.getAdapterAttributes(AdapterType.MOBILE_FLOWS, false)
        .map(AdapterAttributes::getUrl)
        .ifPresent(mobileFlowsServiceUrl -> add(
            new Link(mobileFlowsServiceUrl, MOBILE_FLOWS_ROOT_KEY)));

    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/actioncards/notifications/approvals/registration",
        APPROVAL_NOTIFICATIONS_REGISTRATION_KEY));

    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/actioncards/notifications/approvals/registration/connectors/{connectorId}",
        APPROVALS_CONNECTOR_REGISTRATION_KEY));

    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/actioncards/notifications/approvals/actions/proxy"
            + "/connectors/{connectorId}/**",
        APPROVAL_NOTIFICATION_CARD_ACTION_PROXY_URL_KEY));

    add(createRelativeLink(apiRequest.getBaseUrl(),
        "/services/api/actioncards/notifications/approvals/connectors",
        END_USER_APPROVAL_CONNECTORS_URL_KEY));
  }

  private Optional<String> getMdmUrl(TenantAdapters tenantAdapters) {
    return getApiServerUrl(tenantAdapters, AdapterType.MDM);
  }

  private Optional<String> getWorkspaceUrl(TenantAdapters tenantAdapters) {
    return getApiServerUrl(tenantAdapters, AdapterType.WORKSPACE);
  }

  /**
   * Returns empty when the tenant has no attributes for this adapter type. Optional.of requires
   * getUrl to be non-null whenever the attributes exist.
   */
  private Optional<String> getApiServerUrl(TenantAdapters tenantAdapters,
      AdapterType adapterType) {
    return tenantAdapters.getAdapterAttributes(adapterType, false).flatMap(attrs ->
        Optional.of(attrs.getUrl()));
  }

  /**
   * This relies on the WORKSPACE attributes being a WorkspaceAdapterAttributes; any other type
   * would raise a ClassCastException here.
   */
  private Optional<String> getPasswordVaultServiceUrl(TenantAdapters tenantAdapters) {
    return tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE, false).map(attrs ->
        ((WorkspaceAdapterAttributes) attrs).getPvServiceUrl());
  }

  private boolean isWorkspaceConfigured(TenantAdapters tenantAdapters) {
    return isAdapterConfigured(tenantAdapters, AdapterType.WORKSPACE);
  }

  /**
   * Uses the same lookup as addMdmApiLinks, so the include check and the method's early return
   * always agree.
   */
  private boolean includeMdmApiLinks(TenantAdapters tenantAdapters) {
    return getMdmUrl(tenantAdapters).isPresent();
  }

  private boolean includeMobileFlowsApiLinks(TenantAdapters tenantAdapters) {
    return tenantAdapters.isMobileFlowsConfigured();
  }

  /**
   * Checks only that the attributes exist; it does not look at their URL or other content.
   */
  private boolean isAdapterConfigured(TenantAdapters tenantAdapters,
      AdapterType adapterType) {
    return tenantAdapters.getAdapterAttributes(adapterType, false).isPresent();
  }

  /**
   * getOrDefault treats an absent toggle as false. For example, an empty map turns off the HUB_UI,
   * IN_APP_NOTIFICATIONS and FALLOUT links.
   */
  private boolean isFeatureToggleEnabled(Map<FeatureType, Boolean> featureTypeStatus,
      FeatureType feature) {
    return featureTypeStatus.getOrDefault(feature, Boolean.FALSE);
  }
}
