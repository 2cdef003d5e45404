/*
 * Holds the id and status string of a connector registration, read from JSON through the nested
 * Builder and written with the field names as keys.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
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
@JsonDeserialize(builder = ConnectorRegistrationStatusBean.Builder.class)
public class ConnectorRegistrationStatusBean {
    /**
     * Omitted from output when null or empty; unlike ConnectorRegistrationBean there is no
     * snake_case naming, so the keys stay id and status.
     */
    @JsonInclude(NON_EMPTY) String id;
    @JsonInclude(NON_EMPTY) String status;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
