/*
 * Bad-request (400) exception keyed auth.context.invalid. AuthContext throws it without parameters
 * for a blank tenant, and with tenant, device id, device type and revoked flag for an invalid
 * request.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("auth.context.invalid")
public class InvalidAuthContextException extends LocalizationParamValueException {

	public InvalidAuthContextException(Object... accessParams) {
		super(null, accessParams);
	}
}
