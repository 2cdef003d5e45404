package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.domain.UserEntitlement;

import java.io.Serializable;

import org.springframework.hateoas.core.Relation;

/**
 * An EntitlementResource that represents the entitlement as a HATEOAS resource
 * with its own single and collection relation names.
 */

@Relation(
    value = "entitlement",
    collectionRelation = "entitlements"
)
public class GenericEntitlementResource extends EntitlementResource implements Serializable {

    /**
     * Changing this value makes earlier serialized instances fail Java deserialization.
     */
    private static final long serialVersionUID = -5980633797589325361L;

    /**
     * Adds only the relation names; all properties come from EntitlementResource.
     */
    public GenericEntitlementResource(final UserEntitlement entitlement) {
        super(entitlement);
    }
}
