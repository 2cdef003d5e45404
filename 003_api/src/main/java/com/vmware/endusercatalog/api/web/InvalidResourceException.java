/*
 * Signals an invalid resource. When it escapes a handler, Spring answers 400 Bad Request under
 * message key invalid.resource, keeping the triggering cause and params.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@SuppressWarnings("serial")
@ResponseStatus(value = HttpStatus.BAD_REQUEST)
@MsgKey(value = "invalid.resource")
public class InvalidResourceException extends LocalizationParamValueException {

  public InvalidResourceException(Throwable cause, Object... params) {
    super(cause, params);
  }

}
