/*
 * Downloads one stored branding media item by id for the current tenant, but only when the
 * tenant's HUB_UI toggle is on. The response carries the stored content type as its media type and
 * a public Cache-Control header for 30 days.
 */
package com.vmware.endusercatalog.api.web;

import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.domain.brand.BrandingMedia;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.FeatureToggleOperationNotSupportedException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/services/api/resources/media")
@Api(tags = "Branding")
public class BrandingMediaController extends BaseController {

    /**
     * Thirty days gives a max-age of 30 × 86,400 = 2,592,000 seconds in the Cache-Control header.
     */
    public static final int BRANDING_MEDIA_CACHE_MAX_AGE_IN_DAYS = 30;
    private static final String MEDIA_ID = "mediaId";

    @Autowired
    private BrandingMediaService brandingMediaService;

    @GetMapping(value = "/{" + MEDIA_ID + "}")
    @ApiOperation("Downloads Branding Media")
    public ResponseEntity<byte[]> downloadMedia(@ApiParam("Media Id")
                                                @PathVariable(MEDIA_ID) String mediaId,
                                                HttpServletRequest request) {
        String tenantId = getTenantContext(request).getTenantId();

        // The toggle is checked before the lookup, so tenants without HUB_UI never reach the media
        // service.
        validateHubUIToggleIsEnabled(tenantId);

        BrandingMedia brandingMedia = brandingMediaService.get(tenantId, mediaId);
        return ResponseEntity.ok()
            .contentType(MediaType.valueOf(brandingMedia.getContentType()))
            .cacheControl(CacheControl
                .maxAge(BRANDING_MEDIA_CACHE_MAX_AGE_IN_DAYS, TimeUnit.DAYS)
                .cachePublic())
            .body(brandingMedia.getMediaData());
    }

    /**
     * Throws FeatureToggleOperationNotSupportedException when HUB_UI is off for the tenant.
     */
    private void validateHubUIToggleIsEnabled(String tenantId) {
        if (!togglesService.isFeatureEnabled(tenantId, FeatureType.HUB_UI)) {
            throw new FeatureToggleOperationNotSupportedException();
        }
    }
}
