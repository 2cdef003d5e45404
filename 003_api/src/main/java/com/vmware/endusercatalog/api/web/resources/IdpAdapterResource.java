/*
 * Exposes an AdapterType's name as the authProviderAdapter JSON property beside the inherited
 * links.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.AdapterType;

public class IdpAdapterResource extends BaseWebResource {
    private final AdapterType adapterAsIdp;

    public IdpAdapterResource(AdapterType adapterAsIdp) {
        this.adapterAsIdp = adapterAsIdp;
    }

    /**
     * NON_NULL drops the property when the name is null; the adapter itself must be non-null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getAuthProviderAdapter() {
        return adapterAsIdp.getName();
    }
}
