/*
 * Contract for turning an authentication outcome into a UserContext. Both methods default to
 * throwing UnsupportedOperationException, so an implementation must override every method its
 * callers use. handle returns an Optional, while createUserCatalogContext takes explicit group,
 * enrollment and user-mismatch values.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;

import java.util.Optional;

public interface AuthenticationResultHandler {

	default Optional<UserContext> handle(AuthContext authContext, UserDetails authenticatedUserDetails, AuthErrorType authErrorType, Optional<UserContextSettings> userContextSettings) {
		throw new UnsupportedOperationException();
	}
	
	default UserContext createUserCatalogContext(AuthContext authContext, UserDetails authenticatedUserDetails, AuthErrorType authErrorType, String groupId ,boolean deviceEnrolled, boolean userMismatch, Optional<UserContextSettings> userContextSettings) {
		throw new UnsupportedOperationException();
	}
}
