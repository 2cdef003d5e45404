/*
 * Contract for an authentication backend. authenticate(AuthContext, AdapterAttributes) is the only
 * abstract method. Every other method defaults to throwing UnsupportedOperationException, so each
 * backend overrides just the token, authorization-code, logout and admin-check operations it
 * supports. Calling an operation that was not overridden fails at runtime, not at compile time.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.auth.token.AuthTokenValidationParams;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Optional;

public interface AuthenticationService {

	/**
	 * Used only by the authorize-URI, auth-code exchange and logout defaults; the other defaults
	 * throw without a message.
	 */
	static final String UNSUPPORTED_OPERATION_ERROR = "No default operation implementation.";
	
	Optional<UserDetails> authenticate(AuthContext authContext, AdapterAttributes adapterAttributes);
	
	/**
	 * This overload does not delegate to the two-argument authenticate, so overriding only that
	 * one leaves this one throwing.
	 */
	default Optional<UserDetails> authenticate(AuthContext authContext, AdapterAttributes adapterAttributes, boolean mdmOnlyMode) {
		throw new UnsupportedOperationException();
	}
	
	default String getAccessToken(AdapterAttributes adapterAttributes) {
		throw new UnsupportedOperationException();
	}
	
	default String getAccessTokenForUser(UserContext userContext, AdapterAttributes adapterAttributes) {
		throw new UnsupportedOperationException();
	}
	
	default void removeCachedAccessToken(AdapterAttributes adapterAttributes) {
		throw new UnsupportedOperationException();
	}

    default String getAuthServerAuthorizeUri() {
    	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_ERROR);
	}

    default OAuth2Token verifyAuthCodeAndObtainAccessToken(String authCode, AdapterAttributes adapterAttributes, String tenantCode,
														   String redirectUrl) {
    	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_ERROR);
	}

    default void logout(AuthContext authContext, AdapterAttributes adapterAttributes) {
    	throw new UnsupportedOperationException(UNSUPPORTED_OPERATION_ERROR);
	}
    
    default String getUserNameFromAccessToken(String accessToken, AdapterAttributes adapterAttributes) {
    	throw new UnsupportedOperationException();
	}

    default void checkValidServiceAuthToken (final String accessToken) {
    	throw new UnsupportedOperationException();
	}
    
    /**
     * The isValidToken overloads are independent of each other, as are the three isValidAdminToken
     * overloads; overriding one leaves the others throwing.
     */
    default boolean isValidToken(String accessToken) {
    	throw new UnsupportedOperationException();
    }

    default boolean isValidAdminToken(String accessToken, TenantAdapters tenantAdapters) {
    	throw new UnsupportedOperationException();
    }
	
	default long getAccessTokenExpiryTime(AuthContext authContext) {
		throw new UnsupportedOperationException();
	}
    
    /**
     * Independent of the one-argument getAccessTokenExpiryTime, so each overload needs its own
     * override.
     */
    default long getAccessTokenExpiryTime(AuthContext authContext, AdapterAttributes adapterAttributes) {
		throw new UnsupportedOperationException();
	}

	default boolean isValidToken(AuthTokenValidationParams tokenValidationParams) {
    	throw new UnsupportedOperationException();
    }

	default boolean isValidAdminToken(String jwtToken, String tenantCode) {
		throw new UnsupportedOperationException();
	}

	default boolean isValidAdminToken(String jwtToken, String tenantCode, String permission) {
		throw new UnsupportedOperationException();
	}
}
