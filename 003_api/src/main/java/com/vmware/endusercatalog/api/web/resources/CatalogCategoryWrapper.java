/*
 * Serializable holder pairing a category name with its list of GenericEntitlementResource, read
 * through by CatalogCategoryResource.
 */
package com.vmware.endusercatalog.api.web.resources;

import java.io.Serializable;
import java.util.List;

public class CatalogCategoryWrapper implements Serializable {

   private static final long serialVersionUID = -7090047548039976526L;

   private final String categoryName;

   private final List<GenericEntitlementResource> entitlementResourceList;

   public CatalogCategoryWrapper(final String categoryName,
                                 final List<GenericEntitlementResource> entitlementResourceList) {
      this.categoryName = categoryName;
      // The list is stored as passed and not copied, so later changes the caller makes to it show
      // through getEntitlementResourceList.
      this.entitlementResourceList = entitlementResourceList;
   }

   public String getCategoryName() {
      return this.categoryName;
   }

   public List<GenericEntitlementResource> getEntitlementResourceList() {
      return this.entitlementResourceList;
   }
}
