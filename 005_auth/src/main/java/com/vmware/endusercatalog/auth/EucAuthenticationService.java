/*
 * Contract for building, checking and removing a user's catalog context, and for issuing auth
 * tokens from either a token request or a refresh token. Every method defaults to throwing
 * UnsupportedOperationException, so implementations override only the operations they support.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthTokensRequest;
import com.vmware.endusercatalog.domain.AuthTokensResponse;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Optional;

public interface EucAuthenticationService {

    default UserContext getUserCatalogContext(TenantAdapters tenantAdapters, AuthContext authContext, Optional<UserContext> userContext) {
		throw new UnsupportedOperationException();
	}
	
	default void removeUserCatalogContext(String authorizationToken) {
		throw new UnsupportedOperationException();
	}
	
    default boolean isExistingUserContextValid(AuthContext authContext, String authorizationToken) {
    	throw new UnsupportedOperationException();
    }

	/**
	 * The two generateEucAuthTokens overloads are independent of each other; overriding one leaves
	 * the other throwing.
	 */
	default AuthTokensResponse generateEucAuthTokens(TenantAdapters tenantAdapters, AuthTokensRequest authTokenRequest, final String baseUrl)
	{
		throw new UnsupportedOperationException();
	}

	default AuthTokensResponse generateEucAuthTokens(TenantAdapters tenantAdapters, String refreshToken, final String baseUrl) {
		throw new UnsupportedOperationException();
	}
}
