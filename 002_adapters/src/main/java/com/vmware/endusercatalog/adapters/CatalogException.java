/*
 * Signals a failed catalog call at one adapter; ApiExceptionResolver answers it with 500 and the
 * code "catalog.error" and, as the status is 500 or more, logs its stack trace.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.domain.AdapterType;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("catalog.error")
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class CatalogException extends LocalizationParamValueException {

  /**
   * The adapter whose catalog call failed is the message parameter.
   */
  public CatalogException(AdapterType adapterType) {
    // For failures with no underlying exception to attach.
    super(null, adapterType);
  }

  /**
   * Keeps the failure as cause, so it shows in the resolver's error log.
   */
  public CatalogException(Throwable cause, AdapterType adapterType) {
    super(cause, adapterType);
  }
}
