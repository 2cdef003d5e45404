/*
 * Raised when a request fails for a reason other than a 4xx or 5xx response. A request handler
 * that lets it escape answers 502, and msgArgs fill the message keyed by the annotation.
 */
package com.vmware.endusercatalog.client;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_GATEWAY)
@MsgKey("http.client.unmapped.error")
public class UnMappedRestClientException extends LocalizationParamValueException {

  public UnMappedRestClientException(final Throwable cause, final Object... msgArgs) {
    super(cause, msgArgs);
  }

  public UnMappedRestClientException(final Object... msgArgs) {
    // Same as the other constructor, with no cause.
    super(null, msgArgs);
  }
}
