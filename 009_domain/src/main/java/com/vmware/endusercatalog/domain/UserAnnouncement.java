/*
 * Holds one announcement message, fixed once it is built through the nested Builder and
 * serializable as a single string.
 */
package com.vmware.endusercatalog.domain;

import java.io.Serializable;

public class UserAnnouncement implements Serializable {

    private static final long serialVersionUID = -8305602634436180083L;

    private final String message;

    /**
     * Copies the builder's message as it stands, so the message is null if withMessage was never
     * called.
     */
    public UserAnnouncement(Builder builder) {
        this.message = builder.message;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {

        String message;

        public Builder() {
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public UserAnnouncement build() {
            return new UserAnnouncement(this);
        }
    }
}
