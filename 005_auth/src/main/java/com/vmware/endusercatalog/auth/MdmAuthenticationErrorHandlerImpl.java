/*
 * Spring bean mdmAuthErrorHandler that turns an MDM error type into an exception; handleError
 * always throws and never returns normally. The user details argument is not read.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthErrorType;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component("mdmAuthErrorHandler")
public class MdmAuthenticationErrorHandlerImpl implements EucAuthenticationErrorHandler {

	@Override
	public void handleError(AuthContext authContext, Optional<UserDetails> mdmUserDetails,
			Optional<AuthErrorType> authErrorType) {
		
		// MDM_DEVICE_CONFIG_ERR leads to DeviceRecordNotFoundException, MDM_DEVICE_ENTER_WIPE_PEND
		// leads to DeviceStateInvalidException, and an empty Optional or any other value falls to
		// the final branch.
		if(authErrorType.isPresent() && AuthErrorType.MDM_DEVICE_CONFIG_ERR == authErrorType.get()) {
			// The last message parameter here is the Optional wrapper itself, not its unwrapped
			// value.
			throw new DeviceRecordNotFoundException(AdapterType.MDM, authContext.getTenantCode(), authContext.getDeviceId(), authContext.getDeviceType(), authErrorType);
		} else if(authErrorType.isPresent() && AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND == authErrorType.get()) {
			throw new DeviceStateInvalidException(authContext.getDeviceId());
		} else {
			// Unwraps the error or uses null, so the parameter list keeps five entries even when
			// no error type is given.
			throw new MdmAuthUnhandledException(AdapterType.MDM, authContext.getTenantCode(), authContext.getDeviceId(), authContext.getDeviceType(), authErrorType.map(error -> (Object) error).orElse(null));
		}

	}
}
