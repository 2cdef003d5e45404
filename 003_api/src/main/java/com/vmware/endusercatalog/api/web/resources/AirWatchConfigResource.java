/*
 * Wraps a config object and adds a self link. @JsonUnwrapped places the config's own properties at
 * the top level of the JSON, beside the links, instead of nesting them under a key.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.mdm.AirWatchConfig;

public class AirWatchConfigResource extends BaseWebResource {

    @JsonUnwrapped
    private final AirWatchConfig airWatchConfig;
    
    public AirWatchConfigResource(final AirWatchConfig airWatchConfig, final ApiRequest apiRequest) {
        this.airWatchConfig = airWatchConfig;
        // Adds the link directly.
        add(createSelfLink(apiRequest));
    }
    
    public AirWatchConfig getAirWatchConfig() {
        return airWatchConfig;
    }

}
