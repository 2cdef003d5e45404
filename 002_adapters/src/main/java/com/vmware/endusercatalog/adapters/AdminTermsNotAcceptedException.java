/*
 * Turns the identity server's error body into an API error that ApiExceptionResolver answers with
 * 403 and the code "admin.terms.not.accepted".
 */
package com.vmware.endusercatalog.adapters;

import com.fasterxml.jackson.databind.JsonNode;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@MsgKey("admin.terms.not.accepted")
@ResponseStatus(HttpStatus.FORBIDDEN)
public class AdminTermsNotAcceptedException extends LocalizationParamValueException {

  /**
   * The identity server's error body is the only message parameter.
   */
  public AdminTermsNotAcceptedException(JsonNode body) {
    // With no cause and a status under 500, the resolver logs this only as a warning, without a
    // stack trace.
    super(null, body);
  }
}
