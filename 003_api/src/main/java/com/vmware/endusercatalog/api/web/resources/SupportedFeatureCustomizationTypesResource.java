/*
 * Lists the supported feature customization type names with a fixed self link, under a vendor
 * media type.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;

import java.util.List;

public class SupportedFeatureCustomizationTypesResource extends BaseWebResource {

    /**
     * Vendor JSON media type that identifies this representation.
     */
    public static final String SUPPORTED_FEATURE_CUSTOMIZATION_TYPES_MEDIA_TYPE = "application/vnd.vmware.catalog.customizations.feature.supportedTypes+json";

    private List<String> featureCustomizationTypes;

    /**
     * Leaves the list null and adds no link.
     */
    public SupportedFeatureCustomizationTypesResource() {
    }

    public SupportedFeatureCustomizationTypesResource(List<String> featureCustomizationTypes, ApiRequest apiRequest) {
        this.featureCustomizationTypes = featureCustomizationTypes;
        // The self link is the base URL plus a fixed path, so it names the supported-types
        // endpoint whatever path the request used.
        add(createRelativeLink(apiRequest.getBaseUrl(), "/services/console/api/featureCustomizations/supportedTypes", "self"));
    }

    public List<String> getFeatureCustomizationTypes() {
        return this.featureCustomizationTypes;
    }
}
