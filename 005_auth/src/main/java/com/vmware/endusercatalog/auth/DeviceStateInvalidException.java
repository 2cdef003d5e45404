/*
 * Forbidden (403) exception keyed device.state.invalid. The MDM error handler raises it for the
 * wipe-pending error, with the device id as its only parameter.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("device.state.invalid")
public class DeviceStateInvalidException extends LocalizationParamValueException {
	public DeviceStateInvalidException(Object... args) {
		super(null, args);
	}
}
