/*
 * Entitlement resource whose rel names are bookmark for a single item and bookmarks for a
 * collection; it adds nothing to EntitlementResource.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.domain.UserEntitlement;

import org.springframework.hateoas.core.Relation;

@Relation(value = "bookmark", collectionRelation = "bookmarks")
public class BookmarkedEntitlementResource extends EntitlementResource {

   public BookmarkedEntitlementResource(final UserEntitlement entitlement) {
      super(entitlement);
   }

}
