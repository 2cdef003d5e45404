/*
 * Wraps a list of catalog customizations together with a loadFromDbFailed flag, so one object
 * carries both the list and whether loading it failed. Getters, setters and toString are
 * generated, and toBuilder copies an instance.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@JsonDeserialize(builder = CatalogCustomizations.Builder.class)
public class CatalogCustomizations implements Serializable {
    private static final long serialVersionUID = 9010461742577572226L;

    /**
     * May be null when built or parsed without this key, since the builder sets no default.
     */
    private List<CatalogCustomization> catalogCustomizationList;

    /**
     * Stays false when the builder never sets it or the JSON omits the key.
     */
    private boolean loadFromDbFailed;


    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
