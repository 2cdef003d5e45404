/*
 * Immutable holder of two lists of User: direct reports and the management chain above a user.
 * Jackson deserializes it through the same Lombok builder that code uses, and NON_EMPTY leaves
 * null or empty lists out of serialized JSON.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = UserOrgHierarchy.Builder.class)
public class UserOrgHierarchy {

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<User> directReportUsers;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final List<User> managementHierarchyUsers;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
