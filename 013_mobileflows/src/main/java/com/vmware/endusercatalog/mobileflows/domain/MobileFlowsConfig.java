/*
 * Holds a single service URL, set only through the builder or the all-args constructor, since
 * Lombok generates getters but no setters here.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Getter
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = MobileFlowsConfig.Builder.class)
@NoArgsConstructor(force = true)
@AllArgsConstructor
@FieldDefaults(level = PRIVATE)
public class MobileFlowsConfig {
    /**
     * Dropped from JSON output when null or empty; the no-arg constructor leaves it null.
     */
    @JsonInclude(NON_EMPTY) String serviceUrl;

    /**
     * The empty prefix means the JSON key serviceUrl calls the builder method serviceUrl(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {}
}
