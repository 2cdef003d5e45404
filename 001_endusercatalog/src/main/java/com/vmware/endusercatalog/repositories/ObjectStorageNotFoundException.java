/*
 * Signals that the Object Storage Service could not be found, answered as HTTP 404 with a
 * localized message under the key object.storage.not.found.
 */
package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception thrown when the Object Storage Service was not found.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("object.storage.not.found")
public class ObjectStorageNotFoundException extends LocalizationParamValueException {
    /**
     * Hands the cause and message parameters to the localization base class.
     */
    public ObjectStorageNotFoundException(Throwable cause, Object... params) {
        super(cause, params);
    }
}
