/*
 * Base for controllers that turn a map of user entitlements into entitlement resources keyed the
 * same way. Each entitlement goes through an injected assembler, and then the shared link helper
 * attaches that entitlement's links for the current request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.api.web.BaseController;
import com.vmware.endusercatalog.api.web.EntitlementsBaseController;
import com.vmware.endusercatalog.domain.UserEntitlement;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.hateoas.ResourceAssembler;

/**
 * Common base controller for EndUserUI customization
 */
public class EndUserUICustomizationsBaseController extends BaseController {

    /**
     * Spring injects the assembler bean qualified as "entitlements", and subclasses reach it
     * through this protected field.
     */
    @Autowired
    @Qualifier("entitlements")
    protected ResourceAssembler<UserEntitlement, GenericEntitlementResource> genericEntitlementResourceAssembler;

    protected Map<String, GenericEntitlementResource> getGenericEntitlementResourceList(
        @Nonnull Map<String, UserEntitlement> entitlements,
        @Nonnull ApiRequest apiRequest) {
        // Keys are kept as they are, and an empty map yields an empty result. The links are added
        // after assembly because addLinksToEntitlementResource needs both the original entitlement
        // and the finished resource. Collectors.toMap throws NullPointerException if any mapped
        // value is null.
        return entitlements.entrySet()
            .stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                final GenericEntitlementResource genericEntitlementResource = genericEntitlementResourceAssembler
                    .toResource(entry.getValue());

                EntitlementsBaseController.addLinksToEntitlementResource(entry.getValue(), genericEntitlementResource, apiRequest);
                return genericEntitlementResource;
            }));
    }
}
