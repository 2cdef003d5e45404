/*
 * Pairs an access token with the expiration value, in seconds, that the caller supplies.
 */
package com.vmware.endusercatalog.auth;

public class OAuth2Token {

    private final String accessToken;
    private final long expiration;

    /**
     * The Long is unboxed into a primitive, so a null expiration throws NullPointerException here.
     */
    public OAuth2Token(String accessToken, Long expirationInSeconds){
        this.accessToken = accessToken;
        this.expiration = expirationInSeconds;
    }

    public String getAccessToken(){
        return this.accessToken;
    }

    public long getExpiration(){
        return this.expiration;
    }
}
