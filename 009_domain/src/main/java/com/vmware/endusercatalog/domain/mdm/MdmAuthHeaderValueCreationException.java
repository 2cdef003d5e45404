/*
 * Wraps a failure while creating the MDM authorization header value; Spring answers it with HTTP
 * 500 under the mdm.api.credentials.creation.error message key.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("mdm.api.credentials.creation.error")
public class MdmAuthHeaderValueCreationException extends LocalizationParamValueException {

  public MdmAuthHeaderValueCreationException(final Throwable cause) {
    // No message parameters are passed.
    super(cause, new Object[0]);
  }

}
