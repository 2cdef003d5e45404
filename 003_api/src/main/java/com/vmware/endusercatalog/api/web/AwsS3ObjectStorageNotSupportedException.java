/*
 * Exception that Spring answers with HTTP 403 and a localized message keyed by MsgKey; the
 * constructor passes null as the superclass's first argument and forwards its varargs after it.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.FORBIDDEN)
@MsgKey("on.premise.request.not.supported")
public class AwsS3ObjectStorageNotSupportedException extends LocalizationParamValueException {

    public AwsS3ObjectStorageNotSupportedException(Object... args) {
        super(null, args);
    }
}
