/*
 * Unauthorized (401) exception keyed authorization.invalid.device.not.found. The MDM error handler
 * throws it for the device-config error with adapter type, tenant, device id, device type and
 * error.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("authorization.invalid.device.not.found")
public class DeviceRecordNotFoundException extends LocalizationParamValueException {
	public DeviceRecordNotFoundException(Object... accessParams) {
		super(null, accessParams);
	}
}
