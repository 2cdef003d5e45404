/*
 * Turns a UserEntitlement into a GenericEntitlementResource for Spring HATEOAS. After the resource
 * is built, a "launch" link and an "icon" link are added, each only when its URL is non-empty.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.EntitlementsController;
import com.vmware.endusercatalog.domain.UserEntitlement;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ResourceAssemblerSupport;
import org.springframework.stereotype.Component;

@Component("entitlements")
public class GenericEntitlementResourceAssembler extends
                                                 ResourceAssemblerSupport<UserEntitlement, GenericEntitlementResource> {

    public GenericEntitlementResourceAssembler() {
        // The controller class and resource type go to the Spring HATEOAS base class; toResource
        // below builds the resource directly and adds no self link.
        super(EntitlementsController.class, GenericEntitlementResource.class);
    }

    @Override
    public GenericEntitlementResource toResource(UserEntitlement entitlement) {
        GenericEntitlementResource resource = instantiateResource(entitlement);
        // The launch URL is read from the built resource, while the icon URL below comes from the
        // entitlement; isEmpty is called directly, so neither URL may be null.
        if (!resource.getLaunchUrl().isEmpty()) {
            resource.add(new Link(resource.getLaunchUrl(), "launch"));
        }
        if (!entitlement.getIconUrl().isEmpty()) {
            resource.add(new Link(entitlement.getIconUrl(), "icon"));
        }
        return resource;
    }

    @Override
    protected GenericEntitlementResource instantiateResource(UserEntitlement userEntitlement) {
        return new GenericEntitlementResource(userEntitlement);
    }
}
