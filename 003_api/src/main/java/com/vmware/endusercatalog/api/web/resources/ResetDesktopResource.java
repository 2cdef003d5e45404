/*
 * Carries no data; its JSON holds only a self link built from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

public class ResetDesktopResource extends BaseWebResource{

    public ResetDesktopResource(ApiRequest apiRequest) {
        add(createSelfLink(apiRequest));
    }
}
