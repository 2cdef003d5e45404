/*
 * Signals that no configuration exists for an adapter type; Spring answers with HTTP 404, and the
 * localized message under key adapter.configNotFound receives the adapter type as its only
 * argument.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND)
@MsgKey("adapter.configNotFound")
public class AdapterConfigurationNotFoundException extends LocalizationParamValueException {

  public AdapterConfigurationNotFoundException(AdapterType adapterType) {
    super(null, new Object[] { adapterType });
  }

}
