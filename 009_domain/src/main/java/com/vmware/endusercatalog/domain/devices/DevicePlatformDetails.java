/*
 * Describes a device's platform as an immutable value built through a fluent Builder. Jackson also
 * uses that Builder to deserialize JSON: it maps each property to the matching with-prefixed
 * setter, calls build, and ignores unknown properties. The constructor rejects a null udid, OS,
 * model or platform type name, then turns the name into a DevicePlatformType constant.
 */
package com.vmware.endusercatalog.domain.devices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonDeserialize(builder = DevicePlatformDetails.Builder.class)
public class DevicePlatformDetails {

    private final String deviceUdid;
    private final String deviceOs;
    private final String deviceModel;
    private final DevicePlatformType devicePlatformType;
    private final boolean deviceAFWCertified;
    private final String deviceModelIdentifier;
    private final String deviceOemInfo;

    /**
     * Public, so a Builder can be passed here directly as well as through build. Validation runs
     * before any field is assigned.
     */
    public DevicePlatformDetails(final Builder builder) {
        validateInputs(
                builder.deviceUdid,
                builder.deviceOs,
                builder.deviceModel,
                builder.devicePlatformType
                );

        this.deviceUdid = builder.deviceUdid;
        this.deviceOs = builder.deviceOs;
        this.deviceModel = builder.deviceModel;
        // Enum valueOf matches the constant name exactly and case-sensitively. "ANDROID" gives
        // ANDROID, but "Android" or "5" throws IllegalArgumentException; the display names and
        // numeric codes in DevicePlatformType play no part here.
        this.devicePlatformType = DevicePlatformType.valueOf(builder.devicePlatformType);
        // A Builder that never sets this flag leaves Java's default of false.
        this.deviceAFWCertified = builder.deviceAFWCertified;
        // Model identifier and OEM info are not validated and may be null.
        this.deviceModelIdentifier = builder.deviceModelIdentifier;
        this.deviceOemInfo = builder.deviceOemInfo;
    }

    /**
     * Checks only for null, so empty strings pass.
     */
    private static void validateInputs(String deviceUdid, 
                                       String deviceOs, 
                                       String deviceModel, 
                                       String devicePlatformType) {
        Preconditions.checkArgument(deviceUdid != null ,"Device udid is null.");
        Preconditions.checkArgument(deviceOs != null,"Device OS  is null.");
        Preconditions.checkArgument(deviceModel != null,"Device Model  is null.");
        Preconditions.checkArgument(devicePlatformType != null,"Device Platform type is null.");
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public DevicePlatformType getDevicePlatformType() {
        return devicePlatformType;
    }

    public boolean isDeviceAFWCertified() {
        return deviceAFWCertified;
    }

    public String getDeviceModelIdentifier() {
        return deviceModelIdentifier;
    }

    public String getDeviceOemInfo() {
        return deviceOemInfo;
    }

    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static class Builder {

        /**
         * Package-private fields that the outer constructor reads directly. Each setter returns
         * this so calls can be chained.
         */
        String deviceUdid;
        String deviceOs;
        String deviceModel;
        String devicePlatformType;
        boolean deviceAFWCertified;
        String deviceModelIdentifier;
        String deviceOemInfo;

        public Builder withDeviceUdid(String deviceUdid) {
            this.deviceUdid = deviceUdid;
            return this;
        }

        public Builder withDeviceOs(String deviceOs) {
            this.deviceOs = deviceOs;
            return this;
        }

        public Builder withDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
            return this;
        }

        public Builder withDevicePlatformType(String devicePlatformType) {
            this.devicePlatformType = devicePlatformType;
            return this;
        }

        public Builder withDeviceAFWCertified(boolean deviceAFWCertified) {
            this.deviceAFWCertified = deviceAFWCertified;
            return this;
        }

        public Builder withDeviceModelIdentifier(String deviceModelIdentifier) {
            this.deviceModelIdentifier = deviceModelIdentifier;
            return this;
        }

        public Builder withDeviceOemInfo(String deviceOemInfo) {
            this.deviceOemInfo = deviceOemInfo;
            return this;
        }

        /**
         * Each call constructs a new DevicePlatformDetails from the current field values, so the
         * same Builder can be changed and built again.
         */
        public DevicePlatformDetails build(){
            return new DevicePlatformDetails(this);
        }
    }

}
