/*
 * Immutable request body for a password change, holding the old and new passwords and a list of
 * challenges. Jackson builds it through the nested Builder, using the same property names as JSON
 * keys. When it is serialized, null or empty fields are left out. Both toString methods mask the
 * passwords as *** and print only the challenges.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Request body to the change password flow.
 */
@JsonDeserialize(builder = PasswordChangeRequestDetails.Builder.class)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PasswordChangeRequestDetails {
  private final String oldPassword;
  private final String newPassword;
  private final List<Challenges> challenges;

  /**
   * Package-private so instances come from Builder; values are stored as given with no checks, and
   * the challenges list is kept by reference.
   */
  @SuppressFBWarnings(justification = "generated code")
  PasswordChangeRequestDetails(String oldPassword, String newPassword, List<Challenges> challenges) {
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
    this.challenges = challenges;
  }

  @SuppressFBWarnings(justification = "generated code")
  public static Builder builder() {
    return new Builder();
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public String toString() {
    // Passwords are replaced by asterisks, so this text holds no password; only the challenges
    // list is rendered.
    return "PasswordChangeRequestDetails(oldPassword=***, newPassword=***"
        + ", challenges=" + getChallenges() + ")";
  }

  @SuppressFBWarnings(justification = "generated code")
  public String getOldPassword() {
    return oldPassword;
  }

  @SuppressFBWarnings(justification = "generated code")
  public String getNewPassword() {
    return newPassword;
  }

  @SuppressFBWarnings(justification = "generated code")
  public List<Challenges> getChallenges() {
    return challenges;
  }

  /**
   * With an empty prefix, the JSON keys oldPassword, newPassword and challenges map to the methods
   * of those names; other keys are ignored, and a missing key leaves its field null.
   */
  @JsonPOJOBuilder(withPrefix = "")
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder {
    @SuppressFBWarnings(justification = "generated code")
    private String oldPassword;
    @SuppressFBWarnings(justification = "generated code")
    private String newPassword;
    @SuppressFBWarnings(justification = "generated code")
    private List<Challenges> challenges;

    @SuppressFBWarnings(justification = "generated code")
    public Builder oldPassword(String oldPassword) {
      this.oldPassword = oldPassword;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Builder newPassword(String newPassword) {
      this.newPassword = newPassword;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Builder challenges(List<Challenges> challenges) {
      this.challenges = challenges;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordChangeRequestDetails build() {
      return new PasswordChangeRequestDetails(oldPassword, newPassword, challenges);
    }

    /**
     * Masks passwords the same way as the outer toString.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
      return "PasswordChangeRequestDetails.Builder(oldPassword=***, newPassword=***"
          + ", challenges=" + challenges + ")";
    }
  }
}
