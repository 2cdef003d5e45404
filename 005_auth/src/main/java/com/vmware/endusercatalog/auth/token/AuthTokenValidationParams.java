package com.vmware.endusercatalog.auth.token;

import java.security.PublicKey;

/**
 * Holds the input of an auth token validation: the raw token, the public key that verifies its
 * signature, and the request base URL that its issuer and audience are checked against.
 */
public class AuthTokenValidationParams {

    private String token;
    private PublicKey publicKey;
    private String requestBaseUrl;

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(final PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public String getRequestBaseUrl() {
        return requestBaseUrl;
    }

    public void setRequestBaseUrl(final String requestBaseUrl) {
        this.requestBaseUrl = requestBaseUrl;
    }
}
