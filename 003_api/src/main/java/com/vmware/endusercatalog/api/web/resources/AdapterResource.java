/*
 * Exposes chosen fields of one AdapterDetails as JSON properties. Each getter reads through to the
 * wrapped object when called, and NON_NULL leaves out any field the adapter does not have.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.domain.AdapterDetails;

import java.util.List;

public class AdapterResource extends BaseWebResource {

    /**
     * Held by reference, so later changes to this object show up in the serialized output.
     */
    private final AdapterDetails adapterDetails;

    public AdapterResource(final AdapterDetails adapter) {
        this.adapterDetails = adapter;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getProductName() {
        return adapterDetails.getProductName();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getApiServerUrl() {
        return adapterDetails.getApiServerUrl();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getApiVersion() {
        return adapterDetails.getApiVersion();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getProductVersion() {
        return adapterDetails.getProductVersion();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getUserDomain() {
        return adapterDetails.getUserDomain();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<String> getOrganizationGroups() {
        // Returned as given; a null list drops the property, but an empty list is still written.
        return adapterDetails.getOrganizationGroups();
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getDeviceServicesUrl() {
        return adapterDetails.getDeviceServicesUrl();
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getOrganizationGroupId() {
        return adapterDetails.getOrganizationGroupId();
    }
}
