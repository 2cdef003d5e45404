/*
 * Drives the admin console's company-logo upload end to end. Each test registers the ACME tenant
 * and sends a multipart PUT through uploadLogo, which seeds a new admin session for every call.
 * The test then checks either the stored, rescaled image, read back through BrandingMediaService,
 * or the JSON error body. The tenant is the only state the tests share, because uploadLogo builds
 * the whole request itself.
 */
package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertEquals;

import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.domain.UserContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Admin console hub branding: the company logo is read, checked and scaled to fit before
 * it is stored; an upload that is no image is refused with the code's error.
 */
public class HubBrandingLogoTest extends ApiTestSupport {

    @Autowired
    private BrandingMediaService brandingMediaService;

    @Test
    public void companyLogoIsScaledToFitAndStored() throws Exception {
        putTenant(ACME);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1024 by 256 image: the stored copy is expected at 512 by 128, which is half in each
        // direction, so the 4:1 aspect ratio is kept.
        ImageIO.write(new BufferedImage(1024, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        ResponseEntity<String> response = uploadLogo("logo.png", png.toByteArray());
        assertEquals(HttpStatus.OK, response.getStatusCode());
        // The upload's response body is used as the key for the stored media under tenant "acme",
        // so this read only works if the PUT returned that key.
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(
                brandingMediaService.get("acme", response.getBody()).getMediaData()));
        assertEquals(512, stored.getWidth());
        assertEquals(128, stored.getHeight());
    }

    @Test
    public void logoThatIsNoImageIsABadRequest() {
        putTenant(ACME);
        // These bytes are not an image that ImageIO can decode; the expected error message repeats
        // the file name sent with the part.
        ResponseEntity<String> response = uploadLogo("logo.png", "not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        assertEquals("{\"code\":\"image.validation.error\",\"message\":\"The image logo.png is not valid.\"}", response.getBody());
    }

    /** PUT …/companylogo in an admin console session (seeded as the console launch stores it). */
    private ResponseEntity<String> uploadLogo(String fileName, byte[] content) {
        // An admin context of tenant acme (isAdminUser true), stored through putSession so that
        // its id can go in the console cookie.
        UserContext admin = new UserContext.Builder().withTenantCode("acme").withAuthenticatedUserId("bob").withAuthenticatedUserName("bob")
                .withUserAgent("Mozilla/5.0").withToggles(new HashMap<>()).withIsAdminUser(true).build();
        String session = putSession(admin);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The same value t1 is sent both as the EUC_XSRF_TOKEN cookie and as the X-XSRF-TOKEN
        // header, so the two must be changed together.
        headers.add(HttpHeaders.COOKIE, "ADMIN_CONSOLE_CONTEXT=" + session + "; EUC_XSRF_TOKEN=t1");
        headers.add("X-XSRF-TOKEN", "t1");
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name of its own, so getFilename is overridden to send the
        // part as a named file; the name comes back in the validation error.
        form.add("companyLogo", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        return call(HttpMethod.PUT, "acme", "/services/console/api/hub-branding/companylogo", headers, form);
    }
}
