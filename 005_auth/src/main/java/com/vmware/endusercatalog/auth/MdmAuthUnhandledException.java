/*
 * Unauthorized (401) exception keyed authorization.invalid.mdm.comm.error. The MDM error handler
 * throws it for an absent error type or any type other than the two it maps specifically.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("authorization.invalid.mdm.comm.error")
public class MdmAuthUnhandledException extends LocalizationParamValueException {
	public MdmAuthUnhandledException(Object... accessParams) {
		super(null, accessParams);
	}
}
