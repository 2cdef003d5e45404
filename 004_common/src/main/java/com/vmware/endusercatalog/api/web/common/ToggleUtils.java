/*
 * Turns a JSON array of toggle objects into a set of FeatureInfo values by reading each object's
 * featureName and enabled fields.
 */
package com.vmware.endusercatalog.api.web.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility for converting toggle JSON data into a set of feature infos.
 */
public final class ToggleUtils {

    private ToggleUtils() {}

    public static final String FEATURE_NAME_KEY = "featureName";
    public static final String ENABLED_FOR_KEY = "enabled";

    public static Set<FeatureInfo> convertTogglesJsonToFeatureInfoSet(String toggleData) {
        // Each element is kept as a raw JsonNode so its fields can be read by key.
        List<JsonNode> toggles = JsonUtils.convertFromJsonToList(toggleData, List.class, JsonNode.class);

        Set<FeatureInfo> toggleSet = new HashSet<>();
        // Both keys must be present, since JsonNode.get returns null for an absent field.
        // asBoolean falls back to false for values it cannot read as a boolean. Entries for which
        // FeatureInfo.from yields nothing are left out of the set.
        toggles.forEach(toggle ->
            FeatureInfo.from(toggle.get(FEATURE_NAME_KEY).asText(), toggle.get(ENABLED_FOR_KEY).asBoolean())
                .ifPresent(toggleSet::add));

        return toggleSet;
    }
}
