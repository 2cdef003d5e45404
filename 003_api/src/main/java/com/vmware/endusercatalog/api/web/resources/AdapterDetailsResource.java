/*
 * Builds a response with optional mdm, workspace and idp sections, taken from a map of adapter
 * details keyed by type and an optional adapter type, plus a self link. Each getter returns null
 * for a missing entry, and NON_NULL then leaves that section out of the JSON.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;

import java.util.Map;
import java.util.Objects;

public class AdapterDetailsResource extends BaseWebResource {

    /**
     * May lack either key; a key mapped to null is treated the same as a missing key.
     */
    Map<AdapterType, AdapterDetails> adapters;
    /**
     * Stays null when the two-argument constructor is used, which leaves out the idp section.
     */
    private AdapterType adapterAsIdp;

    public AdapterDetailsResource(final Map<AdapterType, AdapterDetails> adapters, final ApiRequest apiRequest) {
        this.adapters = adapters;
        addSelfLink(apiRequest);
    } 

    public AdapterDetailsResource(final Map<AdapterType, AdapterDetails> adapters, 
            final AdapterType adapterAsIdp, final ApiRequest apiRequest) {
        // Delegation stores the map and adds the self link before the idp type is set.
        this(adapters, apiRequest);
        this.adapterAsIdp = adapterAsIdp;
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public AdapterResource getMdm() {
        // A new AdapterResource is built on each call, wrapping the map entry.
        if (Objects.nonNull(adapters.get(AdapterType.MDM))) {
            return new AdapterResource(adapters.get(AdapterType.MDM));
        } else {
            return null;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public AdapterResource getWorkspace() {
        if (Objects.nonNull(adapters.get(AdapterType.WORKSPACE))) {
            return new AdapterResource(adapters.get(AdapterType.WORKSPACE));
        }
        return null;
    }

    /**
     * Built from the adapter type alone, not from the map.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public IdpAdapterResource getIdp() {
        if (Objects.nonNull(adapterAsIdp)) {
            return new IdpAdapterResource(adapterAsIdp);
        }
        return null;
    }
}
