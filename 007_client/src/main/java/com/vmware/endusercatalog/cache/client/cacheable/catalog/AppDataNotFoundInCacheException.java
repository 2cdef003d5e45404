/*
 * Built from an app id alone: it hands its parent a null cause and the id, and Spring answers with
 * HTTP 409 Conflict when it escapes a request handler.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.CONFLICT)
@MsgKey("appId.not.found.incache")
public class AppDataNotFoundInCacheException extends LocalizationParamValueException {
  public AppDataNotFoundInCacheException(String appId) {
    super(null, appId);
  }
}
