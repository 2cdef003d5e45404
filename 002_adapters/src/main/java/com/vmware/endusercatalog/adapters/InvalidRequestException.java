/*
 * Rejects a malformed request with 400 and the code "invalid.request".
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("invalid.request")
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidRequestException extends LocalizationParamValueException {

  public InvalidRequestException() {
    // An empty argument array: the localized message has no parameters to fill.
    super(null, new Object[]{});
  }
}
