package com.vmware.endusercatalog.db;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Indicates that persisting layer is unable to obtain data because of underlying connectivity failures
 */
@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("bad.gateway.response")
public class UnableToGetDataException extends LocalizationParamValueException {
    /**
     * Reported as HTTP 502 under the bad-gateway key; the arguments become the message parameters.
     */
    public UnableToGetDataException(Object... msgArgs) {
        super(null, msgArgs);
    }
}
