/*
 * Constant values shared by the auth token classes: the seed and multiplier that AuthToken,
 * AuthTokenHeader and AuthTokenClaims pass to HashCodeBuilder, the principal separator, token
 * defaults, and the JSON claim names that AuthTokenClaims reads and writes.
 */
package com.vmware.endusercatalog.auth.token;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.SignatureAlgorithm;

public final class AuthTokenConstants {
    // Numbers for building the hash code.
    static final int INITIAL_ODD_NUMBER_TO_GENERATE_HASH = 17;
    static final int MULTIPLIER_ODD_NUMBER_TO_GENERATE_HASH = 31;

    /**
     * AuthToken splits a principal at the last separator, so "a@b@t1" gives user name "a@b" and
     * tenant "t1".
     */
    public static final String PRINCIPAL_SEPARATOR = "@";
    public static final String PRINCIPAL_TYPE_USER = "USER";
    public static final String TOKEN_SCOPE = "openid profile user email";
    public static final String ISSUER_URI = "/services/api/authTokens";
    public static final String SIGNATURE_ALGORITHM = SignatureAlgorithm.RS256.getValue();

    // List of all the claim names
    public static final String CLAIM_ISSUER = Claims.ISSUER;
    public static final String CLAIM_SUBJECT = Claims.SUBJECT;
    public static final String CLAIM_AUDIENCE = Claims.AUDIENCE;
    public static final String CLAIM_EXPIRATION_TIME = Claims.EXPIRATION;
    public static final String CLAIM_NOT_BEFORE = Claims.NOT_BEFORE;
    public static final String CLAIM_ISSUED_AT = Claims.ISSUED_AT;
    public static final String CLAIM_JWT_ID = Claims.ID;
    /**
     * These keys are written into signed tokens and read back in fromExistingToken, so changing
     * one breaks decoding of tokens built with the old key.
     */
    public static final String CLAIM_DEVICE_ID = "wid";
    public static final String CLAIM_DEVICE_TYPE = "dtp";
    public static final String CLAIM_PRINCIPAL = "prn";
    public static final String CLAIM_PRINCIPAL_TYPE = "prt";
    public static final String CLAIM_DOMAIN = "dmn";
    public static final String CLAIM_EXTERNAL_USER_ID = "eid";
    public static final String CLAIM_EMAIL = "eml";
    public static final String CLAIM_GROUP_ID = "gid";
    public static final String CLAIM_IDENTITY_PROVIDER = "idp";
    public static final String CLAIM_SCOPE = "scp";

    private AuthTokenConstants() {}
}
