/*
 * Exception that Spring maps to HTTP 403 Forbidden when it escapes a handler, tagged with message
 * key device.blacklisted.error.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("device.blacklisted.error")
public class DeviceBlacklistedException extends LocalizationParamValueException {
	/**
	 * Forwards the arguments with a null Throwable to the superclass.
	 */
	public DeviceBlacklistedException(Object... args) {
		super(null, args);
	}
}
