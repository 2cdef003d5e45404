/*
 * Unauthorized (401) exception keyed authorization.invalidAccess. The varargs become the message
 * parameters, and the second constructor also records a cause.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("authorization.invalidAccess")
public class UnauthorizedAccessException extends LocalizationParamValueException {

	public UnauthorizedAccessException(Object... accessParams) {
		super(null, accessParams);
	}

	public UnauthorizedAccessException(Throwable throwable, Object... accessParams) {
		super(throwable, accessParams);
	}
}
