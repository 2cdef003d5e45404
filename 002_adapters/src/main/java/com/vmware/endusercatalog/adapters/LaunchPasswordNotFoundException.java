/*
 * Raised when no password is found for an app launch. Spring answers with 400 Bad Request, and the
 * constructor passes no Throwable and an empty parameter array.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("appLaunch.passwordNotFound.error")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class LaunchPasswordNotFoundException extends LocalizationParamValueException {

  public LaunchPasswordNotFoundException() {
    super(null, new Object[]{});
  }
}
