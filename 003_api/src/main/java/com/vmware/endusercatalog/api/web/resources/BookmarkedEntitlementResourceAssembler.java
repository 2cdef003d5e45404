/*
 * Spring bean named bookmarks that turns a UserEntitlement into a BookmarkedEntitlementResource.
 * toResource builds the resource through instantiateResource, then adds a launch link and an icon
 * link only when their URLs are non-empty.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.EntitlementsController;
import com.vmware.endusercatalog.domain.UserEntitlement;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ResourceAssemblerSupport;
import org.springframework.stereotype.Component;

@Component("bookmarks")
public class BookmarkedEntitlementResourceAssembler extends
      ResourceAssemblerSupport<UserEntitlement, BookmarkedEntitlementResource> {

   public BookmarkedEntitlementResourceAssembler() {
      super(EntitlementsController.class, BookmarkedEntitlementResource.class);
   }

   @Override
   public BookmarkedEntitlementResource toResource(final UserEntitlement entitlement) {
      final BookmarkedEntitlementResource resource = instantiateResource(entitlement);
      // The launch URL is read from the resource and the icon URL from the entitlement; both must
      // be non-null, since isEmpty on null throws.
      if (!resource.getLaunchUrl().isEmpty()) {
         resource.add(new Link(resource.getLaunchUrl(), "launch"));
      }
      if (!entitlement.getIconUrl().isEmpty()) {
         resource.add(new Link(entitlement.getIconUrl(), "icon"));
      }
      return resource;
   }

   /**
    * Overridden so the resource is built from the entitlement through its one-argument
    * constructor.
    */
   @Override
   protected BookmarkedEntitlementResource instantiateResource(final UserEntitlement userEntitlement) {
      return new BookmarkedEntitlementResource(userEntitlement);
   }

}
