/*
 * Turns a UserEntitlement into a MyAppResource. It attaches "launch" and "icon" links read from
 * the entitlement, each only when its URL is non-empty, and is registered as the Spring bean named
 * "launcher".
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.MyAppsController;
import com.vmware.endusercatalog.domain.UserEntitlement;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.mvc.ResourceAssemblerSupport;
import org.springframework.stereotype.Component;

/**
 * Resource Assembler for {@link UserEntitlement}
 */
@Component("launcher")
public class MyAppResourceAssembler extends ResourceAssemblerSupport<UserEntitlement, MyAppResource> {

    public MyAppResourceAssembler() {
        super(MyAppsController.class, MyAppResource.class);
    }

    @Override
    public MyAppResource toResource(UserEntitlement myApp) {
        MyAppResource resource = instantiateResource(myApp);

        // Both URLs are read from the entitlement and checked with isEmpty, so they must be
        // non-null; an empty string adds no link.
        if (!myApp.getLaunchUrl().isEmpty()) {
            resource.add(new Link(myApp.getLaunchUrl(), "launch"));
        }
        if (!myApp.getIconUrl().isEmpty()) {
            resource.add(new Link(myApp.getIconUrl(), "icon"));
        }
        return resource;
    }

    @Override
    protected MyAppResource instantiateResource(UserEntitlement userEntitlement) {
        return new MyAppResource(userEntitlement);
    }

}
