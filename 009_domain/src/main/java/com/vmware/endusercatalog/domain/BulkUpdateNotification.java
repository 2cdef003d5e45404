/*
 * Mutable pair mapping the JSON keys notification_id and read_state to a notification's id and
 * read state, with setters and both constructors.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BulkUpdateNotification {
    @JsonProperty(value = "notification_id")
    private String notificationId;

    @JsonProperty(value = "read_state")
    private String readState;
}
