/*
 * Signals that a user id could not be matched, answered as HTTP 401 with the "userId.notfound"
 * message key, passing the given ids on as message parameters.
 */
package com.vmware.endusercatalog.workspace;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.UNAUTHORIZED)
@MsgKey("userId.notfound")
public class ExternalUserIdNotFoundException extends LocalizationParamValueException {

    public ExternalUserIdNotFoundException(Object... userId) {
        super(null,userId);
    }
}
