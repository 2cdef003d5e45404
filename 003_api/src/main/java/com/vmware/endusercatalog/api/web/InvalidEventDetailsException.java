/*
 * Signals unusable event details. When it escapes a handler, Spring answers 400 Bad Request with
 * message key invalid.event.details.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@SuppressWarnings("serial")
@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey(value = "invalid.event.details")
public class InvalidEventDetailsException extends LocalizationParamValueException {

  public InvalidEventDetailsException(Object... args) {
    // No underlying cause exists here, so null is passed as the cause and only the args travel
    // along as params.
    super(null, args);
  }
}
