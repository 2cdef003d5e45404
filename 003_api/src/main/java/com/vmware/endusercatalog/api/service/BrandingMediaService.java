package com.vmware.endusercatalog.api.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.exception.BrandingMediaNotFoundException;
import com.vmware.endusercatalog.domain.brand.BrandingMedia;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public interface BrandingMediaService {

    /**
     * Saves the {@code brandingMedia} with {@code brandingDetails.brandingImage.mediaId} as unique identifier. It would
     * either add a new branding media with {@code mediaId} or override an existing branding media with same
     * {@code mediaId}.
     *
     * @param tenantId      tenant identifier, not null
     * @param brandingMedia branding media to be saved, not null
     */
    void save(String tenantId, BrandingMedia brandingMedia);

    /**
     * Gets the branding media for a given {@code tenantId} and {@code mediaId}.
     *
     * @param tenantId tenant identifier, not null
     * @param mediaId  unique identifier, not null
     * @return {@code BrandingMedia} corresponding to {@code mediaId}
     * @throws BrandingMediaNotFoundException when branding media is not found for {@code tenantId}, {@code mediaId}
     */
    BrandingMedia get(String tenantId, String mediaId);

    /**
     * Deletes a branding media from database where {@code tenantId} and {@code mediaId} matches.
     *
     * @param tenantId tenant identifier, not null
     * @param mediaId  unique identifier, not null
     */
    void delete(String tenantId, String mediaId);

    /**
     * Does the given media exist for the given tenant.
     *
     * @param tenantId tenant identifier, not null
     * @param mediaId  unique identifier, not null
     * @return true, if the media exists for the tenant, false otherwise
     */
    boolean doesMediaExist(String tenantId, String mediaId);

    /**
     * Null, empty and whitespace-only ids all fail with IllegalArgumentException.
     */
    default void validateTenantId(String tenantId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(tenantId), "tenantId can't be blank.");
    }

    /**
     * A blank id fails with IllegalArgumentException. A non-blank id that is not a UUID is
     * reported as BrandingMediaNotFoundException, so a malformed id looks like missing media
     * rather than bad input.
     */
    default void validateMediaId(String mediaId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(mediaId), "mediaId can't be blank.");

        // validate mediaId as a UUID
        try {
            UUID.fromString(mediaId);
        } catch (IllegalArgumentException ex) {
            throw new BrandingMediaNotFoundException(ex);
        }
    }

    /**
     * A null value fails with IllegalArgumentException rather than NullPointerException.
     */
    default void validateBrandingMedia(BrandingMedia brandingMedia) {
        Preconditions.checkArgument(Objects.nonNull(brandingMedia), "brandingMedia can't be null.");
    }
}
