/*
 * Exception that Spring turns into HTTP 409 Conflict when it escapes a handler, tagged with the
 * mdm.childgroups.redirect message key.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("mdm.childgroups.redirect")
public class ChildGroupRedirectException extends LocalizationParamValueException {

    /**
     * Arguments go to the superclass together with a null Throwable.
     */
    public ChildGroupRedirectException(Object... args) {
        super(null, args);
    }
}
