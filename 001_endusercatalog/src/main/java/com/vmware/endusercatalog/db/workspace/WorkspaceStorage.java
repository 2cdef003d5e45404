package com.vmware.endusercatalog.db.workspace;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * One entry of the identity server's storage API: the data of one bucket (name) of one tenant
 * (key).
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceStorage {
    private final String key;
    private final String name;
    private final String value;
    private final boolean sensitive;

    @JsonCreator
    public WorkspaceStorage(@JsonProperty("key") String key, @JsonProperty("name") String name,
            @JsonProperty("value") String value, @JsonProperty("sensitive") boolean sensitive) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.sensitive = sensitive;
    }
}
