/*
 * Saves, reads, deletes and checks for branding media in object storage, keyed by tenant id and
 * media id. Each public method validates the ids before touching storage, and save also validates
 * the media object. Saving wraps BrandingMedia in an ObjectContent adapter. Reading copies the
 * stored stream fully into a byte array and rebuilds a BrandingMedia from it. Storage failures are
 * turned into BrandingMediaServiceException or BrandingMediaNotFoundException.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.amazonaws.util.IOUtils;
import com.vmware.endusercatalog.api.exception.BrandingMediaNotFoundException;
import com.vmware.endusercatalog.api.exception.BrandingMediaServiceException;
import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.domain.brand.BrandingMedia;
import com.vmware.endusercatalog.repositories.DeleteObjectContentException;
import com.vmware.endusercatalog.repositories.ObjectContentBadRequestException;
import com.vmware.endusercatalog.storage.object.ObjectContent;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BrandingMediaServiceImpl implements BrandingMediaService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(BrandingMediaServiceImpl.class);

    @Autowired
    private ObjectStorageEngine objectStorageEngine;

    @Override
    public void save(final String tenantId, final BrandingMedia brandingMedia) {
        validateTenantId(tenantId);
        // The media object is validated before its id because getMediaId is called on it in the
        // next step.
        validateBrandingMedia(brandingMedia);
        validateMediaId(brandingMedia.getMediaId());

        objectStorageEngine.saveObject(tenantId, brandingMedia.getMediaId(),
                new BrandingMediaObjectContent(brandingMedia));
    }

    @Override
    public BrandingMedia get(final String tenantId, final String mediaId) {
        validateTenantId(tenantId);
        validateMediaId(mediaId);

        // An empty result from storage becomes BrandingMediaNotFoundException; content that is
        // present is converted eagerly, inside the map.
        return objectStorageEngine.getObject(tenantId, mediaId)
                .map(objectContent -> this.toBrandingMedia(mediaId, objectContent))
                .orElseThrow(() -> new BrandingMediaNotFoundException(mediaId));
    }

    private BrandingMedia toBrandingMedia(final String mediaId,
                                          final ObjectContent objectContent) {
        // Try-with-resources closes the stored stream after its whole content has been read into
        // memory; an IOException is logged by media id and rethrown as
        // BrandingMediaServiceException.
        try (final InputStream inputStream = objectContent.getInputStream()) {
            return BrandingMedia.builder()
                    .mediaId(mediaId)
                    .contentType(objectContent.getContentType())
                    .mediaData(IOUtils.toByteArray(inputStream))
                    .build();
        } catch (final IOException ex) {
            LOGGER.error("Error occurred while retrieving branding media from ObjectStore for media " +
                    "Id: {} ", mediaId);
            throw new BrandingMediaServiceException(ex, mediaId);
        }
    }

    @Override
    public void delete(final String tenantId, final String mediaId) {
        validateTenantId(tenantId);
        validateMediaId(mediaId);

        // The two storage exceptions are mapped differently: a failed delete becomes a service
        // error, while a bad request is reported as the media not being found.
        try {
            objectStorageEngine.deleteObject(tenantId, mediaId);
        } catch (final DeleteObjectContentException deleteObjectContentException) {
            throw new BrandingMediaServiceException(deleteObjectContentException, mediaId);
        } catch (final ObjectContentBadRequestException objectContentBadRequestException) {
            throw new BrandingMediaNotFoundException(objectContentBadRequestException, mediaId);
        }
    }

    @Override
    public boolean doesMediaExist(final String tenantId, final String mediaId) {
        validateTenantId(tenantId);
        validateMediaId(mediaId);
        // This method only checks for the media and does no conversion; a read after it can still
        // throw not-found if the object is removed in between.
        return objectStorageEngine.doesObjectExist(tenantId, mediaId);
    }

    /**
     * Adapts BrandingMedia to ObjectContent for saving; every getInputStream call returns a fresh
     * stream over the same byte array, so the content can be read more than once.
     */
    private static class BrandingMediaObjectContent implements ObjectContent {

        private final BrandingMedia brandingMedia;

        public BrandingMediaObjectContent(final BrandingMedia brandingMedia) {
            this.brandingMedia = brandingMedia;
        }

        @Override
        public String getContentType() {
            return brandingMedia.getContentType();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(brandingMedia.getMediaData());
        }
    }
}
