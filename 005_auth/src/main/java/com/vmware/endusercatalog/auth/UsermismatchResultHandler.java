/*
 * Handles an MDM user mismatch result by first passing it to the workspace error handler and then
 * returning a user catalog context marked with MDM_USER_MISMATCH_ERR. With the workspace handler
 * shown below, the mismatch type always leads to a UserMismatchException, so the return is reached
 * only if the injected handler returns normally.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handler for MDM User Mismatch Exceptions
 */
@Component("usermismatchResultHandler")
public class UsermismatchResultHandler extends AbstractAuthenticationResultHandler {

    @Autowired
    @Qualifier("workspaceAuthErrorHandler")
    private EucAuthenticationErrorHandler workspaceEucAuthenticationErrorHandler;

    @Override
    public Optional<UserContext> handle(
            AuthContext authContext,
            UserDetails userDetails,
            AuthErrorType authErrorType,
            Optional<UserContextSettings> userContextSettingsOpt) {
        // The authErrorType argument is ignored; the fixed mismatch type is always forwarded, and
        // a null userDetails becomes an empty Optional.
        workspaceEucAuthenticationErrorHandler.handleError(authContext, Optional.ofNullable(userDetails),
                Optional.ofNullable(AuthErrorType.MDM_USER_MISMATCH_ERR));
        // Built only after handleError returns without throwing, using the same fixed error type.
        return Optional.of(createUserCatalogContext(authContext, userDetails, AuthErrorType.MDM_USER_MISMATCH_ERR, null,
                true, true, userContextSettingsOpt));
    }

}
