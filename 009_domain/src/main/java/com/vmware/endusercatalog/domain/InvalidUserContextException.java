/*
 * Error for an invalid user context, answered with HTTP 401 and the localized message under key
 * userContext.invalid.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("userContext.invalid")
public class InvalidUserContextException extends LocalizationParamValueException {
  public InvalidUserContextException(String paramValue) {
    // The given value becomes the message's only parameter.
    super(null, new Object[] {paramValue});
  }
}
