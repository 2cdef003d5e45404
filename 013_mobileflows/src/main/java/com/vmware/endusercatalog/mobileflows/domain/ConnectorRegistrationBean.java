/*
 * Describes one connector to register by id and object type, mapped to JSON by Jackson through the
 * nested Builder that Lombok fills in.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@lombok.Builder(builderClassName = "Builder")
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor(force = true)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@JsonDeserialize(builder = ConnectorRegistrationBean.Builder.class)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ConnectorRegistrationBean {
    /**
     * Null or "" values are left out of the JSON; the snake_case naming writes this field as
     * connector_id.
     */
    @JsonInclude(NON_EMPTY) String connectorId;
    @JsonInclude(NON_EMPTY) String objectType;

    /**
     * The empty prefix maps JSON keys to builder methods named after the fields, and unknown keys
     * are skipped instead of causing errors.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
