/*
 * Wraps a single required location group id in an immutable, Serializable value.
 */
package com.vmware.endusercatalog.domain.devices;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class MdmDeviceDetails implements Serializable {

    private static final long serialVersionUID = -6545210085335002696L;

    private final String locationGroupId;

    public MdmDeviceDetails(String locationGroupId) {
        // A null id throws IllegalArgumentException through Guava, but an empty string is
        // accepted.
        Preconditions.checkArgument(locationGroupId != null, "Mdm group id is null." );
        this.locationGroupId = locationGroupId;
    }

    public String getLocationGroupId() {
        return locationGroupId;
    }

}
