/*
 * Raised when setting an app password fails, and Spring answers with 400 Bad Request. The message
 * parameters are the adapter type first, then the app id, with no Throwable.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("setAppPassword.error")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class SetAppPasswordException extends LocalizationParamValueException {

  public SetAppPasswordException(AdapterType adapterType, String appId) {
    super(null, new Object[]{adapterType, appId});
  }
}
