package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This exception is raised when direct enrollment fails
 * because of an organization group error.
 */
@MsgKey("direct.enrollment.og.error")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class MdmDirectEnrollmentOgException extends LocalizationParamValueException {
    /**
     * Marked 400 for organization group errors; no cause is attached, only message arguments.
     */
    public MdmDirectEnrollmentOgException(Object... arguments) {
        super(null, arguments);
    }
}
