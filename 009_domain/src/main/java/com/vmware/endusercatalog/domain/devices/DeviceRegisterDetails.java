/*
 * Carries the input for registering a device: an app group, optional group and parent group ids,
 * and platform details. It is deserialized from JSON through the annotated constructor, and
 * unknown properties are skipped. The nested devicePlatformDetails goes through
 * DevicePlatformDetails' own Builder and validation.
 */
package com.vmware.endusercatalog.domain.devices;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DeviceRegisterDetails {

    private final String appGroup;
    private final String groupId;
    private final String parentGroupId;
    private final DevicePlatformDetails devicePlatformDetails;

    @JsonCreator
    public DeviceRegisterDetails(@JsonProperty("appGroup") String appGroup, 
                                 @JsonProperty("groupId") String groupId, 
                                 @JsonProperty("parentGroupId")String parentGroupId,
                                 @JsonProperty("devicePlatformDetails")DevicePlatformDetails devicePlatformDetails) {
        
        // Only the app group and platform details are required; groupId and parentGroupId may be
        // null. A JSON body missing either required property makes Jackson pass null here, so
        // construction fails with IllegalArgumentException.
        Preconditions.checkArgument(appGroup != null,"App group is null.");
        Preconditions.checkArgument(devicePlatformDetails != null,"Device platform details is null.");

        this.appGroup = appGroup;
        this.groupId = groupId;
        this.parentGroupId = parentGroupId;
        this.devicePlatformDetails = devicePlatformDetails;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public DevicePlatformDetails getDevicePlatformDetails() {
        return devicePlatformDetails;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getParentGroupId() {
        return parentGroupId;
    }
}
