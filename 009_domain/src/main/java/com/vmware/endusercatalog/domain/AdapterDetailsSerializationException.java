/*
 * Raised when adapter details cannot be serialized, answered with HTTP 502; the constructor's
 * arguments fill the message under key http.client.unmapped.error, and the parent gets null as its
 * first argument.
 */
package com.vmware.endusercatalog.domain;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("http.client.unmapped.error")
public class AdapterDetailsSerializationException extends LocalizationParamValueException {

  public AdapterDetailsSerializationException(Object... msgArgs) {
    super(null, msgArgs);
  }
}
