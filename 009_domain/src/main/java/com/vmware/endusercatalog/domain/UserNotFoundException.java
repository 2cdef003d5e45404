/*
 * Exception for a user who cannot be found. Spring's default handling answers with HTTP 401
 * Unauthorized, and the constructor passes null and an empty parameter array to the parent class.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
@MsgKey("user.not.found")
public class UserNotFoundException extends LocalizationParamValueException {

  public UserNotFoundException() {
    super(null, new Object[0]);
  }
}
