/*
 * Wraps any failure to turn cache data into or out of its JSON, gzip and Base64 form, keeping the
 * cause; Spring answers with HTTP 500 when it escapes a request handler.
 */
package com.vmware.endusercatalog.cache.client.cacheable;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("cache.serialization.error")
public class CacheableDataSerializationException extends LocalizationParamValueException {
  public CacheableDataSerializationException(Throwable e) {
    super(e);
  }
}
