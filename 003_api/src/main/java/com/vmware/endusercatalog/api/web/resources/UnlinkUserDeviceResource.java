/*
 * Response for unlinking a user device that carries only a self link built from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

public class UnlinkUserDeviceResource extends BaseWebResource {

    public UnlinkUserDeviceResource(ApiRequest apiRequest) {
        add(createSelfLink(apiRequest));
    }
}
