/*
 * Exception mapped by Spring to HTTP 401 Unauthorized, tagged with message key
 * invalid.access.token; the signing key resolver throws it when rejecting a token.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("invalid.access.token")
public class InvalidAccessTokenException extends LocalizationParamValueException {
    /**
     * Keeps the underlying failure as the Throwable and passes an empty argument array.
     */
    public InvalidAccessTokenException(Throwable throwable) {
        super(throwable, new Object[0]);
    }

    /**
     * Same, but with no Throwable.
     */
    public InvalidAccessTokenException() {
        super(null, new Object[0]);
    }
}
