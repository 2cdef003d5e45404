/*
 * Captures the activation state of a ThinApp on a user's device, together with a request id and a
 * message. Instances come from the nested Builder, whose build call passes the builder itself to
 * the constructor. The constructor copies the fields and requires a non-null user device id. Only
 * the activation state can change after construction.
 */
package com.vmware.endusercatalog.domain.workspace;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.springframework.util.StringUtils;

public class ThinappDeviceActivationState implements Serializable {

    private static final long serialVersionUID = 5077044473159327714L;

    private String activationState;
    private final String userDeviceId;
    private final String requestId;
    private final String message;

    /**
     * Throws IllegalArgumentException when the builder is null or has no userDeviceId; the other
     * fields may be null.
     */
    public ThinappDeviceActivationState(Builder builder) {
        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        Preconditions.checkArgument(builder.userDeviceId != null, "userDeviceId can't be null");
        this.userDeviceId = builder.userDeviceId;
        this.activationState = builder.activationState;
        this.message = builder.message;
        this.requestId = builder.requestId;
    }

    public String getActivationState() {
        return activationState;
    }

    public String getUserDeviceId() {
        return userDeviceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }

    public void setActivationState(String activationState) {
        this.activationState = activationState;
    }

    public static class Builder {

        /**
         * These fields are package-visible so the outer constructor can read them directly, and
         * they stay null until set.
         */
        String activationState;
        String userDeviceId;
        String requestId;
        String message;

        public Builder setActivationState(String activationState) {
            this.activationState = activationState;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setMessage(String message) {
            // Null, "" and the literal text "null" are dropped and leave any earlier message in
            // place, so setMessage("null") after setMessage("done") keeps "done".
            if (!StringUtils.isEmpty(message) && !"null".equals(message)) {
                this.message = message;
            }
            return this;
        }

        public Builder setUserDeviceId(String userDeviceId) {
            this.userDeviceId = userDeviceId;
            return this;
        }

        public ThinappDeviceActivationState build() {
            return new ThinappDeviceActivationState(this);
        }
    }
}
