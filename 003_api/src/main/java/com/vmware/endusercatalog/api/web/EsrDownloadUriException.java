package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to be thrown when the download uri cannot be obtained; reported as a bad request.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("esr.download.uri.error")
public class EsrDownloadUriException extends LocalizationParamValueException {
  /**
   * Passes null as the cause. msgParams fill the localized message under key
   * esr.download.uri.error, sent with status 400.
   */
  public EsrDownloadUriException(Object... msgParams) {
    super(null, msgParams);
  }
}
