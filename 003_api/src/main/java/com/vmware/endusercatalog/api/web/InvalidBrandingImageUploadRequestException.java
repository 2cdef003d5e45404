/*
 * Signals a rejected branding image upload. When it escapes a handler, Spring answers 400 Bad
 * Request, and it carries the message key invalid.branding.image.upload.request with its cause and
 * params.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@SuppressWarnings("serial")
@ResponseStatus(HttpStatus.BAD_REQUEST)
@MsgKey("invalid.branding.image.upload.request")
public class InvalidBrandingImageUploadRequestException extends LocalizationParamValueException {

  public InvalidBrandingImageUploadRequestException(Throwable cause, Object... params) {
    super(cause, params);
  }
}
