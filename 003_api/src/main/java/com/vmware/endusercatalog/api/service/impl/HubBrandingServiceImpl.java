/*
 * Stores a tenant's hub branding as JSON in the branding bucket of the persistence engine, keyed
 * by tenant id, and reads it back marked as customized, falling back to a provider's default
 * branding when none is stored. Add and update first check that any non-blank logo or navigation
 * icon media id exists in the media service. Update and delete then remove media that the stored
 * branding referenced but the new state no longer does. Storage read failures are wrapped as
 * DatabaseException, which the quiet catalog read can turn into the default branding when a
 * per-tenant toggle is on.
 */
package com.vmware.endusercatalog.api.service.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.vmware.endusercatalog.utils.JsonUtils.convertFromJson;
import static com.vmware.endusercatalog.utils.JsonUtils.convertToJson;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.vmware.endusercatalog.api.exception.BrandingMediaNotFoundException;
import com.vmware.endusercatalog.api.exception.BrandingMediaServiceException;
import com.vmware.endusercatalog.api.exception.HubBrandingNotFoundException;
import com.vmware.endusercatalog.api.hub.HubDefaultBrandingProvider;
import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.api.service.HubBrandingService;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The Hub-Branding Service Implementation.
 */
@Service
public class HubBrandingServiceImpl implements HubBrandingService {

    @SuppressFBWarnings(justification = "generated code")
    private final static Logger LOGGER = LoggerFactory.getLogger(HubBrandingServiceImpl.class);

    /**
     * Passed as the user id on every branding bucket call, so branding is kept once per tenant
     * rather than per user.
     */
    private final static String NO_GREENBOX_USER_ID = null;

    @Autowired
    @Qualifier("persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private TogglesService togglesService;

    @Autowired
    private HubDefaultBrandingProvider hubDefaultBrandingProvider;

    @Autowired
    private BrandingMediaService brandingMediaService;

    @Override
    public HubBrandingDetails getBranding(TenantAdapters tenantAdapters) {
        validateTenantAdapters(tenantAdapters);
        final String tenantId = tenantAdapters.getTenantId();
        final Optional<HubBrandingDetails> optHubBrandingDetails = loadBranding(tenantId);

        // A missing record is not an error here; only storage failures from loadBranding
        // propagate, as DatabaseException.
        return optHubBrandingDetails.orElseGet(() -> {
            LOGGER.info("Customized branding is not available for tenant {}, returning default hub branding", tenantId);
            return hubDefaultBrandingProvider.getBranding();
        });
    }

    @Override
    public HubBrandingDetails getBrandingForCatalogQuietly(final TenantAdapters tenantAdapters) {
        // Only DatabaseException is handled: with END_USER_UI_RESILIENCY enabled for the tenant
        // the caller gets the default branding, otherwise the exception is logged and rethrown; a
        // null tenantAdapters still fails with IllegalArgumentException.
        try {
            return this.getBranding(tenantAdapters);
        } catch (DatabaseException ex) {
            LOGGER.error("Failed to get hub-branding for tenantId : {}", tenantAdapters.getTenantId(), ex);
            if (togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.END_USER_UI_RESILIENCY)) {
                return hubDefaultBrandingProvider.getBranding();
            }
            throw ex;
        }
    }

    /**
     * Yields empty when nothing is stored; otherwise the JSON is parsed and rebuilt with
     * customized set to true, so any branding read from storage reports as customized whatever
     * flag the JSON held.
     */
    private Optional<HubBrandingDetails> loadBranding(final String tenantId) {
        final Optional<PersistenceDataHolder> brandingOptional = getBrandingDetailsFromDB(tenantId);
        return brandingOptional
                .map(PersistenceDataHolder::getData)
                .map(brandingJson -> {
                    final HubBrandingDetails hubBrandingDetails = convertFromJson(brandingJson, HubBrandingDetails.class);
                    return hubBrandingDetails.toBuilder().customized(true).build();
                });
    }

    private Optional<PersistenceDataHolder> getBrandingDetailsFromDB(String tenantId) {
        try {
            // Any exception from the engine, checked or unchecked, becomes DatabaseException,
            // which is what getBrandingForCatalogQuietly catches.
            return persistenceEngine.get(BucketType.BRANDING, tenantId, NO_GREENBOX_USER_ID);
        } catch (Exception ex) {
            LOGGER.error("Branding details fetch failed for tenantId : {},  with exception :", tenantId, ex);
            throw new DatabaseException(ex);
        }
    }

    @Override
    public void addBranding(final TenantAdapters tenantAdapters, final HubBrandingDetails hubBrandingDetails) {
        validateForAddOrUpdateBranding(tenantAdapters, hubBrandingDetails);
        final String tenantId = tenantAdapters.getTenantId();
        // Media checks run before anything is written, so an unknown logo or icon id aborts with
        // BrandingMediaNotFoundException and leaves storage untouched; the navigation bar must be
        // set, since its icon is read without a null check.
        validateMediaId(tenantId, hubBrandingDetails.getCompanyLogo());
        validateMediaId(tenantId, hubBrandingDetails.getNavigationBar().getIcon());
        // Set on the caller's object before serialization, so both the stored JSON and the
        // passed-in object carry the flag.
        hubBrandingDetails.setCustomized(true);

        final PersistenceDataHolder persistenceDataHolder = getPersistenceDataHolderForHubBrandingDetails(hubBrandingDetails);
        persistenceEngine.add(BucketType.BRANDING, tenantAdapters.getTenantId(), NO_GREENBOX_USER_ID, persistenceDataHolder);
    }

    @Override
    public void updateBranding(final TenantAdapters tenantAdapters, final HubBrandingDetails hubBrandingDetails) {
        validateForAddOrUpdateBranding(tenantAdapters, hubBrandingDetails);
        final String tenantId = tenantAdapters.getTenantId();
        validateMediaId(tenantId, hubBrandingDetails.getCompanyLogo());
        validateMediaId(tenantId, hubBrandingDetails.getNavigationBar().getIcon());
        // The current branding is needed twice: update refuses to create a missing record, and the
        // old media ids decide what to clean up after the write.
        final Optional<HubBrandingDetails> optHubBrandingDetails = loadBranding(tenantId);

        if (!optHubBrandingDetails.isPresent()) {
            throw new HubBrandingNotFoundException(tenantId);
        }
        optHubBrandingDetails.ifPresent(existingHubBrandingDetails -> {
            hubBrandingDetails.setCustomized(true);
            final PersistenceDataHolder persistenceDataHolder = getPersistenceDataHolderForHubBrandingDetails(hubBrandingDetails);
            // The write comes before any media deletion, so if it throws, the old media that the
            // stored branding still references is left in place.
            persistenceEngine.update(BucketType.BRANDING, tenantAdapters.getTenantId(), NO_GREENBOX_USER_ID, persistenceDataHolder);
            // Ids are compared ignoring case, e.g. old "Logo1" and new "logo1" count as unchanged
            // and the old media is kept; a blank new id with a non-blank old one counts as
            // changed, and the old media is removed.
            if (isMediaChanged(existingHubBrandingDetails.getCompanyLogo(), hubBrandingDetails.getCompanyLogo())) {
                deleteMedia(tenantId, existingHubBrandingDetails.getCompanyLogo());
            }
            if (isMediaChanged(existingHubBrandingDetails.getNavigationBar().getIcon(), hubBrandingDetails.getNavigationBar().getIcon())) {
                deleteMedia(tenantId, existingHubBrandingDetails.getNavigationBar().getIcon());
            }
        });
    }

    @Override
    public void deleteBranding(TenantAdapters tenantAdapters) {
        validateTenantAdapters(tenantAdapters);
        final String tenantId = tenantAdapters.getTenantId();
        // Does nothing when no branding is stored; otherwise the record is removed first, then
        // both referenced media, whose removal failures are only logged.
        final Optional<HubBrandingDetails> optHubBrandingDetails = loadBranding(tenantId);
        optHubBrandingDetails.ifPresent(hubBrandingDetails -> {
            persistenceEngine.delete(BucketType.BRANDING, tenantId, NO_GREENBOX_USER_ID);
            deleteMedia(tenantId, hubBrandingDetails.getCompanyLogo());
            deleteMedia(tenantId, hubBrandingDetails.getNavigationBar().getIcon());
        });
    }

    private void validateForAddOrUpdateBranding(final TenantAdapters tenantAdapters,
            final HubBrandingDetails hubBrandingDetails) {
        validateTenantAdapters(tenantAdapters);
        checkArgument(nonNull(hubBrandingDetails), "Hub branding details can't be null");
    }

    private PersistenceDataHolder getPersistenceDataHolderForHubBrandingDetails(final HubBrandingDetails hubBrandingDetails) {
        final String hubBrandingData = convertToJson(hubBrandingDetails);
        // Every holder is built with the constant 1L as its second argument, for add and update
        // alike.
        return new PersistenceDataHolder(hubBrandingData, 1L);
    }

    private void validateMediaId(final String tenantId, final String mediaId) {
        // Null or blank ids skip the existence check, so branding may be saved without a logo or
        // icon.
        if (isNotBlank(mediaId) && !brandingMediaService.doesMediaExist(tenantId, mediaId)) {
            throw new BrandingMediaNotFoundException(mediaId);
        }
    }

    private boolean isMediaChanged(final String oldMediaId, final String newMediaId) {
        return !StringUtils.equalsIgnoreCase(oldMediaId, newMediaId);
    }

    private void validateTenantAdapters(final TenantAdapters tenantAdapters) {
        checkArgument(nonNull(tenantAdapters), "TenantAdapters can't be null");
    }

    /**
     * Best-effort cleanup: blank ids are skipped, and not-found or media service errors are logged
     * as warnings, so a failed media removal does not fail the branding operation.
     */
    private void deleteMedia(final String tenantId, final String mediaId) {
        try {
            if (isNotBlank(mediaId)) {
                brandingMediaService.delete(tenantId, mediaId);
            }
        } catch (BrandingMediaNotFoundException | BrandingMediaServiceException ex) {
            LOGGER.warn("Unable to delete Branding Media Image", ex);
        }
    }
}
