/*
 * Thrown by the memcached client's refreshLock when no lock entry exists for the key; the key
 * follows a null first argument, and an unhandled one yields HTTP 404.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey(value = "cache.lock.not.found.to.refresh")
public class CacheLockNotFoundToRefreshException extends LocalizationParamValueException {

    public CacheLockNotFoundToRefreshException(String key) {
        super(null , key);
    }
}
