/*
 * Wraps the error that interrupted or broke a delete in the memcached client's removeData; a
 * delete that merely returns false doesn't raise it.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey(value = "cache.delete.failed.error")
public class DeleteFromCacheFailedException extends LocalizationParamValueException {

    public DeleteFromCacheFailedException(Throwable cause) {
        super(cause);
    }
}
