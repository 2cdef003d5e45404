/*
 * Serves the app details endpoints under /services/api/apps: reading one app's details as a HAL
 * resource, listing the apps inside a ThinApp package, and reading or writing password-vault
 * credentials. getAppDetails loads the details through the inherited entitlement service and wraps
 * them in an AppDetailsResource that holds the base URL and app key id. It then adds links in
 * stages: links common to every app, an app-rating link gated by a feature toggle, an inherited
 * favorite-link step, and sub-type links chosen from a static map of handlers. The static link
 * helpers read the base URL and app id back from the resource, so those two setters must run
 * before any helper is called.
 */
package com.vmware.endusercatalog.api.web;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.WorkspaceService;
import com.vmware.endusercatalog.api.web.resources.AppDetailsResource;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.EntitlementResourcesWrapper;
import com.vmware.endusercatalog.api.web.resources.GenericEntitlementResource;
import com.vmware.endusercatalog.api.web.resources.SetAppPasswordResource;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.PasswordVaultAppCredentials;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services/api/apps")
@Api(tags = "app")
public class AppDetailsController extends EntitlementsBaseController {

  /**
   * Used both as the link relation and as the last path segment of the app-rating link built in
   * addAppRatingLinkIfAppRatingsToggleIsEnabled.
   */
  public static final String APP_RATING = "appRating";
  private static final String APP_ID = "appId";
  /**
   * Passed as the last argument of the EntitlementResourcesWrapper built in
   * getAppsInThinappPackage; it is always false.
   */
  private static final boolean LOAD_FROM_DB_FAILED = false;

  /**
   * Used for reading and writing password-vault credentials, both in getAppDetails and in the two
   * pvappCredentials endpoints.
   */
  @Autowired
  private WorkspaceService workspaceService;

  /**
   * GET for one app's details. The appId path value becomes an AppKey, and the links in the
   * response depend on the app's sub-type, install status, visibility and display status.
   */
  @RequestMapping(value = "/{appId}", produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getAppDetails", notes = "", response = AppDetailsResource.class)
  public AppDetailsResource getAppDetails(
      @ApiParam @PathVariable("appId") String appId,
      HttpServletRequest request) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);

    AppKey appKey = AppKey.createAppKey(appId);
    AppDetails appDetails = entitlementService.getAppDetails(userContext, tenantAdapters, appKey);

    ApiRequest apiRequest = getApiRequest(request);

    // The base URL and app key id must be set before any link helper runs, because addCommonLinks
    // and the sub-type handlers read them back from the resource instead of taking them as
    // parameters.
    AppDetailsResource resource = new AppDetailsResource(appDetails, apiRequest);
    String baseUrl = apiRequest.getBaseUrl();
    resource.setBaseUrl(baseUrl);
    resource.setAppKeyAppId(appKey.getAppId());

    addCommonLinks(resource, appDetails);

    // The tenant id is used only for the toggle check; the link itself is built from the request's
    // absolute path.
    addAppRatingLinkIfAppRatingsToggleIsEnabled(tenantAdapters.getTenantId(), apiRequest, resource);

    // Inherited step; it receives the resource's app key id, which was set above.
    addFavoriteLinkForNativeApp(
        tenantAdapters.getTenantId(),
        appDetails.getType(),
        appDetails.getSubType(),
        resource,
        resource.getAppKeyAppId());

    // A sub-type with no entry in the map yields null here and so gets no extra links. For
    // example, a VIEWPOOL app gets addLinksToViewResources, which adds both launch-URL links and
    // possibly a reset-desktop link.
    BiConsumer<AppDetailsResource, AppDetails> appAction =
        APP_ACTIONS_LINKS_MAP.get(appDetails.getSubType());
    if (Objects.nonNull(appAction)) {
      appAction.accept(resource, appDetails);
    }

    // Credentials are embedded only for an activated password-vault app. In that same case the
    // PASSWORDVAULT handler above has already added the pvappCredentials link, so the client gets
    // both the data and the link.
    if (InstallStatus.ACTIVATED == appDetails.getInstallStatus()) {
      if (AppSubType.PASSWORDVAULT == appDetails.getSubType()) {
        PasswordVaultAppCredentials pvAppCredentials =
            workspaceService.getPasswordVaultAppCredentials(userContext, tenantAdapters, appKey);
        resource.setPvAppCredentials(pvAppCredentials);
      }
    }
    return resource;
  }

  /**
   * Maps each sub-type to the handler that adds its extra links. The map is filled once in the
   * static block below and only read afterwards. Several sub-types share a handler: VIEWAPP and
   * VIEWPOOL, the two DESKTONE types, and the two XEN types.
   */
  private static final Map<
          AppSubType, BiConsumer<AppDetailsResource, AppDetails>>
      APP_ACTIONS_LINKS_MAP = new HashMap<>();

  static {
    APP_ACTIONS_LINKS_MAP.put(AppSubType.WSFED12, (AppDetailsController::addLinksToWSFedApps));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.VIEWAPP, (AppDetailsController::addLinksToViewResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.VIEWPOOL, (AppDetailsController::addLinksToViewResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.DESKTONEAPPLICATION, (AppDetailsController::addLinksToDaaSResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.DESKTONEDESKTOP, (AppDetailsController::addLinksToDaaSResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.XENAPP, (AppDetailsController::addLinksToXenResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.XENAPPDELIVERYGROUP, (AppDetailsController::addLinksToXenResources));
    APP_ACTIONS_LINKS_MAP.put(AppSubType.THINAPP, (AppDetailsController::addLinksToThinApps));
    APP_ACTIONS_LINKS_MAP.put(
        AppSubType.PASSWORDVAULT, (AppDetailsController::addLinksToPasswordVaultApps));
  }

  /**
   * Adds the links any app may get. The install link is always added, and appVisibility is added
   * only when the app is hidden, built with the flag true. Favorites goes to ThinApps and to every
   * non-native type, and markAppLaunched only when the app is activated and its entitlement's
   * display status counts as new.
   */
  private static void addCommonLinks(AppDetailsResource resource, AppDetails appDetails) {
    String baseUrl = resource.getBaseUrl();
    String appId = resource.getAppKeyAppId();

    resource.add(BaseWebResource.createRelativeInstallLink(baseUrl, appId, "install"));
    if (!appDetails.getVisible()) {
      resource.add(
          BaseWebResource.createRelativeVisibilityLink(baseUrl, appId, true, "appVisibility"));
    }

    // NATIVE apps get a favorites link from this method only when their sub-type is THINAPP;
    // NATIVE apps of any other sub-type get none here.
    if (AppSubType.THINAPP == appDetails.getSubType()
        || (AppType.NATIVE != appDetails.getType())) {
      resource.add(BaseWebResource.createRelativeFavoriteLink(baseUrl, appId, "favorites"));
    }
    if (InstallStatus.ACTIVATED == appDetails.getInstallStatus()
        && AppDisplayStatus.isAppNew(appDetails.getEntitlement().getDisplayStatus())) {
      resource.add(BaseWebResource.createRelativeAppLaunchedLink(baseUrl, appId, "markAppLaunched"));
    }
  }

  /**
   * Adds set-app-password only when the app is activated and its entitlement uses a per-app
   * password; both conditions must hold.
   */
  private static void addLinksToWSFedApps(AppDetailsResource resource, AppDetails appDetails) {
    if ((InstallStatus.ACTIVATED == appDetails.getInstallStatus())
        && appDetails.getEntitlement().isUsePerAppPassword()) {
      resource.add(
          BaseWebResource.createRelativeSetAppPasswordLink(
              resource.getBaseUrl(), resource.getAppKeyAppId(), "set-app-password"));
    }
  }

  /**
   * View apps and pools get both the v1 and the v2 launch-URL links, whereas DaaS and Xen
   * resources get only the v2 link.
   */
  private static void addLinksToViewResources(AppDetailsResource resource, AppDetails appDetails) {
    String baseUrl = resource.getBaseUrl();
    String appId = resource.getAppKeyAppId();
    resource.add(BaseWebResource.createRelativeAppLaunchUrlLink(baseUrl, appId, "appLaunchUrls"));
    resource.add(BaseWebResource.createRelativeAppLaunchUrlV2Link(baseUrl, appId, "appLaunchUrlsV2"));
    addResetDesktopLinks(resource, appDetails);
  }

  /**
   * Same as the View handler without the v1 launch-URL link; reset-desktop still depends on the
   * entitlement.
   */
  private static void addLinksToDaaSResources(AppDetailsResource resource, AppDetails appDetails) {
    resource.add(BaseWebResource.createRelativeAppLaunchUrlV2Link(resource.getBaseUrl(), resource.getAppKeyAppId(), "appLaunchUrlsV2"));
    addResetDesktopLinks(resource, appDetails);
  }

  private static void addLinksToXenResources(AppDetailsResource resource, AppDetails appDetails) {
    // The id in this link comes from the entitlement, not from the resource's app key id that most
    // other handlers use.
    resource.add(BaseWebResource.createRelativeAppLaunchUrlV2Link(resource.getBaseUrl(), appDetails.getEntitlement().getAppId(), "appLaunchUrlsV2"));
  }

  /**
   * The two ThinApp links are independent of each other, so a package may get neither, one or
   * both.
   */
  private static void addLinksToThinApps(AppDetailsResource resource, AppDetails appDetails) {
    String baseUrl = resource.getBaseUrl();
    String appId = resource.getAppKeyAppId();
    if (appDetails.isPerDeviceActivationRequired()) {
      resource.add(
          BaseWebResource.createRelativeThinappDeviceRequestsLink(
              baseUrl, appId, "device-activation-requests"));
    }
    if (appDetails.isThinappPackageFromAppDetails()) {
      resource.add(
          BaseWebResource.createRelativeAppsInThinappPackageLink(baseUrl, appId, "appsInPackage"));
    }
  }

  private static void addLinksToPasswordVaultApps(
      AppDetailsResource resource, AppDetails appDetails) {
    // As in the Xen handler, the link id comes from the entitlement rather than from the app key
    // id, and nothing is added until the app is activated.
    if (InstallStatus.ACTIVATED == appDetails.getInstallStatus()) {
      resource.add(
          BaseWebResource.createRelativeGetPVAppCredentialsLink(
              resource.getBaseUrl(), appDetails.getEntitlement().getAppId(), "pvappCredentials"));
    }
  }

  /**
   * Shared by the View and DaaS handlers; it adds reset-desktop only when the entitlement allows a
   * reset.
   */
  private static void addResetDesktopLinks(
      AppDetailsResource resource, AppDetails appDetails) {
    if (appDetails.getEntitlement().isResetAllowed()) {
      resource.add(
          BaseWebResource.createRelativeResetDesktopLink(
              resource.getBaseUrl(), resource.getAppKeyAppId(), "reset-desktop"));
    }
  }

  /**
   * Appends APP_RATING to the request's absolute path and adds a slash only when the path lacks
   * one, so a path ending in apps/42 or in apps/42/ both yield apps/42/appRating. Unlike the other
   * links, this one is built from the request path, not from the base URL.
   */
  private void addAppRatingLinkIfAppRatingsToggleIsEnabled(String tenantId,
      ApiRequest apiRequest,
      AppDetailsResource resource) {
    if (togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI)) {
      String absolutePath = apiRequest.getAbsolutePath();
      StringBuilder builder = new StringBuilder(apiRequest.getAbsolutePath());
      if (!absolutePath.endsWith("/")) {
        builder.append('/');
      }
      builder.append(AppDetailsController.APP_RATING);
      resource.add(new Link(builder.toString(), AppDetailsController.APP_RATING));
    }
  }

  /**
   * GET for the apps packaged in a ThinApp. A null appId fails the precondition with
   * IllegalArgumentException before any lookup.
   */
  @RequestMapping(value = "/{appId}/thinapps", produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getAppsInThinappPackage", notes = "", response = ResponseEntity.class)
  public ResponseEntity<Resource<EntitlementResourcesWrapper>> getAppsInThinappPackage(@ApiParam @PathVariable("appId") String appId, HttpServletRequest request) {
    Preconditions.checkArgument(appId != null, "appId cannot be null");
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    AppKey appKey = AppKey.createAppKey(appId);
    List<UserEntitlement> userEnts = entitlementService.getAppsInThinappPackage(userContext, tenantAdapters, appKey);
    ApiRequest apiRequest = getApiRequest(request);
    List<GenericEntitlementResource> entitlementResources = getGenericEntitlementResourceList(userEnts, apiRequest, getTenantContext(request).getTenantId());
    // Only the entitlement resources are combined; the other two lists passed are empty.
    List<?> combinedResourceList = getCombinedResourceList(entitlementResources, Collections.emptyList(), Collections.emptyList());
    EmbeddedResources<?> embeddedResources = new EmbeddedResources<>(combinedResourceList);
    // The wrapper's flags are fixed constants here and do not depend on the request.
    EntitlementResourcesWrapper wrapper = new EntitlementResourcesWrapper(embeddedResources, true, false, Boolean.TRUE, false, null, null, LOAD_FROM_DB_FAILED);
    return ResponseEntity.ok().body(new Resource<>(wrapper));
  }

  /**
   * GET for the password-vault credentials of one app; the service's credentials object is
   * returned as-is.
   */
  @RequestMapping(value = "/pvappCredentials/{appId}", produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getPVAppCredentials", notes = "", response = PasswordVaultAppCredentials.class)
  public PasswordVaultAppCredentials getPVAppCredentials(@ApiParam @PathVariable("appId") String appId, HttpServletRequest request) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    AppKey appKey = AppKey.createAppKey(appId);
    return workspaceService.getPasswordVaultAppCredentials(userContext, tenantAdapters, appKey);
  }

  /**
   * PUT that stores the credentials for one app. The response is a SetAppPasswordResource built
   * from the request, not the stored credentials.
   */
  @RequestMapping(value = "/pvappCredentials/{appId}", produces = "application/hal+json", method = RequestMethod.PUT)
  @ApiOperation(value = "setPVAppCredentials", notes = "", response = SetAppPasswordResource.class)
  public SetAppPasswordResource setPVAppCredentials(@ApiParam @PathVariable("appId") String appId, PasswordVaultAppCredentials pvappCreds, HttpServletRequest request) {
    UserContext userContext = getUserContext(request);
    TenantAdapters tenantAdapters = getTenantContext(request);
    workspaceService.setPasswordVaultAppCredentials(
        userContext, tenantAdapters, AppKey.createAppKey(appId), pvappCreds);
    return new SetAppPasswordResource(getApiRequest(request));
  }
}
