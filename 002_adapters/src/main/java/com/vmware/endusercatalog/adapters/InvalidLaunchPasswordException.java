/*
 * Rejects a launch password with 400 and the code "invalid.launch.password".
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("invalid.launch.password")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidLaunchPasswordException extends LocalizationParamValueException {

  public InvalidLaunchPasswordException() {
    // An empty argument array: the localized message has no parameters to fill.
    super(null, new Object[]{});
  }
}
