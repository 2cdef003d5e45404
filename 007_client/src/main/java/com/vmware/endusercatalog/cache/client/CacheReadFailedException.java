/*
 * Wraps the runtime error raised while the memcached client's getData reads or decodes an entry;
 * an unhandled one makes Spring MVC answer 500.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey(value = "cache.read.failed.error")
public class CacheReadFailedException extends LocalizationParamValueException {

    public CacheReadFailedException(Throwable cause) {
        super(cause);
    }
}
