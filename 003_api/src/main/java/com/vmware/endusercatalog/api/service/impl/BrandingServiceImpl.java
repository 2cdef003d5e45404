/*
 * Serves per-tenant branding details from the TENANT_BRANDING cache bucket, filling that bucket
 * from the workspace adapter when the tenant's entry is missing. Reads first check the cache
 * without a lock, then take the tenant's lock and check again before loading, so a thread that
 * waited for the lock does not reload data another thread already stored. refreshCache removes the
 * entry under the same lock and then reloads it. A separate path, used only for hosted
 * deployments, copies default masthead and favicon images from URLs into object storage under
 * fixed file names.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.BrandingService;
import com.vmware.endusercatalog.api.web.AwsS3ObjectStorageNotSupportedException;
import com.vmware.endusercatalog.api.web.InvalidBrandingImageUploadRequestException;
import com.vmware.endusercatalog.api.web.InvalidResourceException;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.DefaultBranding;
import com.vmware.endusercatalog.domain.brand.BrandingDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;
import com.vmware.endusercatalog.storage.object.impl.URLObjectContent;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Implementation of Branding Service
 */
@Service
public class BrandingServiceImpl implements BrandingService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(BrandingServiceImpl.class);

    /**
     * Max age passed to putData for each branding entry, 86400 unless the property is set.
     */
    @Value("${euc.branding.cache.maxAge:86400}")
    private int cacheMaxAge;

    /**
     * Bean that turns the tenant's workspace adapter attributes into BrandingDetails during a
     * cache load.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    @Autowired
    private CacheEngineClient cacheEngineClient;

    /**
     * Optional bean, so this may be unset when no ObjectStorageEngine exists; only uploadImage
     * uses it.
     */
    @Autowired(required = false)
    private ObjectStorageEngine objectStorageEngine;

    /**
     * Image keys accepted in an upload request; keys other than these two are rejected.
     */
    private static final String MASTHEAD_LOGO_URL = "mastheadLogoUrl";
    private static final String FAVICON_URL = "faviconUrl";
    static final String DEFAULT_LOGO_FILE_NAME = "logo-ws1.png";
    static final String FAVICON_FILE_NAME = "favicon.png";
    // This map contains image names and their corresponding file names in object storage.
    private static final Map<String, String> DEFAULT_IMAGES = new HashMap<>();

    static {
        DEFAULT_IMAGES.put(MASTHEAD_LOGO_URL, DEFAULT_LOGO_FILE_NAME);
        DEFAULT_IMAGES.put(FAVICON_URL, FAVICON_FILE_NAME);
    }

    /**
     * Calls populate first, then reads the cache again and turns the stored JSON bytes into
     * BrandingDetails; the result is empty if the load stored nothing, for example when the
     * adapter returned no branding.
     */
    @Override
    public Optional<BrandingDetails> getBrandingDetails(TenantAdapters tenantAdapters) {
        populateCacheFromAdaptersIfNecessary(tenantAdapters);
        return cacheEngineClient.getData(CacheBucketType.TENANT_BRANDING, tenantAdapters.getTenantId())
                .map(eucCacheable -> JsonUtils.convertFromJsonBytes(eucCacheable.getDecodedAndDecompressedCachedData(),
                        BrandingDetails.class));
    }

    /**
     * Refreshes branding information in the cache for a tenant
     *
     * @param tenantAdapters adapters of the tenant
     */
    @Override
    public void refreshCache(TenantAdapters tenantAdapters) {
        // Removal and reload run under one lock so readers that take the lock cannot load an older
        // copy between the two steps; the finally block frees the lock even when the load throws.
        String tenantId = tenantAdapters.getTenantId();
        try {
            // Obtain lock
            cacheEngineClient.lock(CacheBucketType.TENANT_BRANDING, tenantId);
            // clear entire branding cache
            cacheEngineClient.removeData(CacheBucketType.TENANT_BRANDING, tenantId);
            // Get the data from the workspace adapter and re-populate branding cache
            loadBrandingDataFromRepositoryAndStoreInCache(tenantAdapters);
        } finally {
            // release lock
            cacheEngineClient.unlock(CacheBucketType.TENANT_BRANDING, tenantId);
        }
    }

    @Override
    public void uploadDefault(DefaultBranding defaultBranding, boolean hosted) {
        LOGGER.info("Extracting default images from input.");
        // Non-hosted tenants always get an exception, and nothing is uploaded.
        if (hosted) {
            Map<String, String> imagesUrl = getDefaultImageUrls(defaultBranding.getUserPortal().getImages());
            uploadImages(imagesUrl);
        } else {
            LOGGER.error("S3 upload default images: The operation is not supported for on premise tenants.");
            throw new AwsS3ObjectStorageNotSupportedException("Upload default images");
        }
    }

    /**
     * Turns request keys into object-storage file names, keeping each URL, e.g. {faviconUrl: u}
     * becomes {favicon.png: u}. The first unknown key throws with that key, and an empty request
     * map throws "Empty Images", so the result is never empty.
     */
    private Map<String, String> getDefaultImageUrls(Map<String, String> imageUrlsFromRequest) {
        Map<String, String> defaultImages = new HashMap<>();
        imageUrlsFromRequest.forEach((imageKey, imageUrl) -> {
            String imageFileNameInObjectStorage = DEFAULT_IMAGES.get(imageKey);
            if (Objects.nonNull(imageFileNameInObjectStorage)) {
                defaultImages.put(imageFileNameInObjectStorage, imageUrl);
            } else {
                throw new InvalidBrandingImageUploadRequestException(null, imageKey);
            }
        });
        if (defaultImages.isEmpty()) {
            throw new InvalidBrandingImageUploadRequestException(null, "Empty Images");
        }
        return defaultImages;
    }

    /**
     * Uploads one at a time in map order; if one fails the rest are skipped, and images saved
     * earlier stay saved.
     */
    private void uploadImages(Map<String, String> images) {
        images.forEach(this::uploadImage);
    }

    private void uploadImage(final String imageFileNameInS3, final String imageUrl) {
        try {
            final URL requestUrl = new URL(imageUrl);
            final URL url;
            // A file: URL is read as a class path resource, e.g. file:/images/logo.png is looked
            // up through ClassPathResource("/images/logo.png"), and its absolute file path is
            // turned back into a file: URL; any other protocol is used as given.
            if ("file".equalsIgnoreCase(requestUrl.getProtocol())) {
                String newInputFileUrl = requestUrl.getProtocol() + ":" + new ClassPathResource(requestUrl.getPath()).getFile().getAbsolutePath();
                url = new URL(newInputFileUrl);
            } else {
                url = new URL(imageUrl);
            }

            URLObjectContent urlObjectContent = new URLObjectContent(url);
            LOGGER.info("Making save object request to ObjectStorageEngine.");
            objectStorageEngine.saveSystemObject(imageFileNameInS3, urlObjectContent);
        } catch (IOException e) {
            LOGGER.error("Failed to upload image - " + imageFileNameInS3
                    + " from url - " + imageUrl + " due to exception : " + e.getMessage(), e);
            throw new InvalidResourceException(e, imageUrl);
        }
    }

    /**
     * Callers must hold the tenant's TENANT_BRANDING lock; this check is what keeps a waiting
     * thread from reloading.
     */
    private void loadBrandingDataFromRepositoryAndStoreInCache(TenantAdapters tenantAdapters) {
        // Check if branding exist in cache (while waiting for lock other thread could have loaded)
        String tenantId = tenantAdapters.getTenantId();
        Optional<EucCacheable> cacheableOptional = cacheEngineClient.getData(CacheBucketType.TENANT_BRANDING, tenantId);
        if (cacheableOptional.isPresent()) {
            LOGGER.debug("While waiting for lock, some other thread loaded branding data. " +
                    "Branding data exist for tenant {}", tenantId);
            return;
        }
        // Just in case there is an entry in the cache, remove it and re-load.
        cacheEngineClient.removeData(CacheBucketType.TENANT_BRANDING, tenantId);
        LOGGER.debug("Branding Cache does not exist for tenant {}", tenantId);
        // If the tenant has no workspace adapter attributes, an empty BrandingDetails is cached,
        // so later reads hit the cache instead of calling the adapter again.
        Optional<AdapterAttributes> workspaceAdapterAttributes = tenantAdapters.getAdapterAttributes(AdapterType.WORKSPACE,  false);
        Optional<BrandingDetails> brandingOptional = workspaceAdapterAttributes
                .map(workspaceAdapter::getBrandingDetails)
                .orElseGet(() -> Optional.of(new BrandingDetails.Builder().build()));

        // If the adapter returns an empty Optional, nothing is cached and the next read will try
        // to load again.
        brandingOptional.ifPresent(brandingDetails ->
                cacheEngineClient.putData(
                        CacheBucketType.TENANT_BRANDING,
                        tenantId,
                        new EucCacheValue.Builder().withCacheableData(brandingDetails).build(),
                        this.cacheMaxAge
                )
        );
        LOGGER.debug("Loaded branding data to cache for tenant {}", tenantId);
    }

    /**
     * Load branding data from the workspace adapter and store in cache if not present in cache
     *
     * @param tenantAdapters adapters of the tenant
     */
    private void populateCacheFromAdaptersIfNecessary(TenantAdapters tenantAdapters) {
        // Fast path without a lock: when the entry exists, no lock is taken.
        String tenantId = tenantAdapters.getTenantId();
        Optional<EucCacheable> cacheableOptional = cacheEngineClient.getData(CacheBucketType.TENANT_BRANDING, tenantId);
        if (cacheableOptional.isPresent()) {
            LOGGER.debug("Cache branding data exist for user {}", tenantId);
            return;
        }
        try {
            // Obtain lock
            cacheEngineClient.lock(CacheBucketType.TENANT_BRANDING, tenantId);
            // Get the data from the workspace adapter and populate cache
            loadBrandingDataFromRepositoryAndStoreInCache(tenantAdapters);
        } finally {
            // release lock
            cacheEngineClient.unlock(CacheBucketType.TENANT_BRANDING, tenantId);
        }
    }
}
