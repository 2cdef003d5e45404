package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("launch.access.denied")
@ResponseStatus(HttpStatus.FORBIDDEN)
public class LaunchAccessDeniedException extends LocalizationParamValueException {

  /**
   * The app that may not be launched is the message parameter.
   */
  public LaunchAccessDeniedException(String app) {
    super(null, app);
  }
}
