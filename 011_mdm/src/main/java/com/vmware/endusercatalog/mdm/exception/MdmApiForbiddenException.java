/*
 * Localized exception that Spring MVC answers with 403 Forbidden, tagged with message key
 * mdm.api.forbidden.
 */
package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.api.forbidden")
@ResponseStatus(HttpStatus.FORBIDDEN)
public class MdmApiForbiddenException extends LocalizationParamValueException {
    /**
     * Takes no arguments and passes an empty argument array.
     */
    public MdmApiForbiddenException() {
        super(null, new Object[0]);
    }
}
