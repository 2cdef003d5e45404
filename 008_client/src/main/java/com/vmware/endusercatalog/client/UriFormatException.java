/*
 * Unchecked wrapper for URI syntax failures; escaping a Spring MVC handler, it becomes a 400
 * response.
 */
package com.vmware.endusercatalog.client;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(code = HttpStatus.BAD_REQUEST)
public class UriFormatException extends RuntimeException {
  public UriFormatException(Throwable cause) {
    super(cause);
  }
}
