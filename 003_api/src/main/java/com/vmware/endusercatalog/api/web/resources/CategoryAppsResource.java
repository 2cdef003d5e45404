/*
 * Presents one catalog category as its name, the app ids of its entitlements in stream order, and
 * a self link that searches entitlements by that category.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.EntitlementsCatalogCategory;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.utils.UrlUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.hateoas.Link;

public class CategoryAppsResource extends BaseWebResource {

   private static final String SEARCH_ENTITLEMENT_BY_CATEGORY_URL = "/services/api/entitlements?category=";

   private final String name;
   private final List<String> appIds;

   public CategoryAppsResource(final EntitlementsCatalogCategory entitlementsCatalogCategory,
                               final ApiRequest apiRequest) {
      this.name = entitlementsCatalogCategory.getCategoryName();
      // Each entitlement is reduced to its app id, and duplicate ids are kept.
      this.appIds = entitlementsCatalogCategory.getEntitlements().stream()
            .map(UserEntitlement::getAppId)
            .collect(Collectors.toList());

      add(createRelativeLink(apiRequest.getBaseUrl(),
            SEARCH_ENTITLEMENT_BY_CATEGORY_URL + UrlUtils.urlEncode(name),
            Link.REL_SELF));
   }

   public String getName() {
      return name;
   }

   public List<String> getAppIds() {
      return appIds;
   }
}
