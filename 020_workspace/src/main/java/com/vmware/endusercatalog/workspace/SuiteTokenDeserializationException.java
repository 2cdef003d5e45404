/*
 * Wraps a failure to deserialize a suite token, handing the underlying error to the parent;
 * requests that raise it get HTTP 401 with the "suitetoken.deserialization.error" message key.
 */
package com.vmware.endusercatalog.workspace;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
@MsgKey(value = "suitetoken.deserialization.error")
public class SuiteTokenDeserializationException extends LocalizationParamValueException {
	
	public SuiteTokenDeserializationException(Throwable error) {
		super(error);
	}
}
