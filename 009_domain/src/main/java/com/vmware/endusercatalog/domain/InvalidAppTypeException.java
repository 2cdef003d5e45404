/*
 * Error for an unsupported app type, answered with HTTP 400 and the localized message under key
 * app.type.invalid, which takes no parameters.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("app.type.invalid")
public class InvalidAppTypeException extends LocalizationParamValueException {
  public InvalidAppTypeException() {
    super(null, new Object[0]);
  }
}
