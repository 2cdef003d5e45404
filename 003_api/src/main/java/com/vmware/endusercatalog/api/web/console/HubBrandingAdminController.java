/*
 * Admin console endpoints for a tenant's Hub branding: reading the effective branding, saving or
 * resetting the tenant's own settings, and uploading a company logo and a navigation-bar icon.
 * Branding reads and writes go through hubBrandingService and the inherited getBrandingDetails and
 * hasTenantCustomizedBranding helpers. After a save or reset the handler reads the branding again,
 * so the response reflects what was stored. Each upload stores the part's bytes and content type
 * under a fresh random UUID for the tenant and returns that UUID as the response body. Only the
 * company logo is validated and scaled first.
 */
package com.vmware.endusercatalog.api.web.console;

import com.vmware.endusercatalog.api.exception.BrandingMediaServiceException;
import com.vmware.endusercatalog.api.exception.ImageValidationException;
import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.api.web.AbstractHubBrandingController;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.api.web.resources.HubBrandingDetailsResource;
import com.vmware.endusercatalog.domain.brand.BrandingMedia;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.horizon.common.image.Image;
import com.vmware.horizon.common.image.ImageIOException;
import com.vmware.horizon.common.image.ImageSpecification;
import com.vmware.horizon.common.image.ImageSpecificationComplianceException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@Api(tags = { "Console-HubBranding" })
public class HubBrandingAdminController extends AbstractHubBrandingController {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(HubBrandingAdminController.class);

    // Passed as true on every branding read in this class, including the reads that follow a save
    // or reset.
    private static final boolean DEFAULT_BRANDING_ACCEPTABLE = true;

    // Multipart part names the upload endpoints bind to; a client must send the files under
    // exactly these field names.
    public static final String COMPANY_LOGO_REQUEST_PARAM = "companyLogo";

    public static final String NAV_BAR_ICON = "navBarIcon";

    @Autowired
    BrandingMediaService brandingMediaService;

    @GetMapping(value = "/services/console/api/hub-branding", produces = "application/hal+json")
    @ApiOperation(value = "getBrandingDetails", notes = "get HubBranding Details", response = HubBrandingDetailsResource.class)
    public HubBrandingDetailsResource getBrandingDetails(HttpServletRequest request) {
        final HubBrandingDetails hubBrandingDetails = getBrandingDetails(getTenantContext(request), DEFAULT_BRANDING_ACCEPTABLE);
        return new HubBrandingDetailsResource(hubBrandingDetails, getApiRequest(request));
    }

    @DeleteMapping(value = "/services/console/api/hub-branding", produces = "application/hal+json")
    @ApiOperation(value = "resetBranding", notes = "Resets Hub Branding of tenant.")
    public HubBrandingDetailsResource resetBranding(HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        HubBrandingDetails hubBrandingDetails = hubBrandingService.getBranding(tenantAdapters);
        // The delete runs only when the tenant has its own branding, so resetting a tenant that
        // has none changes nothing and still returns the current details.
        if (hasTenantCustomizedBranding(hubBrandingDetails)) {
            hubBrandingService.deleteBranding(tenantAdapters);
        }
        return getHubBrandingDetailsResource(tenantAdapters, getApiRequest(request));
    }

    @PutMapping(value = "/services/console/api/hub-branding", consumes = "application/json", produces = "application/hal+json")
    @ApiOperation(value = "saveBranding", notes = "saves HubBranding for tenant.")
    public HubBrandingDetailsResource saveBranding(@RequestBody HubBrandingDetails newHubBrandingDetails, HttpServletRequest request) {
        TenantAdapters tenantAdapters = getTenantContext(request);
        // The existing branding decides between update and add, so the same PUT creates the
        // tenant's record the first time and updates it afterwards.
        HubBrandingDetails existingHubBrandingDetails = hubBrandingService.getBranding(tenantAdapters);
        if (hasTenantCustomizedBranding(existingHubBrandingDetails)) {
            hubBrandingService.updateBranding(tenantAdapters, newHubBrandingDetails);
        } else {
            hubBrandingService.addBranding(tenantAdapters, newHubBrandingDetails);
        }
        return getHubBrandingDetailsResource(tenantAdapters, getApiRequest(request));
    }

    @PutMapping(value = "/services/console/api/hub-branding/companylogo", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @ApiOperation(value = "uploadCompanyLogo", notes = "Uploads company logo for Hub Branding")
    public String uploadCompanyLogo(@RequestPart(COMPANY_LOGO_REQUEST_PARAM) final MultipartFile companyLogo, final HttpServletRequest request) {
        return saveCompanyLogo(getTenantContext(request), companyLogo);
    }

    @PutMapping(value = "/services/console/api/hub-branding/navbaricon", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @ApiOperation(value = "uploadNavBarIcon", notes = "Uploads Navigation Bar Icon for Hub Branding")
    public String uploadNavBarIcon(@RequestPart(NAV_BAR_ICON) final MultipartFile webIcon, final HttpServletRequest request) {
        // The icon bytes are stored as uploaded, with no image validation or scaling, unlike the
        // company logo.
        return saveImage(getTenantContext(request), webIcon, getMediaContent(webIcon));
    }

    // Shared tail of reset and save: it reads the branding again after the write, so the response
    // reflects what was stored.
    private HubBrandingDetailsResource getHubBrandingDetailsResource(TenantAdapters tenantAdapters, ApiRequest apiRequest) {
        final HubBrandingDetails hubBrandingDetails = getBrandingDetails(tenantAdapters, DEFAULT_BRANDING_ACCEPTABLE);
        return new HubBrandingDetailsResource(hubBrandingDetails, apiRequest);
    }

    private String generateMediaUUID() {
        // A new random id for every upload, so uploading the same file twice returns two different
        // ids.
        return UUID.randomUUID().toString();
    }

    private byte[] getMediaContent(final MultipartFile mediaFile) {
        try {
            // getBytes loads the whole part into memory. An IOException is logged and rethrown as
            // a BrandingMediaServiceException that carries the part's form field name from
            // getName, such as companyLogo, not the uploaded file name.
            return mediaFile.getBytes();
        } catch (final IOException e) {
            LOGGER.error("Unable to read media file.", e);
            throw new BrandingMediaServiceException(e, mediaFile.getName());
        }
    }

    private String saveCompanyLogo(final TenantAdapters tenantAdapters, final MultipartFile companyLogo) {
        try {
            // Decodes the upload as an image under the MOBILE_LOGO specification, scales it, and
            // stores the scaled bytes, so the stored logo can differ in size from the file sent.
            // Read failures and specification violations both become an ImageValidationException
            // naming the original file.
            final byte[] imageBytes = Image.anImage(companyLogo.getOriginalFilename(), ImageSpecification.MOBILE_LOGO,
                    new ByteArrayInputStream(getMediaContent(companyLogo))).scale().getBytes();
            return saveImage(tenantAdapters, companyLogo, imageBytes);
        } catch (final  ImageIOException | ImageSpecificationComplianceException e) {
            throw new ImageValidationException(e, companyLogo.getOriginalFilename());
        }
    }

    private String saveImage(final TenantAdapters tenantAdapters, final MultipartFile mediaFile, final byte[] mediaContent) {
        final String mediaId = generateMediaUUID();
        final BrandingMedia brandingMedia = BrandingMedia.builder()
                .mediaId(mediaId)
                .contentType(mediaFile.getContentType())
                .mediaData(mediaContent)
                .build();
        // The media is stored under the tenant id alone, and the generated mediaId is the only
        // handle returned to the client.
        brandingMediaService.save(tenantAdapters.getTenantId(), brandingMedia);
        return mediaId;
    }
}
