/*
 * Immutable group id and name; Jackson fills it through the annotated constructor, since the final
 * fields have no setters.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A child organization group a device can be registered under.
 */
@Getter
public class ChildGroupDetails {
    private final String groupId;
    private final String groupName;

    @JsonCreator
    public ChildGroupDetails(@JsonProperty("groupId") String groupId, @JsonProperty("groupName") String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }
}
