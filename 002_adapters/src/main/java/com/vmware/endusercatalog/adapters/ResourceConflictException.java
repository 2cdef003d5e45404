/*
 * Signals a resource conflict. Spring answers with 409 Conflict, and the constructor passes no
 * Throwable and an empty parameter array.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("resource.conflict")
@ResponseStatus(HttpStatus.CONFLICT)
public class ResourceConflictException extends LocalizationParamValueException {

  public ResourceConflictException() {
    super(null, new Object[]{});
  }
}
