/*
 * Read-only pair of a name and an apps URL, with getters and toString but no setters. Instances
 * come from the builder, from toBuilder copies, or from JSON through that builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@JsonDeserialize(builder = CategoryCustomizationEntityDetails.Builder.class)
public class CategoryCustomizationEntityDetails implements Serializable {

    private String name;
    private String appsUrl;


    /**
     * Unknown JSON properties are ignored while building.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
