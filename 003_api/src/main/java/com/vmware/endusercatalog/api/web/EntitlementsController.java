/*
 * Serves the GET entitlements endpoint. It turns request parameters into a SearchFilter, fetches
 * the user's entitlements through EntitlementService, and returns them as a HAL resource. The flat
 * entitlement list, each catalog category and the favorites are converted with the base-class list
 * builders, then nested by getCombinedResourceList into one embedded list. When a notification id
 * is given, the flat list is narrowed to the app ids that notification names. The response uses
 * the entitlement cache version as its ETag and passes the wrapper's load and error flags through
 * unchanged.
 */
package com.vmware.endusercatalog.api.web;

import static com.vmware.endusercatalog.api.web.resources.BaseWebResource.createSelfLink;
import static org.springframework.hateoas.MediaTypes.HAL_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;

import com.vmware.endusercatalog.api.web.resources.BookmarkedEntitlementResource;
import com.vmware.endusercatalog.api.web.resources.CatalogCategoryResource;
import com.vmware.endusercatalog.api.web.resources.CatalogCategoryWrapper;
import com.vmware.endusercatalog.api.web.resources.EntitlementResourcesWrapper;
import com.vmware.endusercatalog.api.web.resources.GenericEntitlementResource;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.WS1Notification;
import com.vmware.endusercatalog.domain.WS1NotificationCardBodyField;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.hateoas.Resource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped at /services/api/entitlements; its one GET handler builds on the link and list helpers
 * inherited from EntitlementsBaseController.
 */
@RestController
@RequestMapping("/services/api/entitlements")
@Api(tags = {""})
public class EntitlementsController extends EntitlementsBaseController {

  // The boolean parameters are primitives, so an absent one reads as false; for example, omitting
  // excludeThinApps means ThinApp packages are included. String parameters arrive as null when
  // absent and are passed to the builder unchanged.
  @RequestMapping(produces = HAL_JSON_VALUE, method = GET)
  @ApiOperation(value = "getEntitlements", notes = "Get entitlements by search/category/notification/...", response = ResponseEntity.class)
  public ResponseEntity<Resource<EntitlementResourcesWrapper>> getEntitlements(
      @ApiParam @RequestParam(value = "q", required = false) String searchBy,
      @ApiParam @RequestParam(value = "category", required = false) String category,
      @ApiParam @RequestParam(value = "noCache", required = false) boolean clearCache,
      @ApiParam @RequestParam(value = "mdmManagedAutoDeploy", required = false) boolean mdmManagedAutoDeployed,
      @ApiParam @RequestParam(value = "notificationId", required = false) String notificationId,
      @ApiParam @RequestParam(value = "excludeThinApps", required = false) boolean excludeThinApps,
      @ApiParam @RequestParam(value = "appType", required = false) String appType,
      @ApiParam @RequestParam(value = "label", required = false) String label,
      @ApiParam @RequestParam(value = "displayMode", required = false) String displayMode,
      HttpServletRequest request) {

    SearchFilter.Builder searchFilterBuilder = new SearchFilter.Builder()
        .withSearchBy(searchBy)
        .withCategory(category)
        .withMdmManagedAutoDeployed(mdmManagedAutoDeployed)
        .withAppType(appType)
        .withSearchByDescription(true)
        .withLabel(label);

    // The flag is inverted: ThinApp packages are added to the search unless the caller asks to
    // exclude them.
    if (!excludeThinApps) {
      searchFilterBuilder = searchFilterBuilder.withThinAppPackages();
    }

    if (shouldExcludeVirtualApps(request, displayMode)) {
      searchFilterBuilder.withExcludeVirtualApps();
    }

    if (isHubApp(request)) {
      searchFilterBuilder.withHideHubApp();
    }

    SearchFilter searchFilter = searchFilterBuilder.build();

    TenantAdapters tenantAdapters = getTenantContext(request);
    UserContext userContext = getUserContext(request);

    // This has to run before getEntitlements so that the removal happens ahead of this request's
    // fetch.
    if (clearCache) {
      entitlementService.removeCachedEntitlements(userContext);
    }

    UserEntitlementsWrapper userEntitlementsWrapper = entitlementService
        .getEntitlements(userContext, tenantAdapters, searchFilter);
    ApiRequest apiRequest = getApiRequest(request);

    List<GenericEntitlementResource> entitlementResources = getGenericEntitlementResourceList(
        userEntitlementsWrapper
            .getEntitlements(), apiRequest, tenantAdapters.getTenantId());

    // Only the top-level list is narrowed; category and bookmark lists stay whole. For example,
    // resources for apps a, b and c with a notification naming a and c leave a and c. A null
    // notification gives an empty appIds list, which removes every top-level entitlement.
    if (StringUtils.hasText(notificationId)) {
      WS1Notification notification = inAppNotificationService
          .getWS1Notification(getUserContext(request), tenantAdapters, notificationId);

      List<String> appIds = getAppIdsFromNewEntitlementsBodyField(notification);
      entitlementResources = entitlementResources.stream()
          .filter(p -> appIds.contains(p.getAppId()))
          .collect(Collectors.toList());

    }

    // Each category's entitlements get the same link decoration as the flat list before being
    // wrapped for the categories assembler.
    List<CatalogCategoryResource> categoryResources = userEntitlementsWrapper.getCatalogCategories().stream()
        .map(catalogCategory -> {
          List<GenericEntitlementResource> categoryEntitlementResources = getGenericEntitlementResourceList(
              catalogCategory.getEntitlements(), apiRequest, tenantAdapters.getTenantId());
          return categoriesResourceAssembler
              .toResource(
                  new CatalogCategoryWrapper(catalogCategory.getCategoryName(), categoryEntitlementResources));

        })
        .collect(Collectors.toList());

    List<BookmarkedEntitlementResource> bookmarkedEntitlementResources = getBookmarkedEntitlementResourceList(
        userEntitlementsWrapper.getFavoritedEntitlements(), apiRequest, tenantAdapters.getTenantId());

    // The self link is built from the same ApiRequest that supplied the base URL for every
    // entitlement link.
    return ResponseEntity.ok().eTag(userEntitlementsWrapper.getEntitlementCacheVersion())
        .body(new Resource<>(
            new EntitlementResourcesWrapper(
                new EmbeddedResources<>(getCombinedResourceList(entitlementResources,
                    categoryResources, bookmarkedEntitlementResources)),
                userEntitlementsWrapper.areAllEntitlementsLoaded(),
                userEntitlementsWrapper.isBookmarkOrderSet(),
                userEntitlementsWrapper.areAllProfilesLoaded(),
                userEntitlementsWrapper.isUserIdMismatch(),
                userEntitlementsWrapper.getAuthErrorType(),
                userEntitlementsWrapper.getDeviceInfo(),
                userEntitlementsWrapper.isLoadFromDbFailed()), createSelfLink(apiRequest)));
  }

  // Reads the appId key from each map in the new-entitlements field's content. It returns an empty
  // list for a null notification or when no such field exists. For example, content [{appId: a},
  // {name: x}] gives [a], because the missing key yields null and is filtered out. A content item
  // that is not a Map makes the cast throw ClassCastException.
  private List<String> getAppIdsFromNewEntitlementsBodyField(WS1Notification notification) {
    if (notification == null) {
      return Collections.emptyList();
    }
    return getNewEntitlementBodyField(notification)
        .map(bodyField ->
            bodyField.getContent().stream()
                .map(appIdObj -> {
                  Map<?, ?> appIdObjMap = Map.class.cast(appIdObj);
                  return (String) appIdObjMap.get("appId");
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        )
        .orElseGet(Collections::emptyList);
  }

  // Body field type that marks the list of newly entitled apps in a notification card.
  private static final String APP_ENTITLEMENTS_BODY_FIELD_TYPE = "WS1_NEW_ENTITLEMENTS";

  // Only the first matching field is used; later fields of the same type are ignored. Calling
  // equals on the constant keeps a null field type from throwing.
  private Optional<WS1NotificationCardBodyField> getNewEntitlementBodyField(WS1Notification ws1notification) {
    List<WS1NotificationCardBodyField> bodyFields = ws1notification.getNotificationCard()
        .getBody()
        .getFields();
    return bodyFields.stream()
        .filter(bodyField -> APP_ENTITLEMENTS_BODY_FIELD_TYPE.equals(bodyField.getType()))
        .findFirst();
  }

}
