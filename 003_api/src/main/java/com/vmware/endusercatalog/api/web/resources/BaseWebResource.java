/*
 * Builds Spring HATEOAS links for the catalog's web resources and is the base class each resource
 * type extends, so subclasses inherit both the link list of ResourceSupport and these helpers.
 * Each static builder joins a base URL, a fixed API path and usually an id with StringBuilder into
 * a Link carrying the given rel. The only separator added is the '/' before the id, and no value
 * is encoded. The string constants are rel names that subclasses pass to these builders. Instances
 * also carry a base URL through setBaseUrl and getBaseUrl, which the builders here never read.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.utils.UrlUtils;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.ResourceSupport;

/**
 * This is the base resource class that all web resources extend. This class
 * contains convenience functions that all Resource returning classes can use.
 */
public class BaseWebResource extends ResourceSupport {
   /**
    * Rel names for links: a subclass passes one as the rel argument, and a client finds the link
    * by that name in the serialized links.
    */
   protected static final String ENTITLEMENTS_URL_KEY = "entitlements";
   protected static final String AUTH_URL_KEY = "authUri";
   protected static final String BRANDING_URL_KEY = "branding";
   protected static final String HUB_BRANDING_URL_KEY = "hub-branding";
   protected static final String USER_URL_KEY = "user";
   protected static final String ENVIRONMENT_SETTINGS_URL_KEY = "environmentSettings";
   protected static final String SETUP_DATA_URL_KEY = "bootstrap";
   protected static final String CATEGORIES_URL_KEY = "categories";
   protected static final String LAUNCHER_URL_KEY = "launcher";
   protected static final String LAUNCHER_CATEGORIES_URL_KEY = "launcherCategories";
   protected static final String REFRESH_URL_KEY = "refreshCache";
   protected static final String OTA_URL_KEY = "ota";
   protected static final String REDIRECT_URL_KEY = "redirect";
   protected static final String VIEW_BROKER_SSO_URL_KEY = "view-broker-sso";
   protected static final String API_AUTHENTICATION_URI_KEY = "apiAuthentication";
   protected static final String API_AUTHENTICATION_VERIF_URI_KEY = "apiAuthenticationVerify";
   protected static final String USER_DEVICES_URL_KEY = "user-devices";
   protected static final String LOGOUT_URL_KEY = "logout";
   protected static final String EVENTS_URL_KEY = "events";
   protected static final String PASSWORD_URL_KEY = "changePassword";
   protected static final String PASSWORD_POLICY_URL_KEY = "passwordPolicy";
   protected static final String ADAPTERS_URL_KEY = "adapters";
   protected static final String CLIENT_IP_INFO_URL_KEY = "clientIpResolutionInfo";
   protected static final String TERMS_OF_USE_URL_KEY = "termsOfUse";
   protected static final String AUTOMATED_APP_INSTALL_URL_KEY = "automatedAppInstall";
   protected static final String USER_ANNOUNCEMENT_URL_KEY = "userAnnouncement";
   /**
    * Template that createRelativeVidmTouRedirectUrl appends right after a request URI. Its three
    * brace-delimited names are left unfilled, and nothing is inserted before the template, so the
    * request URI must already end where the first value belongs.
    */
   protected static final String VIDM_TOU_ACCEPT_DEST = "{acceptDest}&decline_dest={declineDest}&device_udid={deviceUdid}";
   protected static final String CONSOLE_USER_DETAILS_KEY = "consoleUserDetails";
   protected static final String CONSOLE_HUB_BRANDING_KEY = "consoleHubBranding";
   public static final String CONSOLE_CATALOG_CUSTOMIZATIONS_KEY = "consoleCatalogCustomizations";
   public static final String CONSOLE_FEATURE_CUSTOMIZATIONS_KEY = "consoleFeatureCustomizations";
   public static final String CONSOLE_FEATURE_CUSTOMIZATIONS_SUPPORTED_TYPES_KEY = "consoleFeatureCustomizationsSupportedTypes";
   public static final String CONSOLE_AIRWATCH_CONFIG_URL_KEY = "consoleAirWatchConfig";
   /**
    * Holds the same value as CONSOLE_HUB_BRANDING_KEY, and the next constant holds the same value
    * as CONSOLE_USER_DETAILS_KEY, so either name of a pair yields the same rel.
    */
   public static final String CONSOLE_HUB_BRANDING_URL_KEY = "consoleHubBranding";
   public static final String CONSOLE_ADMIN_DETAILS_URL_KEY = "consoleUserDetails";
   public static final String CONSOLE_APP_RATING_DELETE_KEY = "appRatingDelete";
   public static final String CONSOLE_APP_RATING_REPORT_KEY = "appRatingReport";
   public static final String CONSOLE_LOGOUT_KEY = "consoleLogOut";
   public static final String TOGGLES_URL_KEY = "toggles";
   public static final String MOBILE_FLOWS_CONFIG_KEY = "mobileFlowsConfig";

   /**
    * Adds a link to the full request path, query string included, under the default self rel;
    * ChildGroupDetailsResource calls it from its constructor after setting its field.
    */
   @JsonIgnore
   protected void addSelfLink(final ApiRequest apiRequest) {
      add(createSelfLink(apiRequest));
   }

   public static Link createRelativeLink(final String baseUrl, final String requestUri, final String rel) {
      return new Link(new StringBuilder(baseUrl).append(requestUri).toString(), rel);
   }

   /**
    * Same join as the overload above, but both parts come from the request, its base URL and its
    * request URI, so the link points back at the called endpoint.
    */
   public static Link createRelativeLink(final ApiRequest apiRequest, final String rel) {
      return new Link(new StringBuilder(apiRequest.getBaseUrl()).append(apiRequest.getRequestUri()).toString(), rel);
   }

   /**
    * Pattern shared by the id-based builders below: baseUrl, a fixed path, '/', then the id as
    * given; appId "a1" gives baseUrl + "/services/api/activate/a1".
    */
   public static Link createRelativeInstallLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/activate")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeAppDetailsLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/apps")
            .append('/').append(appId).toString(), rel);
   }

   /**
    * The query value stays as the literal {boolValue}, a template variable for the client to fill;
    * appId "a1" gives "/services/api/favorites/a1?favorite={boolValue}" after baseUrl.
    */
   public static Link createRelativeFavoriteLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/favorites")
            .append('/').append(appId).append("?favorite={boolValue}").toString(), rel);
   }

   /**
    * Unlike the favorite link, the flag is written in with Java's boolean formatting, so
    * visible=false yields "?visible=false".
    */
   public static Link createRelativeVisibilityLink(final String baseUrl, final String appId, final boolean visible,
                                                   final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/launcher")
            .append('/').append(appId).append("?visible=").append(visible).toString(),
            rel);
   }

   public static Link createRelativeAppLaunchedLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/appLaunched")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeAppsInThinappPackageLink(final String baseUrl, final String appId,
                                                             final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/apps")
            .append('/').append(appId).append("/thinapps").toString(), rel);
   }

   public static Link createRelativeResetDesktopLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/resetDesktop")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeSetAppPasswordLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/setAppPassword")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeGetPVAppCredentialsLink(final String baseUrl, final String appId,
                                                            final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/apps/pvappCredentials")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeAppLaunchUrlLink(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/appLaunchUrl")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeAppLaunchUrlV2Link(final String baseUrl, final String appId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/launchurls")
            .append('/').append(appId).toString(), rel);
   }

   public static Link createRelativeThinappDeviceRequestsLink(final String baseUrl, final String appId,
                                                              final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/thinapps/deviceRequests")
            .append('/').append(appId).toString(), rel);
   }

   /**
    * Builds its path by passing the template and the deviceId name and value to
    * UrlUtils.replaceUriTemplateParams, rather than by appending the id, and then prefixes
    * baseUrl.
    */
   public static Link createUnlinkThinappDeviceLink(final String baseUrl, final String deviceId,
                                                    final String rel) {
      final String unlinkuri = UrlUtils.replaceUriTemplateParams("/services/api/user/devices/{deviceId}/unlink",
            "deviceId",
            deviceId);
      return new Link(new StringBuilder(baseUrl).append(unlinkuri).toString(), rel);
   }

   public static Link createRelativeEventLink(final String baseUrl, final String eventId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/events")
            .append('/').append(eventId).toString(), rel);
   }

   /**
    * Uses the request's absolute path as href; the one-argument Link constructor gives the link
    * the self rel.
    */
   public static Link createSelfLink(final ApiRequest apiRequest) {
      return new Link(apiRequest.getAbsolutePath());
   }

   /**
    * Same as createSelfLink, but getPathWithoutQueryParameters first cuts off everything from the
    * first '?'.
    */
   public static Link createSelfLinkWithoutQueryParameters(final ApiRequest apiRequest) {
      return new Link(getPathWithoutQueryParameters(apiRequest.getAbsolutePath()));
   }

   /**
    * Creates a link for a resource with the given id and without query parameters.
    */
   public static Link createLinkWithIdWithoutQueryParameters(final ApiRequest apiRequest, final String id) {
      return new Link(new StringBuilder(getPathWithoutQueryParameters(apiRequest.getAbsolutePath())).append('/')
            .append(id).toString());
   }

   /**
    * The path is built in two appends, giving baseUrl + "/services/api/users/" + userId; the org
    * hierarchy builder below adds "/orgHierarchy" to the same path.
    */
   public static Link createRelativeUserDetailsLink(final String baseUrl, final String userId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api")
            .append("/users").append('/').append(userId).toString(), rel);
   }

   public static Link createRelativeUserOrgHierarchyLink(final String baseUrl, final String userId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api")
            .append("/users").append('/').append(userId).append("/orgHierarchy").toString(), rel);
   }

   public static Link createRelativeNotificationDetailsLink(final String baseUrl, final String notificationId,
                                                            final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/actioncards/notifications")
            .append('/').append(notificationId).toString(), rel);
   }

   /**
    * The mark-read and mark-unread builders differ from the details link only by the fixed
    * read=true or read=false query.
    */
   public static Link createRelativeNotificationDetailsMarkReadLink(final String baseUrl, final String notificationId,
                                                                    final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/actioncards/notifications")
            .append('/')
            .append(notificationId).append("?read=true")
            .toString(),
            rel);
   }

   public static Link createRelativeNotificationDetailsMarkUnreadLink(final String baseUrl,
                                                                      final String notificationId, final String rel) {
      return new Link(new StringBuilder(baseUrl).append("/services/api/actioncards/notifications")
            .append('/')
            .append(notificationId).append("?read=false")
            .toString(),
            rel);
   }

   /**
    * Appends VIDM_TOU_ACCEPT_DEST after requestUri with no '?' or '&' of its own, leaving its
    * three placeholders for the client.
    */
   public static Link createRelativeVidmTouRedirectUrl(final String baseUrl, final String requestUri,
                                                       final String rel) {
      return new Link(new StringBuilder(baseUrl).append(requestUri).append(VIDM_TOU_ACCEPT_DEST).toString(), rel);
   }

   @JsonIgnore
   public String getBaseUrl() {
      return baseUrl;
   }

   public void setBaseUrl(String baseUrl) {
      this.baseUrl = baseUrl;
   }

   private static String getPathWithoutQueryParameters(final String url) {
      if (url.indexOf('?') > 0) {
         return url.substring(0, url.indexOf('?'));
      }
      return url;
   }

   /**
    * Set only through setBaseUrl and null until then.
    */
   private String baseUrl;

}
