/*
 * Carries a user's catalog customization state: load flags, an auth error type, device info, the
 * customization list and an entitlement map keyed by string. The flags, auth error type and device
 * info are final, so they are fixed once built. The list, the map and loadFromDbFailed have
 * setters and can be replaced after construction. Jackson builds instances through the Lombok
 * builder and ignores unknown properties.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * EndUserUICatalogCustomizations value object
 *
 */
@Getter
@ToString
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder", toBuilder=true)
@JsonDeserialize(builder = EndUserUICatalogCustomizations.Builder.class)
public class EndUserUICatalogCustomizations implements Serializable {

    private static final long serialVersionUID = 9010461742577572226L;
    private final boolean areAllEntitlementsLoaded;
    private final boolean areAllProfilesLoaded;
    private final boolean isUserIdMismatch;
    private final AuthErrorType authErrorType;
    private final DeviceInfo deviceInfo;
    private final boolean isBookmarkOrderSet;
    @Setter
    private List<CatalogCustomization> catalogCustomizationList;
    @Setter
    private Map<String, UserEntitlement> userEntitlementMap;
    @Setter
    private boolean loadFromDbFailed;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * Lombok names the builder method isUserIdMismatch after the field, but the generated
         * getter writes the JSON name userIdMismatch; Jackson finds this private alias through its
         * annotation, so that name reads back.
         */
        @JsonProperty("userIdMismatch")
        private Builder userIdMismatch(boolean userIdMismatch) {
            return isUserIdMismatch(userIdMismatch);
        }

        /**
         * Maps the JSON name bookmarkOrderSet onto the builder method isBookmarkOrderSet in the
         * same way.
         */
        @JsonProperty("bookmarkOrderSet")
        private Builder bookmarkOrderSet(boolean bookmarkOrderSet) {
            return isBookmarkOrderSet(bookmarkOrderSet);
        }
    }

}
