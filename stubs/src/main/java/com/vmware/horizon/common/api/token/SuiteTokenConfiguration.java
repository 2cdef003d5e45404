/*
 * Stand-in for the identity server's token library (com.vmware.horizon.common.api.token), not
 * available from any registry. Written only from this repo's caller, WorkspaceAuthService, which
 * reads getPublicKeyUrl statically and sets the URLs through an instance.
 *
 * The settings are process-wide (static), as the caller expects: every SuiteToken is checked
 * against the URLs set last. See SuiteToken for what is requested from them.
 */
package com.vmware.horizon.common.api.token;

public class SuiteTokenConfiguration {

    private static volatile String publicKeyUrl;
    private static volatile String revokeCheckUrl;
    private static volatile boolean includeTenantInRevokeRequest;

    public SuiteTokenConfiguration() {
    }

    /** URL answering GET with the token signing key as PEM text; null until set. */
    public static String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(String url) {
        publicKeyUrl = url;
    }

    /** URL with a query string, to which "&jti=..." (and "&tenant=...") is appended. */
    public void setRevokeCheckUrl(String url) {
        revokeCheckUrl = url;
    }

    public static void setIncludeTenantInRevokeRequest(boolean include) {
        includeTenantInRevokeRequest = include;
    }

    static String getRevokeCheckUrl() {
        return revokeCheckUrl;
    }

    static boolean isIncludeTenantInRevokeRequest() {
        return includeTenantInRevokeRequest;
    }
}
