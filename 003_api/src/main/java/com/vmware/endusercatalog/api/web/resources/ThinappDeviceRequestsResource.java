/*
 * Exposes a list of thinapp device requests as a web resource with a self link from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceRequest;

import java.util.List;

public class ThinappDeviceRequestsResource extends BaseWebResource {
    private final List<ThinappDeviceRequest> thinappDeviceRequests;

    public ThinappDeviceRequestsResource(List<ThinappDeviceRequest> thinappDeviceRequests, ApiRequest apiRequest) {
        this.thinappDeviceRequests = thinappDeviceRequests;
        addSelfLink(apiRequest);
    }

    @JsonInclude
    public List<ThinappDeviceRequest> getThinappDeviceRequests() {
        return thinappDeviceRequests;
    }
}
