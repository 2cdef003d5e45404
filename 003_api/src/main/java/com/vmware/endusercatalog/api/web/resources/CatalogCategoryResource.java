/*
 * Exposes a CatalogCategoryWrapper's category name and entitlement list as a resource with rels
 * category and categories; it reads both from the wrapper on each call and adds no links.
 */
package com.vmware.endusercatalog.api.web.resources;

import java.util.List;

import org.springframework.hateoas.core.Relation;

@Relation(value = "category", collectionRelation = "categories")
public class CatalogCategoryResource extends BaseWebResource {

   private final CatalogCategoryWrapper catalogCategory;

   public CatalogCategoryResource(final CatalogCategoryWrapper catalogCategory) {
      this.catalogCategory = catalogCategory;
   }

   public String getCategoryName() {
      return catalogCategory.getCategoryName();
   }

   public List<GenericEntitlementResource> getEntitlements() {
      return catalogCategory.getEntitlementResourceList();
   }

}
