/*
 * Describes an approval connector by name, id and registration state, read from JSON through the
 * nested Builder that Lombok fills in.
 */
package com.vmware.endusercatalog.mobileflows.domain;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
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
@JsonDeserialize(builder = EndUserApprovalConnector.Builder.class)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor(force = true)
@FieldDefaults(level = PRIVATE)
public class EndUserApprovalConnector {
    @JsonInclude(NON_EMPTY) String name;
    @JsonInclude(NON_EMPTY) String id;
    /**
     * NON_NULL rather than NON_EMPTY, so the enum is left out only when unset; Jackson matches it
     * by constant name, e.g. "IN_PROGRESS".
     */
    @JsonInclude(NON_NULL) EndUserApprovalConnectorStatus status;

    /**
     * Unknown JSON keys are skipped, so extra fields in the input do not stop deserialization.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
