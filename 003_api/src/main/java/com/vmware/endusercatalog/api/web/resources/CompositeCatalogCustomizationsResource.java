/*
 * Wraps a CompositeCatalogCustomizations value with a self link to the request that produced it.
 * With no setter, the value can be set only through the two-argument constructor.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.CompositeCatalogCustomizations;

public class CompositeCatalogCustomizationsResource extends BaseWebResource {

   /**
    * Vendor-specific JSON media type string, a composite variant of the one in
    * CatalogCustomizationsResource.
    */
   public static final String COMPOSITE_CATALOG_CUSTOMIZATIONS_MEDIA_TYPE =
         "application/vnd.vmware.catalog.customizations.catalog.composite+json";

   private CompositeCatalogCustomizations compositeCatalogCustomizations;

   /**
    * Leaves the value null and adds no links.
    */
   public CompositeCatalogCustomizationsResource() {
   }

   public CompositeCatalogCustomizationsResource(final CompositeCatalogCustomizations compositeCatalogCustomizations,
                                        final ApiRequest apiRequest) {
      this.compositeCatalogCustomizations = compositeCatalogCustomizations;
      add(createRelativeLink(apiRequest, "self"));
   }

   public CompositeCatalogCustomizations getCompositeCatalogCustomizations() {
      return compositeCatalogCustomizations;
   }

}
