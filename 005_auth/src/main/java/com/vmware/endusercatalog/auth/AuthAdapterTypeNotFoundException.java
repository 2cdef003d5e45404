/*
 * Unauthorized (401) exception whose message, keyed auth.adapter.type.not.found, receives the
 * device id, device type and tenant as positional parameters, with no cause attached.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("auth.adapter.type.not.found")
public class AuthAdapterTypeNotFoundException extends LocalizationParamValueException {

	public AuthAdapterTypeNotFoundException(String deviceId, String deviceType, String tenant) {
		super(null, deviceId, deviceType, tenant);
	}

}
