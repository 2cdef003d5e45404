/*
 * Reports the service as under maintenance, and Spring answers with 503 Service Unavailable. Both
 * constructors forward the varargs params unchanged: the first passes null for the Throwable, the
 * second passes e.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("service.under.maintenance.error")
@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
public class ServiceMaintenanceException extends LocalizationParamValueException {

  public ServiceMaintenanceException(final Object... params) {
    super(null, params);
  }

  public ServiceMaintenanceException(final Throwable e, final Object... params) {
    super(e, params);
  }
}
