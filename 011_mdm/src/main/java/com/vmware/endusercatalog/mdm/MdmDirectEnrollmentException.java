package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This class is used to return error details when direct
 * enrollment fails at the MDM side.
 */
@MsgKey("direct.enrollment.failed")
@ResponseStatus(HttpStatus.BAD_GATEWAY)
public class MdmDirectEnrollmentException extends LocalizationParamValueException {
    /**
     * Marked 502 because the failure comes from the MDM side; no cause is attached.
     */
    public MdmDirectEnrollmentException(Object... msgArgs) {
        super(null, msgArgs);
    }
}
