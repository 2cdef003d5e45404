/*
 * Thrown by the memcached client's refreshLock when rewriting the lock entry fails or reports
 * false, with an optional cause and the key as a parameter; unhandled it yields 500.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey(value = "cache.lock.refresh.failed.error")
public class CacheLockRefreshFailedException extends LocalizationParamValueException {

    public CacheLockRefreshFailedException(Throwable throwable, Object... param) {
        super(throwable, param);
    }
}
