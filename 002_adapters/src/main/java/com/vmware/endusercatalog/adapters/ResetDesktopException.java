/*
 * Raised when a desktop reset fails. Spring answers with 400 Bad Request, and the constructor
 * passes no Throwable and an empty parameter array for resetDesktop.error.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("resetDesktop.error")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ResetDesktopException extends LocalizationParamValueException {

  public ResetDesktopException() {
    super(null, new Object[]{});
  }
}
