/*
 * Answers a request with 401 Unauthorized under the message key
 * "authorization.code.failed.retrieval". Its params go to the localization base class with a null
 * cause.
 */
package com.vmware.endusercatalog.ui.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("authorization.code.failed.retrieval")
public class AuthorizationCodeFailedRetrievalException extends LocalizationParamValueException {
    public AuthorizationCodeFailedRetrievalException(final Object... params) {
        super(null, params);
    }
}
