/*
 * Maps to HTTP 500 under the message key "server.unexpected.error". Both constructors hand the
 * localization params to the base class, one with a null cause and one with the given throwable.
 */
package com.vmware.endusercatalog.ui.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("server.unexpected.error")
public class UIGenericException extends LocalizationParamValueException {

  public UIGenericException(final Object... params) {
    super(null, params);
  }

  public UIGenericException(final Throwable exception, final Object... params) {
    super(exception, params);
  }
}
