/*
 * Exception mapped by Spring to HTTP 502 Bad Gateway when it escapes a handler, tagged with
 * message key bad.gateway.response.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("bad.gateway.response")
public class InvalidEnrollmentSettingsException extends LocalizationParamValueException {

	/**
	 * Forwards the arguments with a null Throwable to the superclass.
	 */
	public InvalidEnrollmentSettingsException(Object... args) {
		super(null, args);
	}
}
