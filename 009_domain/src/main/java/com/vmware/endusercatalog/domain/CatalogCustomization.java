/*
 * Describes one catalog customization: name, description, internal flag, status, and lists of
 * configuration and customization values. @Data adds setters, equals, hashCode and toString,
 * toBuilder copies an instance for edits, and Jackson reads JSON through the builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@JsonDeserialize(builder = CatalogCustomization.Builder.class)
public class CatalogCustomization implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable across rebuilds while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1945619161693758381L;

    private String name;
    private String description;
    private boolean internal;
    private CustomizationStatus customizationStatus;
    private List<ConfigurationValue> configurationValues;
    private List<CustomizationValue> customizationValues;


    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
