package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.domain.AdapterType;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("app.installation.failed")
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class InstallationException extends LocalizationParamValueException {

  /**
   * The adapter and the id of the app that could not be installed are the message parameters.
   */
  public InstallationException(AdapterType adapterType, String appId) {
    super(null, adapterType, appId);
  }

  public InstallationException(Throwable cause, AdapterType adapterType, String appId) {
    super(cause, adapterType, appId);
  }
}
