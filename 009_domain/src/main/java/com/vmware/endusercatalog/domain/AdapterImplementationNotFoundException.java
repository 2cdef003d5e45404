/*
 * Raised when no implementation exists for an adapter type; Spring answers with HTTP 403, and the
 * message under key adapter.implementationNotFound receives the adapter type as its only argument.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.FORBIDDEN)
@MsgKey("adapter.implementationNotFound")
public class AdapterImplementationNotFoundException extends LocalizationParamValueException {

  public AdapterImplementationNotFoundException(AdapterType adapterType) {
    super(null, new Object[] { adapterType });
  }

}
