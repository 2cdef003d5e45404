package com.vmware.endusercatalog.api.web.resources;

import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An API response consists of a set of feature toggles. This class represents a wrapper around
 * those.
 */
public class FeatureResource extends BaseWebResource {

    /**
     * A HashSet, so toggles are written in no fixed order.
     */
    private final Set<FeatureInfo> toggles = new HashSet<>();

    public FeatureResource(Map<FeatureType, Boolean> toggles, ApiRequest apiRequest) {
        // Each key becomes its enum constant name, and map keys are unique, so names are too. An
        // empty map gives an empty set.
        toggles.forEach((t, v) -> this.toggles.add(new FeatureInfo(t.name(), v)));
        this.add(createRelativeLink(apiRequest, "self"));
    }

    public Set<FeatureInfo> getToggles() {
        return toggles;
    }

}
