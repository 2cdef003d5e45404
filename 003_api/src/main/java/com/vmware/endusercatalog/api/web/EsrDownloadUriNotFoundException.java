/*
 * Exception that Spring turns into a 404 Not Found response, with its localized message taken from
 * the annotated message key and filled from the parameters given to the constructor.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to be thrown when download uri api throws 404.
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
@MsgKey("esr.download.uri.not.found")
public class EsrDownloadUriNotFoundException extends LocalizationParamValueException {
  public EsrDownloadUriNotFoundException(Object... msgParams) {
    super(null, msgParams);
  }
}
