package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.web.resources.AppVisibilityResource;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.MyAppResource;
import com.vmware.endusercatalog.api.web.resources.MyAppResourcesWrapper;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Launcher endpoints that list the user's installed, launchable, visible entitlements with per-app
 * HAL links, and change an app's visibility.
 */
@RestController
@RequestMapping("/services/api/launcher")
@Api(tags = "app")
public class MyAppsController extends BaseController {

  /**
   * Keys passed as the last argument to the BaseWebResource link builders for every app entry.
   */
  private static final String FAVORITES_URL_KEY = "favorites";
  private static final String APP_DETAILS_URL_KEY = "appDetails";
  private static final String RESET_DESKTOP_URL_KEY = "reset-desktop";
  private static final String SET_APP_PASSWORD_URL_KEY = "set-app-password";

  @Autowired
  private EntitlementService entitlementService;

  /**
   * The "launcher" qualifier selects this assembler by bean name, so injection stays unambiguous
   * if other assemblers of the same generic type exist.
   */
  @Autowired
  @Qualifier("launcher")
  private ResourceAssembler<UserEntitlement, MyAppResource> myAppsResourceAssembler;

  /**
   * The method returns the list of installed applications entitlements. There are following ways
   * to use this method:
   * 1. If search query is not given, then list of all the my apps entitlements are fetched.
   * 2. If search query is given in the input parameter, then my apps entitlements are searched on
   * the basis of search query.
   * 3. If none of the above two cases are applicable, list of my apps entitlements for a specific apps category.
   * 4. If "favoriteOnly" is set to true, then the call returns a list of entitlements for each of
   * the user favored apps.
   *
   * @param searchBy       the search query, may be null
   * @param category       the category for which the entitlements need to be filtered, may be null
   * @param favoriteOnly   flag: used to filter user favored apps
   * @param request        a {@link HttpServletRequest} HTTP request
   * @return a {@link ResponseEntity} the body of which is a {@link Resource} containing the application, as well as a set of links
   */
  @RequestMapping(produces = "application/hal+json", method = RequestMethod.GET)
  @ApiOperation(value = "getInstalledApplications", notes = "Launcher API - Search", response = ResponseEntity.class)
  public ResponseEntity<Resource<MyAppResourcesWrapper>> getInstalledApplications(
      @ApiParam @RequestParam(value = "q", required = false) String searchBy,
      @ApiParam @RequestParam(value = "category", required = false) String category,
      @ApiParam @RequestParam(value = "favoriteOnly", required = false, defaultValue = "false")
      boolean favoriteOnly,
      @ApiParam @RequestParam(value = "excludeThinApps", required = false)
          boolean excludeThinApps,
      @ApiParam @RequestParam(value = "mdmManagedAutoDeploy", required = false)
          boolean isMdmManagedAutoDeploy,
      @ApiParam @RequestParam(value = "noCache", required = false) boolean clearCache,
      HttpServletRequest request) {

    // initialize search filter builder with the supplied search query parameters
    final SearchFilter.Builder searchFilterBuilder = new SearchFilter.Builder()
        .withSearchBy(searchBy)
        .withCategory(category)
        .withInstalledApps()
        .withLaunchableApps()
        .withVisibleApps()
        .withMdmManagedAutoDeployed(isMdmManagedAutoDeploy);

    // if flag for user favorites is set, then add supplied filter
    if (favoriteOnly) {
      // Added on top of the search, category and installed/launchable/visible settings already in
      // the builder.
      searchFilterBuilder.withFavoriteApps();
    }

    // unless the request is to exclude thin apps, include them
    if (!excludeThinApps) {
      // A missing excludeThinApps binds to false for a primitive boolean, so thin apps are
      // included unless the client asks otherwise.
      searchFilterBuilder.withThinApps();
    }

    // fetch api request details
    final ApiRequest apiRequest = getApiRequest(request);

    // fetch tenant adapters for the logged in user
    final TenantAdapters tenantAdapters = getTenantContext(request);

    // clears cached entitlements if there is a need to
    if (clearCache) {
      // The cache is cleared before the fetch below, so the fetch cannot return the entries being
      // discarded; a missing noCache binds to false.
      entitlementService.removeCachedEntitlements(getUserContext(request));
    }

    // fetch the entitlements using supplied filter parameters
    final UserEntitlementsWrapper userEntitlementsWrapper = entitlementService
        .getEntitlements(getUserContext(request), tenantAdapters, searchFilterBuilder.build());

    // assemble fetched entitlements into REST resource and add links to it
    final List<MyAppResource> myAppResources = userEntitlementsWrapper.getEntitlements().stream()
        .map(myApp -> {
          // Each entitlement becomes the assembler's resource, then gets links built from the
          // request base URL and its app id.
          final MyAppResource myAppResource =
                myAppsResourceAssembler.toResource(myApp);
          // Add resources to each media item.
          final String appId = myApp.getAppId();

          myAppResource.add(BaseWebResource.createRelativeFavoriteLink(apiRequest.getBaseUrl(),
              appId, FAVORITES_URL_KEY));
          myAppResource.add(BaseWebResource
              .createRelativeAppDetailsLink(apiRequest.getBaseUrl(), appId, APP_DETAILS_URL_KEY));

          // Add "visible" link to each MyApp.
          myAppResource.add(BaseWebResource.createRelativeVisibilityLink(apiRequest.getBaseUrl(), appId, false,
              "appVisibility"));

          // Provide link to mark app as launched if the app is new.
          if (AppDisplayStatus.isAppNew(myApp.getDisplayStatus())) {
            // The launched link is offered only while the display status still counts as new.
            myAppResource.add(BaseWebResource
                .createRelativeAppLaunchedLink(apiRequest.getBaseUrl(), appId, "markAppLaunched"));
          }

          // If the app is of the type that supports reset on the client side, provide a link to
          // reset it.
          if (myApp.isResetAllowed()) {
            // Offered only for entitlements that report reset as allowed; the link targets the
            // reset-desktop key.
            myAppResource.add(
                BaseWebResource.createRelativeResetDesktopLink(apiRequest.getBaseUrl(), appId,
                    RESET_DESKTOP_URL_KEY));
          }

          // If the app requires entering password (e.g. SSO is not available)
          // provide a link to set per app password
          if (myApp.isUsePerAppPassword()) {
            myAppResource.add(
                BaseWebResource.createRelativeSetAppPasswordLink(apiRequest.getBaseUrl(), appId,
                    SET_APP_PASSWORD_URL_KEY));
          }

          // The v1 launch-URL link covers only VIEWPOOL and VIEWAPP, while the v2 block below also
          // covers the Xen and Desktone subtypes, so these two carry both links.
          if(AppSubType.VIEWPOOL == myApp.getSubType() ||
              AppSubType.VIEWAPP == myApp.getSubType()) {
            myAppResource.add(BaseWebResource.createRelativeAppLaunchUrlLink(apiRequest.getBaseUrl(),
                appId, "appLaunchUrls"));
          }

          //Creating link for v2 version of appLaunchUrls api.
          if(AppSubType.VIEWPOOL == myApp.getSubType()
              || AppSubType.VIEWAPP == myApp.getSubType()
              || AppSubType.XENAPP == myApp.getSubType()
              || AppSubType.XENAPPDELIVERYGROUP == myApp.getSubType()
              || AppSubType.DESKTONEDESKTOP == myApp.getSubType()
              || AppSubType.DESKTONEAPPLICATION == myApp.getSubType()) {
            myAppResource.add(BaseWebResource.createRelativeAppLaunchUrlV2Link(apiRequest.getBaseUrl(),
                appId, "appLaunchUrlsV2"));
          }

          return myAppResource;
        })
        .collect(Collectors.toList());

    // The ETag is the entitlement cache version reported by the service, not a hash of this
    // response body.
    return ResponseEntity.ok()
        .eTag(userEntitlementsWrapper.getEntitlementCacheVersion())
        .body(new Resource<>(
            new MyAppResourcesWrapper(
                new EmbeddedResources<>(myAppResources),
                userEntitlementsWrapper.areAllEntitlementsLoaded(),
                userEntitlementsWrapper.getLaunchPreferences(),
                userEntitlementsWrapper.getDeviceInfo(),
                userEntitlementsWrapper.isBookmarkOrderSet()),
            getLinks(apiRequest, searchBy, category, favoriteOnly, isMdmManagedAutoDeploy)));
  }

  /**
   * Change the app visibility on the user's workspace.
   * @param appId  the appKey as returned in the MyApp response in JSON format
   * @param visible the boolean value to indicate if the app visible/hidden for the user on his Workspace
   * @param appName the app name, may be null
   * @param request a {@link HttpServletRequest} HTTP request
   * @return a {@link AppVisibilityResource} response
   */
  @RequestMapping(value = "/{appId}", produces = "application/hal+json", method = RequestMethod.PUT)
  @ApiOperation(value = "changeVisibility", notes = "",
  response = AppVisibilityResource.class)
  public AppVisibilityResource changeVisibility(
      @ApiParam @PathVariable("appId") String appId,
      @ApiParam @RequestParam("visible") boolean visible,
      @ApiParam @RequestParam(value = "appName", required = false) String appName,
      HttpServletRequest request) {

    final UserContext userContext = getUserContext(request);
    final TenantAdapters tenantAdapters = getTenantContext(request);
    // appName is optional and goes into the key alongside appId.
    entitlementService.setAppVisibility(userContext, tenantAdapters,
        AppKey.createAppKey(appId, appName), visible);

    return new AppVisibilityResource(appId, !visible, getApiRequest(request));
  }

  /**
   * The q and category pairs are always emitted, empty when null, e.g. base +
   * "/services/api/launcher?q=&category=&favoriteOnly=false&mdmManagedAutoDeploy=false".
   */
  private Link getSelfLink(final ApiRequest apiRequest, final String searchBy, final String category,
      final boolean favoriteOnly,
      final boolean isMdmManagedAutoDeployed) {

    // This path is written out here and has to match the class-level request mapping.
    final StringBuilder selfUrl = new StringBuilder(apiRequest.getBaseUrl())
        .append("/services/api/launcher")
        .append('?')
        .append("q=");

    if (searchBy != null) {
      selfUrl.append(searchBy);
    }

    selfUrl.append("&category=");
    if (category != null) {
      selfUrl.append(category);
    }

    selfUrl.append("&favoriteOnly=")
        .append(favoriteOnly)
        .append("&mdmManagedAutoDeploy=")
        .append(isMdmManagedAutoDeployed);

    return new Link(selfUrl.toString());
  }

  /**
   * The self link always comes first; reorderBookmarks is added only for favorites-only requests.
   */
  private List<Link> getLinks(final ApiRequest apiRequest, final String searchBy, final String category,
      final boolean favoriteOnly, boolean isMdmManagedAutoDeployed) {

    final List<Link> links = new ArrayList<>();
    links.add(getSelfLink(apiRequest, searchBy, category, favoriteOnly, isMdmManagedAutoDeployed));

    // If only favorites are requested, indicate by "reorderBookmarks" action that they
    // can be reordered.
    if (favoriteOnly) {
      // This link points at the favorites endpoint, not back at the launcher.
      links.add(new Link(apiRequest.getBaseUrl() + "/services/api/favorites",
          "reorderBookmarks"));
    }

    return links;
  }
}
