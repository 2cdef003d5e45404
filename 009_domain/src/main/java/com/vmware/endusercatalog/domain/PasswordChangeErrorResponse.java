/*
 * One error in a password change response: an immutable code and description, filled through the
 * mutable Builder.
 */
package com.vmware.endusercatalog.domain;

public class PasswordChangeErrorResponse {
  private final String code;
  private final String description;

  public PasswordChangeErrorResponse(Builder builder) {
    this.code = builder.code;
    this.description = builder.description;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public static class Builder {
    /**
     * Both fields are package-visible and unchecked, so any left unset are null in the built
     * response.
     */
    String code;
    String description;

    public Builder withCode(String code) {
      this.code = code;
      return this;
    }

    public Builder withDescription(String description) {
      this.description = description;
      return this;
    }

    public PasswordChangeErrorResponse build() {
      return new PasswordChangeErrorResponse(this);
    }
  }
}
