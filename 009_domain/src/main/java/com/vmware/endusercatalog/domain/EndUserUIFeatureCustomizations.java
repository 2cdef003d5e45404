/*
 * Value object holding feature customizations keyed by string. It has no setters, so changes go
 * through toBuilder, which returns a builder prefilled with the current map. Jackson reads JSON
 * through that builder and ignores unknown properties.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * EndUserUIFeatureCustomizations value object
 *
 */
@Getter
@ToString
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@JsonDeserialize(builder = EndUserUIFeatureCustomizations.Builder.class)
public class EndUserUIFeatureCustomizations implements Serializable {

    private static final long serialVersionUID = -1997429192267392520L;
    /**
     * Holds the map passed to the builder as is, or null if it was never set.
     */
    private Map<String, FeatureCustomization> featureCustomizationMap;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }

}
