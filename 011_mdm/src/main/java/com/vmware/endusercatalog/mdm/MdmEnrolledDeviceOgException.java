/*
 * Localized exception that Spring MVC answers with 502 Bad Gateway, tagged with message key
 * mdm.enrolled.device.og.error.
 */
package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.enrolled.device.og.error")
@ResponseStatus(HttpStatus.BAD_GATEWAY)
public class MdmEnrolledDeviceOgException extends LocalizationParamValueException {
    /**
     * Forwards the arguments unchanged, with null in the first superclass argument.
     */
    public MdmEnrolledDeviceOgException(Object... msgArgs) {
        super(null, msgArgs);
    }
}
