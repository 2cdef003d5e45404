package com.vmware.endusercatalog.utils;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception class marker for identification of problems
 * related the Json serialization and deserialization.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey(value = "json.serialization.error")
public class SerializerException extends LocalizationParamValueException {
    /**
     * Wraps the JSON serialization or deserialization failure as the cause. It is reported as HTTP
     * 500 with the json.serialization.error message key.
     */
    public SerializerException(final Throwable throwable) {
        super(throwable);
    }
}
