/*
 * Maps string keys to per-connector opt-in preferences, read from JSON through a Lombok builder
 * like its value type. When written back, the map is left out entirely if it holds nothing.
 */
package com.vmware.endusercatalog.preferences.domain.mobileflows;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@lombok.Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = ApprovalNotificationPreferences.Builder.class)
public class ApprovalNotificationPreferences {

    /**
     * NON_EMPTY drops this property from serialized JSON when the map is null or has no entries.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, ApprovalConnectorPreference> connectorPreferences;

    /**
     * Mirrors the value type's builder: prefix-free method names and unknown JSON fields ignored.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
