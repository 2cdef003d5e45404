/*
 * Signals a rejected suite token; Spring answers with HTTP 401, and the text comes from the
 * "invalid.suiteToken" key, with null passed to the parent constructor.
 */
package com.vmware.endusercatalog.workspace;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
@MsgKey(value = "invalid.suiteToken")
public class InvalidSuiteTokenException extends LocalizationParamValueException {
	public InvalidSuiteTokenException() {
		super(null);
	}
}
