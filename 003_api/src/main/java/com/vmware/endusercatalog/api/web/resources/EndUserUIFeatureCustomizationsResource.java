/*
 * Wraps end-user UI feature customizations as a web resource with a self link. Lombok adds a
 * no-argument constructor, getters and setters, so the wrapped value can also be set after
 * construction, for example by Jackson when reading JSON.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.EndUserUIFeatureCustomizationsWrapper;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class EndUserUIFeatureCustomizationsResource extends BaseWebResource {

    public static final String ENDUSER_UI_FEATURE_CUSTOMIZATIONS_MEDIA_TYPE = "application/vnd.vmware.catalog.customizations.feature.endUserUI+json";

    @JsonUnwrapped
    private EndUserUIFeatureCustomizationsWrapper endUserUIFeatureCustomizationsWrapper;

    public EndUserUIFeatureCustomizationsResource(EndUserUIFeatureCustomizationsWrapper endUserUIFeatureCustomizations,
                                                  ApiRequest apiRequest) {
        this.endUserUIFeatureCustomizationsWrapper = endUserUIFeatureCustomizations;
        add(createRelativeLink(apiRequest, "self"));
    }

}
