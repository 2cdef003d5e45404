/*
 * Builds a per-app map of user preferences from a JSON object whose field names are app ids, or
 * holds a map supplied through the setter. For each field, the JSON constructor reads the favorite
 * and launched flags and an optional visible flag. Two helpers derive a per-platform favorite
 * order and a set of applicable device types. The getter is marked @JsonIgnore, so the map is not
 * written out through it.
 */
package com.vmware.endusercatalog.repositories;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AppPreference;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * User application preferences.
 */
public class AppPreferences implements Serializable {

    private Map<String, AppPreference> preferences;


    public AppPreferences() {
        preferences = new HashMap<>();
    }

    @JsonCreator
    public AppPreferences(JsonNode rootNode) {
        Preconditions.checkArgument(rootNode != null, "Root node can't be null.");
        preferences = new HashMap<>();
        for (Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
            String currentField = it.next();
            JsonNode currentValue = rootNode.get(currentField);
            // An absent "visible" counts as true, so {"favorite":true,"launched":false} yields a
            // visible app; "favorite" and "launched" are read directly and must be present.
            boolean visible = Optional.ofNullable(currentValue.get("visible"))
                    .map(JsonNode::asBoolean)
                    .orElse(Boolean.TRUE);
            boolean favorite = currentValue.get("favorite").asBoolean();
            // Both helpers depend on the favorite flag read just above, and either may return null
            // for a non-favorite entry.
            preferences.put(currentField, new AppPreference(favorite, currentValue.get("launched").asBoolean(), visible,
                    setFavoriteOrderPerPlatform(currentValue, favorite),
                    setApplicableDeviceTypes(currentValue, favorite)));
        }
    }

    private int getFavoriteOrder(JsonNode currentValue) {
        // -1 means no order, and covers both a missing "favoriteOrder" and a value asInt cannot
        // convert.
        return Optional.ofNullable(currentValue.get("favoriteOrder"))
                .map(favoriteOrderAttr -> favoriteOrderAttr.asInt(-1)).orElse(-1);
    }

    private Map<DeviceType, Integer> setFavoriteOrderPerPlatform(JsonNode jsonNode, boolean favorite) {
        int favoriteOrder = getFavoriteOrder(jsonNode);
        Map<DeviceType, Integer> favoriteOrderPerPlatform = Optional.ofNullable(jsonNode.get("favoriteOrderPerPlatform"))
                .map(JsonUtils::convertToJsonAsBytes).map(
                        jsonString -> JsonUtils.convertToMap(jsonString, DeviceType.class, Integer.class)).orElse(null);
        // Without a per-platform order, use the plain "favoriteOrder" as the BROWSER order.
        if (favorite && favoriteOrder > -1 && Objects.isNull(favoriteOrderPerPlatform)) {
            // Example: favorite true, favoriteOrder 3 and no per-platform map give {BROWSER=3}; a
            // non-favorite entry, or one with order -1, keeps null.
            favoriteOrderPerPlatform = new HashMap<>();
            favoriteOrderPerPlatform.put(DeviceType.BROWSER, favoriteOrder);
        }
        return favoriteOrderPerPlatform;
    }

    private Set<DeviceType> setApplicableDeviceTypes(JsonNode jsonNode, boolean favorite) {
        // An explicit "applicableDeviceTypes" list wins, with duplicates collapsed by the set;
        // without it, favorites apply to every device type and non-favorites get null.
        return Optional.ofNullable(jsonNode.get("applicableDeviceTypes"))
                .map(JsonUtils::convertToJson)
                .map(jsonString -> JsonUtils.convertFromJsonToList(jsonString, List.class, DeviceType.class))
                .map(deviceList -> new HashSet<>(deviceList))
                .orElseGet(() -> {
                    if (favorite) {
                        return new HashSet<>(DeviceType.ALL_DEVICE_TYPES);
                    } else {
                        return null;
                    }
                });
    }

    @JsonIgnore
    public Map<String, AppPreference> getPreferences() {
        return this.preferences;
    }

    public void setPreferences(Map<String, AppPreference> preferences) {
        this.preferences = preferences;
    }
}
