/*
 * Thrown by CacheEngineClient's default refreshLock when a backend can't refresh locks; it passes
 * null to its parent, and an unhandled one makes Spring MVC answer 400.
 */
package com.vmware.endusercatalog.cache.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey(value = "cache.engine.client.implementation.not.found")
public class CacheEngineClientImplementationNotFoundException extends LocalizationParamValueException {

    public CacheEngineClientImplementationNotFoundException() {
        super(null);
    }
}
