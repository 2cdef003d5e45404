/*
 * Identifies a connector by name and id as a mutable Lombok bean, which Jackson reads through the
 * nested Builder and writes with the keys name and id.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = MobileFlowsConnector.Builder.class)
@NoArgsConstructor(force = true)
@AllArgsConstructor
@FieldDefaults(level = PRIVATE)
public class MobileFlowsConnector {
    /**
     * Null or empty names and ids are omitted from output, so a bean built with only an id
     * serializes as {"id": ...}.
     */
    @JsonInclude(NON_EMPTY) String name;
    @JsonInclude(NON_EMPTY) String id;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
