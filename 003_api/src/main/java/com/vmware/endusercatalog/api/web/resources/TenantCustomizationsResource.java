/*
 * Flattens a TenantCustomizationsWrapper into the JSON and adds a self link from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.TenantCustomizationsWrapper;

public class TenantCustomizationsResource extends BaseWebResource {

    /**
     * Unwrapped, so the wrapper's fields sit at the top level next to the links.
     */
    @JsonUnwrapped
    private final TenantCustomizationsWrapper tenantCustomizationsWrapper;

    public TenantCustomizationsResource(TenantCustomizationsWrapper tenantCustomizationsWrapper, ApiRequest apiRequest) {
        this.tenantCustomizationsWrapper = tenantCustomizationsWrapper;
        add(createSelfLink(apiRequest));
    }

    public TenantCustomizationsWrapper getTenantCustomizations() {
        return this.tenantCustomizationsWrapper;
    }
}
