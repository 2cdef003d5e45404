/*
 * Answers a request for an unknown user announcement with 404 and the code
 * "invalid.user.announcement".
 */
package com.vmware.endusercatalog.adapters;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("invalid.user.announcement")
@ResponseStatus(HttpStatus.NOT_FOUND)
public class InvalidUserAnnouncementException extends LocalizationParamValueException {

  public InvalidUserAnnouncementException() {
    // An empty argument array: the localized message has no parameters to fill.
    super(null, new Object[]{});
  }
}
