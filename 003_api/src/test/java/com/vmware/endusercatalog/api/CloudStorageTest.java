/*
 * Checks that the console's branding endpoints write to AWS storage and that the public API reads
 * the same data back. Each test stores acme, makes an admin session by putting a UserContext with
 * the admin flag straight into the cache, skipping the console launch, then looks in the DynamoDB
 * table or S3 bucket directly through DYNAMO_DB and S3 before reading through the API.
 */
package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.util.IOUtils;
import com.vmware.endusercatalog.domain.UserContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
 * Hub branding in the cloud deployment: the branding lands in the
 * DynamoDB table, the logo in the S3 bucket, the tenant on the identity server's storage API and
 * the admin session in memcached.
 */
public class CloudStorageTest extends CloudTestSupport {

    @Test
    public void hubBrandingIsStoredInDynamoDbAndReadBack() {
        putTenant(ACME);
        // An admin session built by adminSession(); the PUT below needs its cookie and CSRF
        // header.
        HttpHeaders headers = adminSession();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "acme", "/services/console/api/hub-branding", headers,
                "{\"welcomeText\":\"Welcome to Acme\",\"navigationBar\":{\"backgroundColor\":\"#102030\"}}").getStatusCode());

        // Reads the table item keyed by tenantId acme, bypassing the API.
        Map<String, AttributeValue> item = DYNAMO_DB.getItem("greenbox-vidm-branding",
                Map.of("tenantId", new AttributeValue("acme"))).getItem();
        // brandingData is a binary attribute; it is decoded as UTF-8 and searched for the text,
        // not compared whole.
        assertTrue(new String(item.get("brandingData").getB().array(), StandardCharsets.UTF_8).contains("Welcome to Acme"));
        // No session headers: the public read needs only the tenant's Host.
        ResponseEntity<String> read = call(HttpMethod.GET, "acme", "/services/api/resources/hub-branding", null, null);
        assertTrue(read.getBody(), read.getBody().contains("\"welcomeText\":\"Welcome to Acme\""));
    }

    @Test
    public void companyLogoIsStoredInS3AndServed() throws Exception {
        putTenant(ACME);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64x32 image encoded as PNG, so the upload carries valid image bytes.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpHeaders headers = adminSession();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A bare ByteArrayResource has no filename; overriding it makes the part carry one, as an
        // uploaded file does.
        form.add("companyLogo", new ByteArrayResource(png.toByteArray()) {
            @Override
            public String getFilename() {
                return "logo.png";
            }
        });
        // The answer body is the id of the stored media.
        String mediaId = call(HttpMethod.PUT, "acme", "/services/console/api/hub-branding/companylogo", headers, form).getBody();

        // The object key is tenants/assets/acme/ followed by the media id.
        byte[] stored = IOUtils.toByteArray(S3.getObject(BUCKET, "tenants/assets/acme/" + mediaId).getObjectContent());
        // rest.exchange is used directly because call() reads the body as a String; the bytes must
        // match exactly.
        ResponseEntity<byte[]> served = rest.exchange("/services/api/resources/media/" + mediaId, HttpMethod.GET,
                new org.springframework.http.HttpEntity<>(host()), byte[].class);
        assertEquals(HttpStatus.OK, served.getStatusCode());
        assertArrayEquals(stored, served.getBody());
    }

    /**
     * Host only, for a request that needs no session.
     */
    private static HttpHeaders host() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, "acme.localhost");
        return headers;
    }

    /** An admin console session, kept in the cache as the console launch stores it. */
    private HttpHeaders adminSession() {
        // Admin flag set; no user UUID is given.
        UserContext admin = new UserContext.Builder().withTenantCode("acme").withAuthenticatedUserId("bob").withAuthenticatedUserName("bob")
                .withUserAgent("Mozilla/5.0").withToggles(new HashMap<>()).withIsAdminUser(true).build();
        String session = putSession(admin);
        HttpHeaders headers = new HttpHeaders();
        // The same value t1 goes in the cookie and in X-XSRF-TOKEN, which is what the CSRF check
        // compares.
        headers.add(HttpHeaders.COOKIE, "ADMIN_CONSOLE_CONTEXT=" + session + "; EUC_XSRF_TOKEN=t1");
        headers.add("X-XSRF-TOKEN", "t1");
        return headers;
    }
}
