/*
 * Carries the password a user supplies when asking for an app's launch URL, read from a JSON
 * body's userPassword field.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AppLaunchUrlRequestDetails {

    private final String userPassword;

    /**
     * Jackson builds the object through this constructor, so a missing property yields a null
     * password.
     */
    @JsonCreator
    public AppLaunchUrlRequestDetails(@JsonProperty("userPassword") String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserPassword() {
        return userPassword;
    }
}
