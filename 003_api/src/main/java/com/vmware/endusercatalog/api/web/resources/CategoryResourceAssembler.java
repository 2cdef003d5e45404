/*
 * Spring bean named categories that turns a CatalogCategoryWrapper into a CatalogCategoryResource.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.EntitlementsController;

import org.springframework.hateoas.mvc.ResourceAssemblerSupport;
import org.springframework.stereotype.Component;

@Component("categories")
public class CategoryResourceAssembler
      extends ResourceAssemblerSupport<CatalogCategoryWrapper, CatalogCategoryResource> {

   public CategoryResourceAssembler() {
      super(EntitlementsController.class, CatalogCategoryResource.class);
   }

   /**
    * Adds no links: the result only wraps the wrapper, and the controller class given to the
    * superclass builds nothing here.
    */
   @Override
   public CatalogCategoryResource toResource(final CatalogCategoryWrapper category) {
      return instantiateResource(category);
   }

   @Override
   protected CatalogCategoryResource instantiateResource(final CatalogCategoryWrapper category) {
      return new CatalogCategoryResource(category);
   }

}
