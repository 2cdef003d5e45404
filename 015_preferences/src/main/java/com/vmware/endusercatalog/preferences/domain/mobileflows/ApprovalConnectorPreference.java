/*
 * A Jackson-readable value holding a single opt-in flag, built through its Lombok builder so that
 * JSON is read field by field via builder methods instead of setters.
 */
package com.vmware.endusercatalog.preferences.domain.mobileflows;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@lombok.Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = ApprovalConnectorPreference.Builder.class)
public class ApprovalConnectorPreference {

    /**
     * Lombok's builder leaves this primitive false when the JSON omits it.
     */
    @JsonProperty
    private boolean optedIn;

    /**
     * The empty prefix lets Jackson match builder methods named after the fields, such as optedIn.
     * Unknown JSON fields are skipped instead of failing deserialization.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
