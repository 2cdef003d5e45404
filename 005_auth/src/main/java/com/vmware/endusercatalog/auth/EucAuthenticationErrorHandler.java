/*
 * Single-method contract that reacts to an authentication error type, given the request context
 * and optional user details.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;

import java.util.Optional;

public interface EucAuthenticationErrorHandler {
	void handleError(AuthContext authContext, Optional<UserDetails> mdmUserDetails,
			Optional<AuthErrorType> authErrorType);
}
