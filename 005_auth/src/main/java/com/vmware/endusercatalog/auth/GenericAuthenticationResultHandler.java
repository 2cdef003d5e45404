/*
 * Spring bean named genericAuthenticationResultHandler. Its handle always returns a present
 * UserContext built with no group id, device not enrolled and no user mismatch, and it passes the
 * error type and settings through unchanged.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component("genericAuthenticationResultHandler")
public class GenericAuthenticationResultHandler extends AbstractAuthenticationResultHandler {

	@Override
	public Optional<UserContext> handle(AuthContext authContext, UserDetails authenticatedUserDetails, AuthErrorType authErrorType, Optional<UserContextSettings> userContextSettings) {
		return Optional.of(createUserCatalogContext(authContext, authenticatedUserDetails, authErrorType,
				null, false, false, userContextSettings));
	}

}
