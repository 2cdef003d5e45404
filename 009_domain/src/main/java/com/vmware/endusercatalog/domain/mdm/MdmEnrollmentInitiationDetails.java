package com.vmware.endusercatalog.domain.mdm;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * {@link MdmEnrollmentInitiationDetails} contains the details required for initiating enrollment for a device.
 *
 */
public class MdmEnrollmentInitiationDetails {

  private final String mdmEnrollmentUrl;

  public MdmEnrollmentInitiationDetails(final String mdmEnrollmentUrl) {
    // A null URL throws IllegalArgumentException. An empty string is accepted.
    Preconditions.checkArgument(Objects.nonNull(mdmEnrollmentUrl), "mdmEnrollmentUrl is null");
    this.mdmEnrollmentUrl = mdmEnrollmentUrl;
  }

  public String getMdmEnrollmentUrl() {
    return mdmEnrollmentUrl;
  }

}
