package com.vmware.endusercatalog.mdm.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("mdm.api.unmapped.error")
@ResponseStatus(HttpStatus.FAILED_DEPENDENCY)
/**
 * Specific response code to be set when mdm api errors response can't be parsed into proper error response
 */
public class UnmappedMdmException extends LocalizationParamValueException {
    /**
     * Marked 424. Keeps the failure that stopped the error response from being parsed as the
     * cause.
     */
    public UnmappedMdmException(final Throwable throwable, final Object... msgArgs) {
        super(throwable, msgArgs);
    }

    /**
     * Same 424 status, without a cause.
     */
    public UnmappedMdmException(final Object... msgArgs) {
        super(null, msgArgs);
    }
}
