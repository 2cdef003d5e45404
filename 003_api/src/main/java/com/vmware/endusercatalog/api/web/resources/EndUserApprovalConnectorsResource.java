/*
 * Exposes a list of end-user approval connectors as a web resource with a self link. It also
 * defines the media type constant that names this JSON representation.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.mobileflows.domain.EndUserApprovalConnector;

import java.util.List;

public class EndUserApprovalConnectorsResource extends BaseWebResource {

    public static final String END_USER_APPROVAL_CONNECTORS_MEDIA_TYPE = "application/vnd.vmware.hubservices.enduser.approval.connectors+json";

    /**
     * NON_EMPTY leaves the connectors property out of the JSON when the list is null or has no
     * elements.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<EndUserApprovalConnector> connectors;

    public EndUserApprovalConnectorsResource(List<EndUserApprovalConnector> connectors,
                                             ApiRequest apiRequest) {
        // The caller's list reference is stored directly, and the self link is added from the
        // request.
        this.connectors = connectors;
        add(createSelfLink(apiRequest));
    }

    public List<EndUserApprovalConnector> getConnectors() {
        return connectors;
    }
}
