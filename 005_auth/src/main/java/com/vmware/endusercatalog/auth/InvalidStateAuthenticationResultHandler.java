/*
 * Spring bean named invalidStateAuthenticationResultHandler. It first hands the outcome to the
 * bean qualified workspaceAuthErrorHandler and then builds a UserContext with the same fixed
 * defaults as the generic handler.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("invalidStateAuthenticationResultHandler")
public class InvalidStateAuthenticationResultHandler extends AbstractAuthenticationResultHandler {

	@Autowired
	@Qualifier("workspaceAuthErrorHandler")
	private EucAuthenticationErrorHandler workspaceEucAuthenticationErrorHandler;

	@Override
	public Optional<UserContext> handle(AuthContext authContext, UserDetails authenticatedUserDetails, AuthErrorType authErrorType, Optional<UserContextSettings> userContextSettings) {
		// Null arguments are wrapped with ofNullable so the error handler gets empty Optionals
		// rather than nulls. If that handler throws, no context is built and the exception
		// propagates.
		workspaceEucAuthenticationErrorHandler.handleError(authContext, Optional.ofNullable(authenticatedUserDetails),
				Optional.ofNullable(authErrorType));
		// Null group id, not enrolled and no mismatch, as in the generic handler.
		return Optional.of(createUserCatalogContext(authContext, authenticatedUserDetails, authErrorType, null, false, false, userContextSettings));
	}

}
