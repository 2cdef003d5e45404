/*
 * Raised when an application launch fails. Spring answers with 400 Bad Request, and the app name
 * is the only message parameter for the launchApplication.error key.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("launchApplication.error")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class LaunchApplicationException extends LocalizationParamValueException {

  public LaunchApplicationException(final String appName) {
    super(null, new Object[]{appName});
  }
}
