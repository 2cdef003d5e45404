package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * When com.vmware.endusercatalog.domain.AppDetails is not found for the appId; mapped to HTTP status code 404 - NOT FOUND.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("catalog.appDetailsNotFound")
public class AppDetailsNotFoundException extends LocalizationParamValueException {

  /**
   * The appId becomes the sole message parameter for catalog.appDetailsNotFound. The first super
   * argument is null.
   */
  public AppDetailsNotFoundException(String appId) {
    super(null, new Object[]{appId});
  }
}
