/*
 * Signals a missing resource. Spring answers with 404 Not Found, and the constructor passes no
 * Throwable and an empty parameter array.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("resource.not.found")
@ResponseStatus(HttpStatus.NOT_FOUND)
public class ResourceNotFoundException extends LocalizationParamValueException {

  public ResourceNotFoundException() {
    super(null, new Object[]{});
  }
}
