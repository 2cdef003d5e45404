/*
 * Wraps a CatalogCustomizations value together with a self link to the request that produced it.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.CatalogCustomizations;

public class CatalogCustomizationsResource extends BaseWebResource {

   /**
    * Vendor-specific JSON media type string for this resource.
    */
   public static final String CATALOG_CUSTOMIZATIONS_MEDIA_TYPE =
         "application/vnd.vmware.catalog.customizations.catalog+json";

   private CatalogCustomizations catalogCustomizations;

   /**
    * Leaves the customizations null and adds no links; setCatalogCustomizations supplies the value
    * afterward.
    */
   public CatalogCustomizationsResource() {
   }

   public CatalogCustomizationsResource(final CatalogCustomizations catalogCustomizations,
                                        final ApiRequest apiRequest) {
      this.catalogCustomizations = catalogCustomizations;
      // The link href is the request's base URL plus its request URI, with rel "self".
      add(createRelativeLink(apiRequest, "self"));
   }

   public CatalogCustomizations getCatalogCustomizations() {
      return catalogCustomizations;
   }

   public void setCatalogCustomizations(final CatalogCustomizations catalogCustomizations) {
      this.catalogCustomizations = catalogCustomizations;
   }

}
