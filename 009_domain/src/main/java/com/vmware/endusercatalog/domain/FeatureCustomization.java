/*
 * A serializable on/off flag with a string map of configuration. It can be changed through
 * setters, copied and altered through toBuilder, and read from JSON through its builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@ToString
@JsonDeserialize(builder = FeatureCustomization.Builder.class)
public class FeatureCustomization implements Serializable {
    private static final long serialVersionUID = -7610479149250892723L;

    /**
     * Defaults to false, and the map to null, when the JSON leaves them out.
     */
    private boolean enabled;
    private Map<String, String> configuration;

    /**
     * Builder methods take the bare property names, and any JSON property without a field is
     * ignored.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {}
}
