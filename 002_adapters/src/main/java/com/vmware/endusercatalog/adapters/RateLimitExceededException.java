/*
 * Raised when an action goes over its rate limit. Spring answers with 429 Too Many Requests, and
 * the action name is the only message parameter.
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("rate.limit.exceeded.error")
@ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
public class RateLimitExceededException extends LocalizationParamValueException {

  public RateLimitExceededException(final String action) {
    super(null, new Object[]{action});
  }
}
