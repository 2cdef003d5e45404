/*
 * Stand-in for the identity server's token library (com.vmware.horizon.common.api.token), not
 * available from any registry. Written only from this repo's caller, WorkspaceAuthService: thrown
 * by SuiteToken.decodeSuiteToken, caught there and read through getMessage().
 */
package com.vmware.horizon.common.api.token;

/** A suite token that is missing, malformed or badly signed, or a signing key that cannot be read. */
public class SuiteTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public SuiteTokenException(String message) {
        super(message);
    }

    public SuiteTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
