/*
 * Logs a Workspace authentication failure for a device, then maps it to an exception. An absent
 * error type throws UnauthorizedAccessException, and a pending wipe throws
 * DeviceStateInvalidException. A user mismatch throws UserMismatchException carrying the user
 * name. Any other present error type only logs and returns normally, so the caller continues.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthErrorType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Workspace error handler that logs the error and throws the appropriate HTTP error to the user.
 */
@Component("workspaceAuthErrorHandler")
public class WorkspaceAuthenticationErrorHandlerImpl implements EucAuthenticationErrorHandler {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceAuthenticationErrorHandlerImpl.class);

    @Override
    public void handleError(final AuthContext authContext, final Optional<UserDetails> userDetails, final Optional<AuthErrorType> authErrorType) {
        // When userDetails is empty, both the external id and the user name become null and are
        // logged as "null".
        String externalUserId = userDetails.map(UserDetails::getExternalUserId).orElse(null);
        String userName = userDetails.map(UserDetails::getUserName).orElse(null);
        LOGGER.warn("Workspace has returned an error for the device {}; AuthErrorType:{}. Addl information for troubleshooting purpose - username:{}, ad userId:{}", authContext.getDeviceId(), authErrorType,
                userName, externalUserId);
        // Throwing depends on the error type: the absent case and two specific present types
        // throw, and any other present type falls through without an exception.
        if (authErrorType.isPresent()) {
            if(authErrorType.get() == AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND) {
                throw new DeviceStateInvalidException(authContext.getDeviceId());
            }
            else if(authErrorType.get() == AuthErrorType.MDM_USER_MISMATCH_ERR) {
                // The user name is passed as the last localization parameter and may be null when
                // no user details were supplied.
                throw new UserMismatchException(AdapterType.MDM,authContext.getTenantCode(),authContext.getDeviceId(),authContext.getDeviceType(),userName);
            }
        }
        else
            throw new UnauthorizedAccessException(AdapterType.WORKSPACE, authContext.getTenantCode(), authContext.getDeviceId(), authContext.getDeviceType());
    }

}
