/*
 * Rejects a request because of its user agent. Unlike the neighbouring 400 exceptions, Spring
 * answers 403 Forbidden, with message key invalid.user.agent.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@SuppressWarnings("serial")
@ResponseStatus(HttpStatus.FORBIDDEN)
@MsgKey("invalid.user.agent")
public class InvalidUserAgentException extends LocalizationParamValueException {

  public InvalidUserAgentException(Object... args) {
    // Null is passed as the cause, so only the args reach the base class.
    super(null, args);
  }

}
