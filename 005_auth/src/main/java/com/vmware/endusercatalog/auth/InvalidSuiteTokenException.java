/*
 * Unauthorized (401) exception keyed invalid.suiteToken that takes no message parameters. The
 * second constructor keeps the underlying cause.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("invalid.suiteToken")
public class InvalidSuiteTokenException extends LocalizationParamValueException {

	public InvalidSuiteTokenException() {
		super(null);
	}

	public InvalidSuiteTokenException(Throwable throwable) {
		super(throwable);
	}
}
