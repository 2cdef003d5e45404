/*
 * Unauthorized (401) exception keyed auth.invalid.user.context.not.created. It takes whatever
 * message parameters the caller passes and carries no cause.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("auth.invalid.user.context.not.created")
public class UserCatalogContextNotCreatedException extends LocalizationParamValueException {

	public UserCatalogContextNotCreatedException(Object... accessParams) {
		super(null, accessParams);
	}
}
