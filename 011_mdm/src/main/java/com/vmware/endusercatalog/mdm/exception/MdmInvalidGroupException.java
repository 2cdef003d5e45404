/*
 * Localized exception that Spring MVC answers with 401 Unauthorized, tagged with message key
 * mdm.invalid.group.
 */
package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.invalid.group")
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class MdmInvalidGroupException extends LocalizationParamValueException {
    /**
     * Takes no arguments and passes an empty argument array.
     */
    public MdmInvalidGroupException() {
        super(null, new Object[0]);
    }
}
