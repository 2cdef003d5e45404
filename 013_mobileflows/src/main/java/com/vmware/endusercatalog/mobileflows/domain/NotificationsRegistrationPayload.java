/*
 * Wraps a list of ConnectorRegistrationBean entries under the key connectors, and each element is
 * written with its own snake_case and NON_EMPTY rules.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static lombok.AccessLevel.PRIVATE;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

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
@JsonDeserialize(builder = NotificationsRegistrationPayload.Builder.class)
public class NotificationsRegistrationPayload {
    /**
     * NON_EMPTY drops the key when the list is null or has zero elements, so an empty payload
     * writes {}.
     */
    @JsonInclude(NON_EMPTY) List<ConnectorRegistrationBean> connectors;

    /**
     * Unknown JSON keys are ignored while building.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
