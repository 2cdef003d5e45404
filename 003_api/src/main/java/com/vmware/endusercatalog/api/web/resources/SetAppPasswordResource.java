/*
 * Carries no data; its JSON holds only a self link built from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

public class SetAppPasswordResource extends BaseWebResource {

    public SetAppPasswordResource(ApiRequest apiRequest) {
        add(createSelfLink(apiRequest));
    }
}
