/*
 * Holds a feature customizations value as a web resource with a self link and a media type
 * constant. Lombok supplies a no-argument constructor plus a getter and setter for the single
 * field, so an instance can be created empty and filled later.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.FeatureCustomizations;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Boolean based customization based on feature flags
 */
@NoArgsConstructor
public class FeatureCustomizationsResource extends BaseWebResource {

    public static final String FEATURE_CUSTOMIZATIONS_MEDIA_TYPE = "application/vnd.vmware.catalog.customizations.feature+json";

    @Getter
    @Setter
    private FeatureCustomizations featureCustomizations;

    public FeatureCustomizationsResource(FeatureCustomizations featureCustomizations, ApiRequest apiRequest) {
        this.featureCustomizations = featureCustomizations;
        this.add(createRelativeLink(apiRequest, "self"));
    }
}
