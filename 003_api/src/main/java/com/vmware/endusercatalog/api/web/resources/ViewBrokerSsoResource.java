/*
 * Exposes a list of ViewBrokerSso entries as a web resource with a self link from the request.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.ViewBrokerSso;

import java.util.List;

public class ViewBrokerSsoResource extends BaseWebResource {
    private final List<ViewBrokerSso> viewBrokerSsos;

    public ViewBrokerSsoResource(final List<ViewBrokerSso> viewBrokerSsos, final ApiRequest apiRequest) {
        this.viewBrokerSsos = viewBrokerSsos;
        addSelfLink(apiRequest);
    }

    @JsonInclude
    public List<ViewBrokerSso> getViewBrokerSsos() {
        return viewBrokerSsos;
    }
}
