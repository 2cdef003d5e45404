/*
 * Localized exception that Spring MVC answers with 404 Not Found, tagged with message key
 * mdm.invalid.groupid.
 */
package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.invalid.groupid")
@ResponseStatus(HttpStatus.NOT_FOUND)
public class GroupNotFoundException extends LocalizationParamValueException {
    /**
     * Forwards the arguments unchanged, with null in the first superclass argument.
     */
    public GroupNotFoundException(final Object... msgArgs) {
        super(null, msgArgs);
    }
}
