/*
 * Wraps a MobileFlowsConfig, flattened into the JSON, and adds a self link from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.mobileflows.domain.MobileFlowsConfig;

public class MobileFlowsConfigResource extends BaseWebResource {

    /**
     * Vendor JSON media type that identifies this representation.
     */
    public static final String MOBILE_FLOWS_CONFIG_MEDIA_TYPE = "application/vnd.vmware.hubservices.mobileflows.config+json";

    /**
     * Unwrapped, so the config fields appear at the top level next to the links.
     */
    @JsonUnwrapped
    private final MobileFlowsConfig mobileFlowsConfig;

    public MobileFlowsConfigResource(MobileFlowsConfig mobileFlowsConfig, ApiRequest apiRequest) {
        this.mobileFlowsConfig = mobileFlowsConfig;
        add(createSelfLink(apiRequest));
    }

    public MobileFlowsConfig getMobileFlowsConfig() {
        return this.mobileFlowsConfig;
    }
}
