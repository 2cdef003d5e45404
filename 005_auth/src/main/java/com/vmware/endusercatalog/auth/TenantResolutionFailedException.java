/*
 * Bad-request (400) exception keyed host.value.ip.address. AuthContext.resolveTenant throws it,
 * with the host value as parameter, both for IP literals and for null or blank hosts.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("host.value.ip.address")
public class TenantResolutionFailedException extends LocalizationParamValueException {
	public TenantResolutionFailedException(Object... args) {
		super(null, args);
	}

	public TenantResolutionFailedException(Throwable throwable, Object... args) {
		super(throwable, args);
	}
}
