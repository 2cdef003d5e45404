/*
 * Turns domain entitlements into HATEOAS web resources and attaches the action links each one
 * offers. Each list builder runs every entitlement through an injected assembler and then through
 * addLinksToEntitlementResource. That method sets the request base URL on the resource, adds the
 * links every entitlement shares, and looks up a subtype-specific adder in
 * ENTITLEMENT_ACTIONS_LINKS_MAP. A favorites link for native apps is then added under a per-tenant
 * feature toggle. getCombinedResourceList packs the finished lists into one nested list for
 * embedding. The link helpers are static and read the base URL back off the resource, so it must
 * be set before they run.
 */
package com.vmware.endusercatalog.api.web;

import static com.google.common.base.Preconditions.checkArgument;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeAppDetailsLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeAppLaunchUrlLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeAppLaunchUrlV2Link;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeAppLaunchedLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeAppsInThinappPackageLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeFavoriteLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeInstallLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeResetDesktopLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeSetAppPasswordLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeThinappDeviceRequestsLink;
import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createRelativeVisibilityLink;

import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.web.resources.BaseWebResource;
import com.vmware.endusercatalog.api.web.resources.BookmarkedEntitlementResource;
import com.vmware.endusercatalog.api.web.resources.CatalogCategoryResource;
import com.vmware.endusercatalog.api.web.resources.CatalogCategoryWrapper;
import com.vmware.endusercatalog.api.web.resources.EntitlementResource;
import com.vmware.endusercatalog.api.web.resources.GenericEntitlementResource;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.ResourceAssembler;

/**
 * Shared by the entitlement controllers, which receive the injected services and assemblers below
 * and reuse its list builders.
 */
public class EntitlementsBaseController extends BaseController {

  /**
   * Link relation names used by the adders below; APP_LAUNCH_URLS_V2 is added for the View, DaaS
   * and Xen subtypes alike.
   */
  protected static final String APP_DETAILS_URL_KEY = "appDetails";
  protected static final String LABEL_KEY = "label";
  protected static final String APP_LAUNCH_URLS = "appLaunchUrls";
  protected static final String APP_LAUNCH_URLS_V2 = "appLaunchUrlsV2";

  @Autowired
  protected EntitlementService entitlementService;

  @Autowired
  protected InAppNotificationService inAppNotificationService;

  /**
   * The qualifiers choose among several assemblers of the same generic type. This one builds plain
   * entitlement resources, and the next builds bookmarked ones from the same UserEntitlement
   * input.
   */
  @Autowired
  @Qualifier("entitlements")
  protected ResourceAssembler<UserEntitlement, GenericEntitlementResource> genericEntitlementResourceAssembler;

  @Autowired
  @Qualifier("bookmarks")
  protected ResourceAssembler<UserEntitlement, BookmarkedEntitlementResource> bookmarkedEntitlementResourceAssembler;

  /**
   * Takes a CatalogCategoryWrapper that already holds fully linked entitlement resources for one
   * category.
   */
  @Autowired
  @Qualifier("categories")
  protected ResourceAssembler<CatalogCategoryWrapper, CatalogCategoryResource> categoriesResourceAssembler;


  /**
   * Decorates one resource in place. checkArgument throws IllegalArgumentException if the
   * entitlement or the resource is null. Common links go first, then the subtype adder if one is
   * registered. A subtype outside the eight in the static block keeps only the common links.
   */
  public static void addLinksToEntitlementResource(UserEntitlement entitlement,
      EntitlementResource entitlementResource,
      ApiRequest apiRequest) {
    checkArgument(entitlement != null, "entitlement cannot be null");
    checkArgument(entitlementResource != null, "entitlementResource cannot be null");

    String baseUrl = apiRequest.getBaseUrl();
    // This must come before addCommonLinks, because every helper builds its links from
    // resource.getBaseUrl() rather than from apiRequest.
    entitlementResource.setBaseUrl(baseUrl);
    addCommonLinks(entitlementResource, entitlement);

    // A null subtype also finds no entry, because HashMap.get accepts a null key and returns null
    // here.
    BiConsumer<EntitlementResource, UserEntitlement> entitlementAction = ENTITLEMENT_ACTIONS_LINKS_MAP
        .get(entitlement.getSubType());
    if (Objects.nonNull(entitlementAction)) {
      entitlementAction.accept(entitlementResource, entitlement);

    }

  }

  /**
   * Maps each entitlement one-to-one and keeps the input order, so an empty input gives an empty
   * list. The tenant id is used only for the favorites toggle check.
   */
  protected List<GenericEntitlementResource> getGenericEntitlementResourceList(List<UserEntitlement> entitlements,
      ApiRequest apiRequest,
      String tenantId) {
    checkArgument(entitlements != null, "entitlements cannot be null");
    return entitlements.stream()
        .map(entitlement -> {
          GenericEntitlementResource genericEntitlementResource = genericEntitlementResourceAssembler
              .toResource(entitlement);

          addLinksToEntitlementResource(entitlement, genericEntitlementResource, apiRequest);
          // Runs after the common links, so its contains check sees any favorites link already on
          // the resource. The appId is read from the built resource rather than from the
          // entitlement.
          addFavoriteLinkForNativeApp(tenantId, entitlement.getType(), entitlement.getSubType(), genericEntitlementResource,
              genericEntitlementResource.getAppId());
          return genericEntitlementResource;
        })
        .collect(Collectors.toList());
  }

  /**
   * Same flow as the generic list builder, but it uses the bookmarks assembler, so every element
   * is a BookmarkedEntitlementResource.
   */
  protected List<BookmarkedEntitlementResource> getBookmarkedEntitlementResourceList(List<UserEntitlement> entitlements,
      ApiRequest apiRequest,
      String tenantId) {
    checkArgument(entitlements != null, "entitlements cannot be null");
    return entitlements.stream()
        .map(entitlement -> {
          BookmarkedEntitlementResource bookmarkedEntitlementResource = bookmarkedEntitlementResourceAssembler
              .toResource(entitlement);

          addLinksToEntitlementResource(entitlement, bookmarkedEntitlementResource, apiRequest);
          addFavoriteLinkForNativeApp(tenantId, entitlement.getType(), entitlement.getSubType(), bookmarkedEntitlementResource,
              bookmarkedEntitlementResource.getAppId());
          return bookmarkedEntitlementResource;
        })
        .collect(Collectors.toList());
  }

  /**
   * Returns one list whose elements are the non-empty input lists, in the fixed order
   * entitlements, categories, bookmarks. For example, entitlements [e1,e2], no categories and
   * bookmarks [b1] give [[e1,e2],[b1]]; three empty inputs give []. Because empty lists are
   * dropped, a list's position does not tell which kind it is.
   */
  protected List<?> getCombinedResourceList(List<GenericEntitlementResource> userEntitlements,
      List<CatalogCategoryResource> catalogCategories,
      List<BookmarkedEntitlementResource> bookmarkedUserEntitlements) {
    checkArgument(userEntitlements != null, "userEntitlements cannot be null");
    checkArgument(catalogCategories != null, "catalogCategories cannot be null");
    checkArgument(bookmarkedUserEntitlements != null, "bookmarkedUserEntitlements cannot be null");


    List<List<?>> resources = new ArrayList<>();

    if (!userEntitlements.isEmpty()) {
      resources.add(userEntitlements);
    }

    if (!catalogCategories.isEmpty()) {
      resources.add(catalogCategories);
    }

    if (!bookmarkedUserEntitlements.isEmpty()) {
      resources.add(bookmarkedUserEntitlements);
    }

    // Arrays.asList over the copied array gives a fixed-size list, so the result cannot be grown
    // or shrunk.
    return Arrays.asList(resources.toArray());
  }

  /**
   * Adds the favorites link only when the app is native, is neither ThinApp nor App-V, is not
   * already linked, and the tenant has FAVORITE_NATIVE_APPS on. A native ThinApp gets its
   * favorites link from addCommonLinks instead, and a native App-V app gets one from neither
   * method.
   */
  protected void addFavoriteLinkForNativeApp(String tenantId, AppType appType, AppSubType appSubType,
      BaseWebResource resource, String appId) {
    String baseUrl = resource.getBaseUrl();

    // contains relies on Link equality, so an identical link added earlier, for example by
    // addCommonLinks, is not added twice.
    Link favoritesUrl = createRelativeFavoriteLink(baseUrl, appId, "favorites");
    if (appType == AppType.NATIVE && appSubType != AppSubType.THINAPP && appSubType != AppSubType.APPV) {
      // The toggle is checked last, so the toggle service is only asked when the link is still
      // missing.
      if (!resource.getLinks().contains(favoritesUrl) &&
          togglesService.isFeatureEnabled(tenantId, FeatureType.FAVORITE_NATIVE_APPS)) {
        resource.add(favoritesUrl);
      }
    }
  }


  /**
   * Every entitlement gets the install and details links. A visibility link is added only for
   * hidden apps, and favorites only for ThinApp or non-native apps. markAppLaunched is added only
   * for an activated app whose display status passes isAppNew.
   */
  private static void addCommonLinks(EntitlementResource resource, UserEntitlement entitlement) {
    String baseUrl = resource.getBaseUrl();
    String appId = entitlement.getAppId();


    resource.add(createRelativeInstallLink(baseUrl, appId, "install"));
    resource.add(createRelativeAppDetailsLink(baseUrl, appId, APP_DETAILS_URL_KEY));
    if (!entitlement.isVisible()) {
      resource.add(createRelativeVisibilityLink(baseUrl, appId, true, "appVisibility"));
    }
    if (AppSubType.THINAPP == entitlement.getSubType() || AppType.NATIVE != entitlement.getType()) {
      resource.add(createRelativeFavoriteLink(baseUrl, appId, "favorites"));
    }

    if (InstallStatus.ACTIVATED == entitlement.getInstallStatus()
        && AppDisplayStatus.isAppNew(entitlement.getDisplayStatus())) {
      resource.add(createRelativeAppLaunchedLink(baseUrl, appId, "markAppLaunched"));
    }
  }

  /**
   * The set-app-password link needs both an activated install and per-app password use; otherwise
   * nothing is added.
   */
  private static void addLinksToWSFedApps(EntitlementResource resource, UserEntitlement entitlement) {
    if (InstallStatus.ACTIVATED == entitlement.getInstallStatus()) {
      if (entitlement.isUsePerAppPassword()) {
        resource.add(
            createRelativeSetAppPasswordLink(resource.getBaseUrl(), entitlement.getAppId(), "set-app-password"));
      }
    }
  }

  /**
   * View apps and pools always get both launch-URL links. The reset-desktop link is added only
   * when the entitlement allows a reset.
   */
  private static void addLinksToViewResources(EntitlementResource resource, UserEntitlement entitlement) {
    String baseUrl = resource.getBaseUrl();
    String appId = entitlement.getAppId();

    if (entitlement.isResetAllowed()) {
      resource.add(createRelativeResetDesktopLink(baseUrl, appId, "reset-desktop"));
    }
    resource.add(createRelativeAppLaunchUrlLink(baseUrl, appId, APP_LAUNCH_URLS));
    resource.add(createRelativeAppLaunchUrlV2Link(baseUrl, appId, APP_LAUNCH_URLS_V2));
  }

  /**
   * The DaaS adder, like the Xen adder below, adds only the V2 launch-URL link, without the reset
   * or first launch links that View gets.
   */
  private static void addLinksToDaaSResources(EntitlementResource resource, UserEntitlement entitlement) {
    resource
        .add(createRelativeAppLaunchUrlV2Link(resource.getBaseUrl(), entitlement.getAppId(), APP_LAUNCH_URLS_V2));
  }

  private static void addLinksToXenResources(EntitlementResource resource, UserEntitlement entitlement) {
    resource
        .add(createRelativeAppLaunchUrlV2Link(resource.getBaseUrl(), entitlement.getAppId(), APP_LAUNCH_URLS_V2));
  }

  /**
   * Each ThinApp link depends on its own flag, so a ThinApp may get neither, one or both.
   */
  private static void addLinksToThinApps(EntitlementResource resource, UserEntitlement entitlement) {
    String baseUrl = resource.getBaseUrl();
    String appId = entitlement.getAppId();
    if (entitlement.isPerDeviceActivationRequired()) {
      resource.add(
          createRelativeThinappDeviceRequestsLink(baseUrl, appId, "device-activation-requests"));
    }
    if (entitlement.isThinappPackageFromUserEntitlement()) {
      resource.add(createRelativeAppsInThinappPackageLink(baseUrl, appId, "appsInPackage"));
    }
  }


  /**
   * Maps a subtype to its extra-link adder: eight subtypes share five adders. It is filled once in
   * the static block below and afterwards only read, by addLinksToEntitlementResource.
   */
  private static final Map<AppSubType, BiConsumer<EntitlementResource, UserEntitlement>> ENTITLEMENT_ACTIONS_LINKS_MAP = new HashMap<>();

  static {
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.WSFED12, EntitlementsBaseController::addLinksToWSFedApps);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.VIEWAPP, EntitlementsBaseController::addLinksToViewResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.VIEWPOOL, EntitlementsBaseController::addLinksToViewResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.DESKTONEAPPLICATION, EntitlementsBaseController::addLinksToDaaSResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.DESKTONEDESKTOP, EntitlementsBaseController::addLinksToDaaSResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.XENAPP, EntitlementsBaseController::addLinksToXenResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP
        .put(AppSubType.XENAPPDELIVERYGROUP, EntitlementsBaseController::addLinksToXenResources);
    ENTITLEMENT_ACTIONS_LINKS_MAP.put(AppSubType.THINAPP, EntitlementsBaseController::addLinksToThinApps);

  }
}
