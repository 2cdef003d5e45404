/*
 * Tests the /services/config operator endpoints through operatorCall, which sends the root
 * tenant's service token and host unless a test passes its own host and token. Results are checked
 * in the HTTP replies and, where a reply cannot show them, directly through the repository, the
 * workspace adapter's customizations and object storage. Tenants and toggles persist between
 * tests, so tests clear what they would collide with first, such as globex's adapters and feature
 * customizations, and restore the system toggles afterwards. Tenant-config notifications reach the
 * cached customizations later than the reply, so awaitCached polls for them.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.api.service.impl.FeatureCustomizationsService;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.storage.object.ObjectStorageEngine;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The operator API under /services/config, called as the operator calls it: a Bearer service token
 * of the root tenant ("127", the first label of euc.workspace.root.url) from the identity server,
 * and the root tenant's host.
 */
public class OperatorApiTest extends ApiTestSupport {

    /**
     * The globex tenant with an MDM adapter at port 19002 and a workspace adapter at port 19001,
     * each with its own access id and secret.
     */
    private static final String GLOBEX = "{\"tenantId\":\"globex\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"globex-api-key\",\"accessId\":\"globex-mdm\","
            + "\"secret\":\"globex-mdm-secret\",\"organizationGroupId\":\"globex\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"globex-svc\",\"secret\":\"globex-svc-secret\"}}";
    /**
     * The root tenant "127" with only a workspace adapter, whose operator-svc credentials are the
     * ones used for the operator token below.
     */
    private static final String ROOT = "{\"tenantId\":\"127\","
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"operator-svc\",\"secret\":\"operator-svc-secret\"}}";
    /**
     * Vendor media types for the toggle PATCH bodies and for tenant-config notification messages.
     */
    private static final String TENANT_TOGGLE = "application/vnd.vmware.catalog.tenant-toggle-v1+json";
    private static final String SYSTEM_TOGGLE = "application/vnd.vmware.catalog.toggle-system-v1+json";
    private static final String MESSAGE = "application/vnd.vmware.horizon.manager.messaging.message+json";

    /**
     * Read directly so that tests can see the tenant customizations as the adapter caches them,
     * not just the HTTP replies.
     */
    @Autowired
    @Qualifier("workspaceAdapter")
    private ResourceAdapter workspaceAdapter;

    /**
     * Where default branding images end up; storedImage reads them back.
     */
    @Autowired
    private ObjectStorageEngine objectStorageEngine;

    @Autowired
    private FeatureCustomizationsService featureCustomizationsService;

    @Test
    public void operatorCreatesReadsUpdatesAndDeletesATenant() {
        // Deleting a tenant keeps its feature customizations, and adding it again would then find them.
        catalogRepository.deleteAllAdapters("globex");
        featureCustomizationsService.deleteFeatureCustomizations("globex");
        String add = "application/vnd.vmware.catalog.tenants-add-v2+json";
        String update = "application/vnd.vmware.catalog.tenants-update-v2+json";

        // Adding globex succeeds once. The same POST a second time is answered with
        // tenant.alreadyExists instead of replacing the tenant.
        assertEquals(HttpStatus.OK, operatorCall(HttpMethod.POST, "/services/config/tenants", add, GLOBEX).getStatusCode());
        // Both adapters, the MDM one completed from the MDM server's system info.
        ResponseEntity<String> got = operatorCall(HttpMethod.GET, "/services/config/tenants/globex", null, null);
        assertThat(got.getBody(), containsString("\"accessId\":\"globex-svc\""));
        assertThat(got.getBody(), containsString("\"organizationGroupId\":\"globex\""));
        assertThat(got.getBody(), containsString("\"productVersion\":\"21.2.0.0\""));
        assertEquals("{\"code\":\"tenant.alreadyExists\",\"message\":\"The tenant globex already exists.\"}",
                operatorCall(HttpMethod.POST, "/services/config/tenants", add, GLOBEX).getBody());

        // The PATCH body's tenantId must match the path, and the workspace part adds tenantName
        // "Globex".
        assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.PATCH, "/services/config/tenants/globex", update,
                "{\"tenantId\":\"globex\",\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"globex-svc\","
                        + "\"secret\":\"globex-svc-secret\",\"tenantName\":\"Globex\"}}").getStatusCode());
        // type=mdm removes only the MDM adapter. The workspace adapter stays, as the next GET
        // shows: the name is kept but "mdm" is gone.
        assertEquals(HttpStatus.NO_CONTENT,
                operatorCall(HttpMethod.DELETE, "/services/config/tenants/globex?type=mdm", null, null).getStatusCode());
        got = operatorCall(HttpMethod.GET, "/services/config/tenants/globex?refreshCache=true", null, null);
        assertThat(got.getBody(), containsString("\"tenantName\":\"Globex\""));
        assertThat(got.getBody(), not(containsString("\"mdm\"")));

        // Deleting the whole tenant makes the next GET a 404 with tenant.notFound.
        assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.DELETE, "/services/config/tenants/globex", null, null).getStatusCode());
        got = operatorCall(HttpMethod.GET, "/services/config/tenants/globex", null, null);
        assertEquals(HttpStatus.NOT_FOUND, got.getStatusCode());
        assertEquals("{\"code\":\"tenant.notFound\",\"message\":\"The tenant globex was not found.\"}", got.getBody());
    }

    @Test
    public void tenantPatchWithAnotherTenantsIdIsABadRequest() {
        // The path names acme but the GLOBEX body carries tenantId globex, so the request is
        // refused before any change.
        putTenant(ACME);
        ResponseEntity<String> response = operatorCall(HttpMethod.PATCH, "/services/config/tenants/acme",
                "application/vnd.vmware.catalog.tenants-update-v2+json", GLOBEX);
        assertEquals(HttpStatus.BAD_REQUEST, response.getStatusCode());
        assertEquals("{\"code\":\"tenant.mismatch\",\"message\":\"The tenant ID acme in the path does not match the tenant ID"
                + " globex in the request body.\"}", response.getBody());
    }

    @Test
    public void operatorGuardWantsARootTenantAdminServiceTokenAndTheRootHost() {
        String path = "/services/config/toggles/system";
        // No token on the root host gives authorization.invalidAccess.
        assertEquals("{\"code\":\"authorization.invalidAccess\",\"message\":\"The access is not authorized.\"}",
                operatorCall(HttpMethod.GET, "127.0.0.1", null, path, null, null).getBody());
        // A token that cannot be parsed fails with a deserialization error rather than as an
        // invalid token.
        assertEquals("{\"code\":\"suitetoken.deserialization.error\",\"message\":\"The token could not be read.\"}",
                operatorCall(HttpMethod.GET, "127.0.0.1", "not-a-token", path, null, null).getBody());
        // Not admin-scoped; admin but of another tenant.
        for (String token : new String[] {serviceToken("operator-user-svc", "operator-user-svc-secret"),
                serviceToken("acme-svc", "acme-svc-secret")}) {
            ResponseEntity<String> response = operatorCall(HttpMethod.GET, "127.0.0.1", token, path, null, null);
            assertEquals(HttpStatus.UNAUTHORIZED, response.getStatusCode());
            assertEquals("{\"code\":\"invalid.suiteToken\",\"message\":\"The token is not valid.\"}", response.getBody());
        }
        // A tenant's own host may reach that tenant's resources, not the system ones.
        String operator = serviceToken("operator-svc", "operator-svc-secret");
        // The operator's own token on acme's host is refused with 403 for the system path. The
        // same token on the same host then reaches acme's toggles once acme exists.
        ResponseEntity<String> response = operatorCall(HttpMethod.GET, "acme.localhost", operator, path, null, null);
        assertEquals(HttpStatus.FORBIDDEN, response.getStatusCode());
        assertEquals("{\"code\":\"config.operation.not.allowed\",\"message\":\"This configuration operation is not allowed.\"}",
                response.getBody());
        putTenant(ACME);
        assertEquals(HttpStatus.OK, operatorCall(HttpMethod.GET, "acme.localhost", operator, "/services/config/tenants/acme/toggles",
                null, null).getStatusCode());
    }

    @Test
    public void operatorSetsTenantAndSystemToggles() {
        putTenant(ACME);
        putTenant(ROOT);
        // The whole system-toggle reply is kept so that the finally block can restore it and the
        // last assertion can compare against it.
        String system = operatorCall(HttpMethod.GET, "/services/config/toggles/system", null, null).getBody();
        // Takes from the first '[' to the first ']', which is the whole toggle array only while
        // its elements contain no brackets. For example,
        // {"toggles":[{"featureName":"X","enabled":true}],...} gives
        // [{"featureName":"X","enabled":true}].
        String systemToggles = system.substring(system.indexOf('['), system.indexOf(']') + 1);
        try {
            // Clears acme's toggles first; the status is not checked, so this also works when none
            // were set.
            operatorCall(HttpMethod.DELETE, "/services/config/tenants/acme/toggles", null, null);
            assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.PATCH, "/services/config/tenants/acme/toggles", TENANT_TOGGLE,
                    "[{\"featureName\":\"PEOPLESEARCH\",\"enabled\":true},{\"featureName\":\"NATIVENAV\",\"enabled\":true}]").getStatusCode());
            String tenant = operatorCall(HttpMethod.GET, "/services/config/tenants/acme/toggles", null, null).getBody();
            assertThat(tenant, containsString("{\"featureName\":\"PEOPLESEARCH\",\"enabled\":true}"));
            assertThat(tenant, containsString("{\"featureName\":\"NATIVENAV\",\"enabled\":true}"));
            // FALLOUT was never set, yet it is listed as disabled, so the tenant list covers
            // features beyond the ones patched.
            assertThat(tenant, containsString("{\"featureName\":\"FALLOUT\",\"enabled\":false}"));

            // The admin-token variants: HZN of an admin of the Host's tenant (and the CSRF cookie/header pair).
            HttpHeaders acmeAdmin = adminHeaders("acme.localhost", serviceToken("acme-svc", "acme-svc-secret"));
            // The tenant comes from the Host header acme.localhost, and the HZN token must be an
            // admin of that tenant.
            assertEquals(HttpStatus.NO_CONTENT, rest.exchange("/services/api/toggles", HttpMethod.PATCH,
                    new HttpEntity<>("[{\"featureName\":\"FALLOUT\",\"enabled\":true}]", acmeAdmin), String.class).getStatusCode());
            assertThat(operatorCall(HttpMethod.GET, "/services/config/tenants/acme/toggles", null, null).getBody(),
                    containsString("{\"featureName\":\"FALLOUT\",\"enabled\":true}"));
            // The tenants/{t} and system variants want the root tenant's admin on a host of the root tenant
            // ("127" here) and then also the root host itself, which here is an IP address: so 403, not 401.
            HttpHeaders rootAdmin = adminHeaders("127.localhost", serviceToken("operator-svc", "operator-svc-secret"));
            HttpHeaders notRootAdmin = adminHeaders("127.localhost", serviceToken("operator-user-svc", "operator-user-svc-secret"));
            for (String path : new String[] {"/services/api/tenants/acme/toggles", "/services/api/toggles/system"}) {
                assertEquals(HttpStatus.FORBIDDEN, rest.exchange(path, HttpMethod.GET, new HttpEntity<>(rootAdmin), String.class)
                        .getStatusCode());
                assertEquals(HttpStatus.UNAUTHORIZED, rest.exchange(path, HttpMethod.GET, new HttpEntity<>(notRootAdmin), String.class)
                        .getStatusCode());
            }

            // Deleting acme's toggles turns PEOPLESEARCH back to disabled; it is not removed from
            // the list.
            assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.DELETE, "/services/config/tenants/acme/toggles", null, null)
                    .getStatusCode());
            assertThat(operatorCall(HttpMethod.GET, "/services/config/tenants/acme/toggles", null, null).getBody(),
                    containsString("{\"featureName\":\"PEOPLESEARCH\",\"enabled\":false}"));
            // After the system toggles are deleted, the reply starts with an empty toggles array.
            assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.DELETE, "/services/config/toggles/system", null, null)
                    .getStatusCode());
            assertThat(operatorCall(HttpMethod.GET, "/services/config/toggles/system", null, null).getBody(),
                    containsString("{\"toggles\":[],"));
        } finally {
            // Runs even if an assertion above fails, so later tests see the original system
            // toggles again.
            operatorCall(HttpMethod.PATCH, "/services/config/toggles/system", SYSTEM_TOGGLE, systemToggles);
        }
        // The full reply must equal the saved one, which shows that the PATCH restored every
        // toggle.
        assertEquals(system, operatorCall(HttpMethod.GET, "/services/config/toggles/system", null, null).getBody());
    }

    @Test
    public void tenantConfigNotificationsUpdateTheCachedCustomizations() throws Exception {
        putTenant(GLOBEX);
        WorkspaceAdapterAttributes globex = catalogRepository.getTenant("globex").get().getAttributes(WorkspaceAdapterAttributes.class);
        // The starting point for the notifications: neither the support tab nor the catalog tab is
        // hidden.
        TenantCustomizations fresh = workspaceAdapter.getTenantCustomizations(globex, "globex", true).get();
        assertFalse(fresh.isHideSupportTab() || fresh.isHideCatalogTab());

        // The newest notification per attribute wins; the tenant id's case does not matter.
        assertEquals(HttpStatus.OK, operatorCall(HttpMethod.POST, "/services/config/tenantConfig/notifications", MESSAGE, message(
                "{\"tenant\":\"GLOBEX\",\"configAttribute\":\"orgHideSupportTab\",\"configValue\":\"true\",\"timestamp\":10},"
                + "{\"tenant\":\"globex\",\"configAttribute\":\"orgHideSupportTab\",\"configValue\":\"false\",\"timestamp\":5},"
                + "{\"tenant\":\"globex\",\"configAttribute\":\"orgCustomTabLabel\",\"configValue\":\"Portal\",\"timestamp\":10}"))
                .getStatusCode());
        // Waits for the label change, which arrives with the same batch. hideSupportTab is then
        // true because the entry with timestamp 10 ("GLOBEX", true) beats the one with timestamp 5
        // (false), even though they are given in the opposite order.
        TenantCustomizations cached = awaitCached(globex, c -> "Portal".equals(c.getCustomTabLabel()));
        assertTrue(cached.isHideSupportTab());

        // Batches that arrive together, each changing another attribute, all keep their change.
        List<CompletableFuture<ResponseEntity<String>>> batches = Stream.of("\"orgCustomTabLabel\",\"configValue\":\"Together\"",
                "\"orgHidePeopleTab\",\"configValue\":\"true\"", "\"orgCustomTabUrl\",\"configValue\":\"http://globex.test/together\"")
                .map(change -> CompletableFuture.supplyAsync(() -> operatorCall(HttpMethod.POST, "/services/config/tenantConfig/notifications",
                        MESSAGE, message("{\"tenant\":\"globex\",\"configAttribute\":" + change + ",\"timestamp\":30}"))))
                .collect(Collectors.toList());
        // Each of the three concurrent POSTs must have been accepted before the cache is polled
        // for all three changes at once.
        for (CompletableFuture<ResponseEntity<String>> batch : batches) {
            assertEquals(HttpStatus.OK, batch.get().getStatusCode());
        }
        awaitCached(globex, c -> "Together".equals(c.getCustomTabLabel()) && c.isHidePeopleTab()
                && "http://globex.test/together".equals(c.getCustomTabUrl()));

        // Operator defaults change only what the tenant keeps at the operator default.
        assertEquals(HttpStatus.OK, operatorCall(HttpMethod.POST, "/services/config/tenantConfig/defaults/notifications", MESSAGE,
                message("{\"configAttribute\":\"orgHideCatalogTab\",\"configValue\":\"true\",\"timestamp\":20},"
                        + "{\"configAttribute\":\"orgHideSupportTab\",\"configValue\":\"false\",\"timestamp\":20}")).getStatusCode());
        // Of the two defaults, only hideCatalogTab takes effect. hideSupportTab stays true because
        // globex set it itself at timestamp 10, so the default false with timestamp 20 does not
        // replace it.
        cached = awaitCached(globex, TenantCustomizations::isHideCatalogTab);
        assertTrue(cached.isHideSupportTab());

        // Clearing globex's cache drops the values from the notifications; the next read gives the
        // label "Globex links" instead of "Together".
        assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.DELETE, "/services/config/tenantCustomizations/globex/cache", null, null)
                .getStatusCode());
        assertEquals("Globex links", workspaceAdapter.getTenantCustomizations(globex, "globex", false).get().getCustomTabLabel());
        // Clearing the cache of an unknown tenant is a 404 with tenant.notFound, not a silent 204.
        ResponseEntity<String> unknown = operatorCall(HttpMethod.DELETE, "/services/config/tenantCustomizations/nosuch/cache", null, null);
        assertEquals(HttpStatus.NOT_FOUND, unknown.getStatusCode());
        assertEquals("{\"code\":\"tenant.notFound\",\"message\":\"The tenant nosuch was not found.\"}", unknown.getBody());
    }

    @Test
    public void operatorStoresTheDefaultBrandingImages() throws Exception {
        String branding = "application/vnd.vmware.catalog.branding-default.v1+json";
        // Both URLs are fetched from the server at port 19001. mastheadLogoUrl is stored as
        // logo-ws1.png and faviconUrl as favicon.png in app-v2/graphics.
        assertEquals(HttpStatus.NO_CONTENT, operatorCall(HttpMethod.PATCH, "/services/config/branding/default", branding,
                "{\"userPortal\":{\"images\":{\"mastheadLogoUrl\":\"http://127.0.0.1:19001/stub/images/logo.png\","
                        + "\"faviconUrl\":\"http://127.0.0.1:19001/stub/images/favicon.png\"}}}").getStatusCode());
        assertArrayEquals(standInImage("logo.png"), storedImage("logo-ws1.png"));
        assertArrayEquals(standInImage("favicon.png"), storedImage("favicon.png"));

        // backgroundUrl is not an accepted image key; the 400 message names the rejected key.
        ResponseEntity<String> unknownKey = operatorCall(HttpMethod.PATCH, "/services/config/branding/default", branding,
                "{\"userPortal\":{\"images\":{\"backgroundUrl\":\"http://127.0.0.1:19001/stub/images/logo.png\"}}}");
        assertEquals(HttpStatus.BAD_REQUEST, unknownKey.getStatusCode());
        assertEquals("{\"code\":\"invalid.branding.image.upload.request\",\"message\":\"The branding image upload request is not valid:"
                + " backgroundUrl\"}", unknownKey.getBody());
    }

    /**
     * Sets the Host that picks the tenant, puts the token in the HZN cookie next to an XSRF
     * cookie, and repeats that XSRF value x1 in the header. The toggle media type is set even on
     * GET calls.
     */
    private static HttpHeaders adminHeaders(String host, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, host);
        headers.set(HttpHeaders.COOKIE, "HZN=" + token + "; EUC_XSRF_TOKEN=x1");
        headers.set("X-XSRF-TOKEN", "x1");
        headers.set(HttpHeaders.CONTENT_TYPE, TENANT_TOGGLE);
        return headers;
    }

    /**
     * Wraps the notifications as a JSON string inside "body", escaping only double quotes. For
     * example, {"a":1} becomes "body":"{\"notifications\":[{\"a\":1}]}", so the notifications must
     * not contain backslashes.
     */
    private static String message(String notifications) {
        return "{\"type\":\"tenantConfig\",\"expiration\":0,\"body\":\"{\\\"notifications\\\":[" + notifications.replace("\"", "\\\"")
                + "]}\"}";
    }

    /** The cached customizations once an update has made the condition true. */
    private TenantCustomizations awaitCached(WorkspaceAdapterAttributes attributes, Predicate<TenantCustomizations> condition)
            throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about five seconds), always for tenant code
        // "globex", before failing.
        for (int i = 0; i < 50; i++) {
            TenantCustomizations cached = workspaceAdapter.getTenantCustomizations(attributes, "globex", false).get();
            if (condition.test(cached)) {
                return cached;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the cached customizations were not updated");
    }

    private byte[] storedImage(String name) throws Exception {
        // The image name is looked up in the "app-v2/graphics" location; get() waits for the
        // storage future.
        return IOUtils.toByteArray(objectStorageEngine.getObject("app-v2/graphics", name).get().getInputStream());
    }

    private static byte[] standInImage(String name) throws Exception {
        // Decodes the base64 text stored under images.<name>.base64 in the /standin-data.json test
        // resource.
        JsonNode data = new ObjectMapper().readTree(ApiTestSupport.class.getResource("/standin-data.json"));
        return Base64.getDecoder().decode(data.path("images").path(name).path("base64").asText());
    }
}
