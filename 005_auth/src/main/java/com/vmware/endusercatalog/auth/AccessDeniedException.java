/*
 * Exception that Spring answers with HTTP 403, with its localized message keyed access.denied.ws.
 * The varargs fill the message parameters, and the second constructor also records a cause.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("access.denied.ws")
public class AccessDeniedException extends LocalizationParamValueException {

	public AccessDeniedException(Object... accessParams) {
		super(null, accessParams);
	}

	public AccessDeniedException(Throwable throwable, Object... accessParams) {
		super(throwable, accessParams);
	}
}
