/*
 * Exception mapped by Spring to HTTP 502 Bad Gateway, tagged with message key mdm.invalid.groupid.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("mdm.invalid.groupid")
public class InvalidGroupException extends LocalizationParamValueException {

	/**
	 * Forwards the arguments with a null Throwable.
	 */
	public InvalidGroupException(Object... args) {
		super(null, args);
	}

	/**
	 * Variant that also hands a Throwable to the superclass.
	 */
	public InvalidGroupException(Throwable throwable, Object... args) {
		super(throwable, args);
	}
}
