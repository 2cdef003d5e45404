/*
 * Immutable wrapper holding one authorization URI string, fixed at construction.
 */
package com.vmware.endusercatalog.domain;

public class AuthURI {
    private final String authUri;

    public AuthURI(String authUri){
        this.authUri = authUri;
    }

    public String getAuthUri() { return authUri; }
}
