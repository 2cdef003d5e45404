/*
 * Reports an upstream answer that cannot be used, as 502 with the code "invalid.server.response".
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("invalid.server.response")
@ResponseStatus(HttpStatus.BAD_GATEWAY)
public class InvalidServerResponseException extends LocalizationParamValueException {

  public InvalidServerResponseException() {
    // 502 is at least 500, so the resolver logs this exception's stack trace; no cause is
    // attached.
    super(null, new Object[]{});
  }
}
