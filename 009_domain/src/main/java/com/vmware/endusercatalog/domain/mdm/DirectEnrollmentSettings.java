/*
 * Immutable settings for direct device enrollment, assembled through the nested Builder: an
 * enabled flag, an Android enrollment target mode and an organization group code.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class DirectEnrollmentSettings {
	
  private final boolean enabled;  
  
  private final int androidEnrollmentTargetMode;
  
  private final String enrollmentOrganizationGroupCode;
  
  private DirectEnrollmentSettings(final Builder builder) {
    // The builder keeps enabled as a Boolean, so this check throws IllegalArgumentException when
    // setEnabled was never called; the other two values are unchecked and default to 0 and null.
    Preconditions.checkArgument(Objects.nonNull(builder.enabled), "enabled can't be null.");
    this.enabled = builder.enabled;
    this.androidEnrollmentTargetMode = builder.androidEnrollmentTargetMode;
    this.enrollmentOrganizationGroupCode = builder.enrollmentOrganizationGroupCode;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getAndroidEnrollmentTargetMode() {
    return androidEnrollmentTargetMode;
  }

  public String getEnrollmentOrganizationGroupCode() {
    return enrollmentOrganizationGroupCode;
  }

  public static class Builder {
    /**
     * Boxed so an unset flag stays null and the constructor check can catch it.
     */
    private Boolean enabled;
    private int androidEnrollmentTargetMode;
    private String enrollmentOrganizationGroupCode;
    
    public Builder setEnabled(final boolean enabled) {
      this.enabled = enabled;
      return this;
    }
    
    public Builder setAndroidEnrollmentTargetMode(final int androidEnrollmentTargetMode) {
      this.androidEnrollmentTargetMode = androidEnrollmentTargetMode;
      return this;
    }
    
    public Builder setEnrollmentOrganizationGroupCode(final String enrollmentOrganizationGroupCode) {
      this.enrollmentOrganizationGroupCode = enrollmentOrganizationGroupCode;
      return this;
    }
    
    public DirectEnrollmentSettings build() {
      return new DirectEnrollmentSettings(this);
    }
  }
}
