/*
 * Adds only a self link built from the request and declares no fields of its own.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

public class AppDisplayStatusResource extends BaseWebResource {

    public AppDisplayStatusResource(ApiRequest apiRequest) {
        add(createSelfLink(apiRequest));
    }
}
