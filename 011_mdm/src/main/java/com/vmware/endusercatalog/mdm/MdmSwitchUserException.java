/*
 * Localized exception that Spring MVC answers with 502 Bad Gateway, tagged with message key
 * device.switch.user.failed.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("device.switch.user.failed")
@ResponseStatus(HttpStatus.BAD_GATEWAY)
public class MdmSwitchUserException extends LocalizationParamValueException {
    /**
     * Forwards the arguments unchanged, with null in the first superclass argument.
     */
    public MdmSwitchUserException(Object... msgArgs) {
        super(null, msgArgs);
    }
}
