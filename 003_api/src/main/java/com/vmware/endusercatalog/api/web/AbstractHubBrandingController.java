/*
 * Base for hub branding endpoints: it fetches a tenant's branding from HubBrandingService and
 * returns either that branding or an empty one, depending on whether the caller accepts default
 * branding. The plain path uses getBranding. The media path uses getBrandingForCatalogQuietly,
 * applies the same filter, and then rewrites the company logo and navigation bar icon from media
 * ids into download URLs built from the request's base URL. Subclasses call the protected methods
 * and may use the injected service directly.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.HubBrandingService;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.domain.brand.hub.NavigationBarBranding;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Endpoints for retrieving branding definitions for the Workspace One hub.
 */
public abstract class AbstractHubBrandingController extends BaseController {

    @Autowired
    protected HubBrandingService hubBrandingService;

    /**
     * Uses the service's non-quiet lookup, then applies the customization filter, so how failures
     * surface depends on getBranding itself.
     */
    protected HubBrandingDetails getBrandingDetails(TenantAdapters context, boolean defaultBrandingAcceptable) {
        HubBrandingDetails brandingDetails = hubBrandingService.getBranding(context);
        return getBrandingDetails(brandingDetails, defaultBrandingAcceptable);
    }

    /**
     * The filter runs before the link rewrite. An empty branding returned by the filter has no
     * logo or icon, so it comes back with no media links.
     */
    protected HubBrandingDetails getBrandingDetailsWithMediaLinks(TenantAdapters context, boolean defaultBrandingAcceptable, ApiRequest request) {
        HubBrandingDetails hubBrandingDetails = getBrandingForCatalog(context, defaultBrandingAcceptable);
        return updateMediaDownloadUrls(hubBrandingDetails, request);
    }

    protected boolean hasTenantCustomizedBranding(HubBrandingDetails hubBrandingDetails) {
        // BooleanUtils.isTrue maps a null flag to false, so branding whose customized flag was
        // never set counts as not customized.
        return BooleanUtils.isTrue(hubBrandingDetails.isCustomized());
    }

    private HubBrandingDetails getBrandingForCatalog(TenantAdapters context, boolean defaultBrandingAcceptable) {
        HubBrandingDetails brandingDetails = hubBrandingService.getBrandingForCatalogQuietly(context);
        return getBrandingDetails(brandingDetails, defaultBrandingAcceptable);
    }

    private HubBrandingDetails getBrandingDetails(HubBrandingDetails hubBrandingDetails, boolean defaultBrandingAcceptable) {
        // The empty result comes from the builder, not null. For example, with
        // defaultBrandingAcceptable false and isCustomized null, callers get a blank
        // HubBrandingDetails. With defaultBrandingAcceptable true, the input is returned
        // unchanged.
        if (!defaultBrandingAcceptable && !hasTenantCustomizedBranding(hubBrandingDetails)) {
            return HubBrandingDetails.builder().build();
        }
        return hubBrandingDetails;
    }

    private HubBrandingDetails updateMediaDownloadUrls(HubBrandingDetails hubBrandingDetails, ApiRequest request) {
        // Works on a builder copy, so only the logo and icon fields are replaced and every other
        // field keeps its fetched value.
        HubBrandingDetails.Builder brandingBuilder = hubBrandingDetails.toBuilder();

        String companyLogo = hubBrandingDetails.getCompanyLogo();
        // The logo is skipped only when null or empty. Because isNotEmpty is used here, a
        // whitespace-only logo is still turned into a link.
        if (StringUtils.isNotEmpty(companyLogo)) {
            brandingBuilder.companyLogo(buildMediaLink(companyLogo, request));
        }

        // No navigation bar, or an icon that is null, empty or whitespace (isNotBlank), leaves the
        // navigation bar as fetched. Otherwise a rebuilt bar with the linked icon replaces it.
        Optional.ofNullable(hubBrandingDetails.getNavigationBar())
                .filter(barBranding -> StringUtils.isNotBlank(barBranding.getIcon()))
                .ifPresent(barBranding -> {
                    NavigationBarBranding.Builder barBrandingBuilder = barBranding.toBuilder();
                    barBrandingBuilder.icon(buildMediaLink(barBranding.getIcon(), request));
                    brandingBuilder.navigationBar(barBrandingBuilder.build());
                });

        return brandingBuilder.build();
    }

    /**
     * Use the org-specific id of the media file to build a link that can be used to download it.
     *
     * @param mediaId id of the media file
     * @param request the api request providing the base url
     * @return the download link for the media file
     */
    public static String buildMediaLink(String mediaId, ApiRequest request) {
        // Plain concatenation with no encoding of mediaId. For example, base URL B and media id m1
        // give B/services/api/resources/media/m1.
        return new StringBuilder(request.getBaseUrl())
                .append("/services/api/resources/media")
                .append("/")
                .append(mediaId).toString();
    }

}
