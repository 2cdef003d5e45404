/*
 * Result of a password change: an HTTP status and, optionally, a list of error entries.
 */
package com.vmware.endusercatalog.domain;

import java.util.List;

import org.springframework.http.HttpStatus;

public class PasswordChangeResponseWrapper {
  private final HttpStatus status;
  private List<PasswordChangeErrorResponse> errors;

  public PasswordChangeResponseWrapper(HttpStatus status, List<PasswordChangeErrorResponse> errors) {
    this.status = status;
    this.errors = errors;
  }

  /**
   * Status-only form; getErrors then returns null, not an empty list.
   */
  public PasswordChangeResponseWrapper(HttpStatus status) {
    this.status = status;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public List<PasswordChangeErrorResponse> getErrors() {
    return errors;
  }
}
