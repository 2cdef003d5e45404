/*
 * Presents an AppCategory by its name, optionally with a self link that searches entitlements in
 * that category.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.utils.UrlUtils;

import org.springframework.hateoas.Link;

public class CategoryResource extends BaseWebResource {

   /**
    * Public, unlike the identical path string kept private in CategoryAppsResource.
    */
   public static final String SEARCH_ENTITLEMENT_BY_CATEGORY_URL = "/services/api/entitlements?category=";

   private final String name;

   public CategoryResource(final AppCategory appCategory, final ApiRequest apiRequest, boolean entitlementCategories) {
      this.name = appCategory.getCategoryName();

      // When entitlementCategories is false, the resource holds only the name and has no links at
      // all.
      if (entitlementCategories) {
         add(createRelativeLink(apiRequest.getBaseUrl(),
               SEARCH_ENTITLEMENT_BY_CATEGORY_URL + UrlUtils.urlEncode(name),
               Link.REL_SELF));
      }
   }

   public String getName() {
      return name;
   }
}
