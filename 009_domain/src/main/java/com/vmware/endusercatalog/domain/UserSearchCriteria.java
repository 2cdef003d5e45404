/*
 * Immutable user search parameters: start index and count as strings, a filter string and a
 * visited-users flag. Jackson deserializes through the Lombok builder and ignores unknown JSON
 * properties.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = UserSearchCriteria.Builder.class)
public class UserSearchCriteria {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String startIndex;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String count;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String userFilter;
    /**
     * This is a primitive boolean with no NON_EMPTY rule, so it defaults to false when the builder
     * or the JSON omits it.
     */
    private final boolean visitedUsers;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
