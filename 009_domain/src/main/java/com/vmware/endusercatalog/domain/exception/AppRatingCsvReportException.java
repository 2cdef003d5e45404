/*
 * Signals a failure while producing the app rating CSV report; Spring answers it with HTTP 500,
 * and it carries the appRating.csv.report.error message key plus any given parameters.
 */
package com.vmware.endusercatalog.domain.exception;

import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.localization.MsgKey;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
@MsgKey("appRating.csv.report.error")
public class AppRatingCsvReportException extends LocalizationParamValueException {

  public AppRatingCsvReportException(final Throwable cause, final Object... params) {
    super(cause, params);
  }
}
