package com.vmware.endusercatalog.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This exception is thrown to provide more accurate details for the error encountered
 * while processing
 */
@MsgKey("direct.enrollment.unprocessable.entity.error")
@ResponseStatus(HttpStatus.UNPROCESSABLE_ENTITY)
public class MdmDirectEnrollUnprocessableException extends LocalizationParamValueException {

    /**
     * No cause is attached; the arguments go with the message key above, and Spring answers with
     * 422 if this escapes a handler.
     */
    public MdmDirectEnrollUnprocessableException(Object... arguments) {
        super(null, arguments);
    }
}
