/*
 * Drives the admin console's endpoints over HTTP, the way the console calls them, for tenant wayne
 * and admin carol. Before each test, launch stores the tenant, sets two toggles and opens a
 * console session. The console helper copies that session's headers into a fresh request under
 * CONSOLE. Tests check status codes, Location and Set-Cookie headers, and substrings of JSON
 * bodies. Some tests change the stored tenant or toggles partway through, and the next launch
 * stores WAYNE and its two toggles again before the next test.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.vmware.endusercatalog.api.service.AppRatingStatisticsService;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** The admin console's jobs, as the console calls them: launched from the MDM console, then with its session cookie. */
public class ConsoleTest extends ApiTestSupport {

    /**
     * Base path of every console endpoint; console and the raw call lines prefix it to their
     * paths.
     */
    private static final String CONSOLE = "/services/console/api";

    /**
     * Flips per-tenant feature toggles, both in setup and within tests that need a feature on or
     * off partway through.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Lets the rating test seed statistics directly, so the report has known counts to look for.
     */
    @Autowired
    private AppRatingStatisticsService appRatingStatisticsService;

    /**
     * Headers of the session opened in launch; console and the logout test copy them into new
     * HttpHeaders, so adding a header for one call never changes this object.
     */
    private HttpHeaders session;

    /**
     * The tenant is stored before the session is opened for it. HUB_UI and END_USER_UI_RESILIENCY
     * are set on every run, so a test that turns resiliency off does not leak that into later
     * tests.
     */
    @Before
    public void launch() {
        putTenant(WAYNE);
        togglesService.addOrUpdateToggles("wayne", List.of(new FeatureInfo("HUB_UI", true), new FeatureInfo("END_USER_UI_RESILIENCY", true)));
        session = consoleSession("wayne", "carol");
    }

    /**
     * Builds headers from the session plus an optional Content-Type and sends the request for
     * tenant wayne under CONSOLE; a null contentType adds no Content-Type header.
     */
    private ResponseEntity<String> console(HttpMethod method, String path, String contentType, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.addAll(session);
        if (contentType != null) {
            headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        return call(method, "wayne", CONSOLE + path, headers, body);
    }

    /**
     * Covers the full session cycle: a valid MDM admin token gives a 302 to the console page and a
     * CONSOLE_LAUNCH_SOURCE=mdm cookie, the session then identifies carol as an admin, and logout
     * ends it.
     */
    @Test
    public void launchWithMdmAdminTokenOpensASessionForTheAdmin() {
        ResponseEntity<String> launched = launchConsole("wayne", "carol", mdmAdminToken("wayne", "carol", null), null);
        assertEquals(HttpStatus.FOUND, launched.getStatusCode());
        assertEquals("/catalog-portal/admin-console", launched.getHeaders().getLocation().toString());
        assertThat(launched.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("CONSOLE_LAUNCH_SOURCE=mdm;"));

        assertThat(console(HttpMethod.GET, "/users/current", null, null).getBody(), startsWith("{\"userName\":\"carol\",\"adminUser\":true,"));
        // The console root is fetched with no session headers at all and still lists the logout
        // link.
        assertThat(call(HttpMethod.GET, "wayne", CONSOLE, null, null).getBody(), containsString("\"consoleLogOut\":{\"href\""));

        HttpHeaders logout = new HttpHeaders();
        logout.addAll(session);
        // The ORIGINATION_URL cookie supplies the logout redirect target checked two lines below.
        logout.add(HttpHeaders.COOKIE, "ORIGINATION_URL=http://127.0.0.1:19002/AirWatch/aa/#/hubconfigurations");
        ResponseEntity<String> loggedOut = call(HttpMethod.GET, "wayne", CONSOLE + "/logout", logout, null);
        assertEquals(HttpStatus.FOUND, loggedOut.getStatusCode());
        assertEquals("http://127.0.0.1:19002/AirWatch/aa/#/hubconfigurations", loggedOut.getHeaders().getLocation().toString());
        // The same session cookie now gets 401, so logout removed the session on the server and
        // did not just clear a cookie in the response.
        assertEquals(HttpStatus.UNAUTHORIZED, console(HttpMethod.GET, "/users/current", null, null).getStatusCode());
    }

    /**
     * Each failed launch redirects back to the console page with an error code, or answers 400,
     * and sets no ADMIN_CONSOLE_CONTEXT cookie.
     */
    @Test
    public void launchWithoutAValidTokenRedirectsWithoutASession() {
        // The token is issued for tenant acme but presented to wayne, which gives
        // invalid.access.token.
        ResponseEntity<String> otherTenant = launchConsole("wayne", "bob", mdmAdminToken("acme", "bob", null), null);
        assertEquals("/catalog-portal/admin-console?errorMessageCode=invalid.access.token", otherTenant.getHeaders().getLocation().toString());
        assertThat(otherTenant.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), not(containsString("ADMIN_CONSOLE_CONTEXT")));

        // A token for a user of the right tenant who is outside the allowed group gives a separate
        // code, mdm.invalid.group.
        ResponseEntity<String> otherGroup = launchConsole("wayne", "gina", mdmAdminToken("wayne", "gina", null), null);
        assertEquals("/catalog-portal/admin-console?errorMessageCode=mdm.invalid.group", otherGroup.getHeaders().getLocation().toString());

        ResponseEntity<String> noCredentials = launchConsole("wayne", "carol", null, null);
        assertEquals(HttpStatus.BAD_REQUEST, noCredentials.getStatusCode());
        assertThat(noCredentials.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), not(containsString("ADMIN_CONSOLE_CONTEXT")));

        // The regex deletes the whole "mdm":{...}, member from the tenant JSON. This works only
        // because that object has no nested braces, since [^}]* stops at the first closing brace.
        putTenant(WAYNE.replaceAll("\"mdm\":\\{[^}]*\\},", ""));
        ResponseEntity<String> noMdm = launchConsole("wayne", "carol", mdmAdminToken("wayne", "carol", null), null);
        // Without MDM settings the launch sends the admin to the MDM directory settings page. The
        // # in that URL arrives as %23, so it stays inside the redirectUrl value and does not
        // become a fragment of the console URL.
        assertEquals("/catalog-portal/admin-console?redirectUrl=http://127.0.0.1:19002/AirWatch/%23/AirWatch/Settings/ExternalDirectoryIntegration",
                noMdm.getHeaders().getLocation().toString());
    }

    /**
     * A request with no cookie and one whose ADMIN_CONSOLE_CONTEXT names no stored session are
     * both refused with 401.
     */
    @Test
    public void consoleCallsWithoutOrWithAStaleSessionAreUnauthorized() {
        ResponseEntity<String> missing = call(HttpMethod.GET, "wayne", CONSOLE + "/hub-branding", null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, missing.getStatusCode());
        HttpHeaders stale = new HttpHeaders();
        stale.add(HttpHeaders.COOKIE, "ADMIN_CONSOLE_CONTEXT=no-such-session");
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "wayne", CONSOLE + "/hub-branding", stale, null).getStatusCode());
    }

    /**
     * Runs the branding lifecycle: save JSON, upload two images, reference them, reject a
     * non-image, then reset, which also removes the uploaded media.
     */
    @Test
    public void hubBrandingIsSavedResetAndItsImagesServed() throws Exception {
        // Resets first so the test starts from default branding, whatever earlier tests stored for
        // wayne.
        console(HttpMethod.DELETE, "/hub-branding", null, null);
        ResponseEntity<String> saved = console(HttpMethod.PUT, "/hub-branding", MediaType.APPLICATION_JSON_VALUE,
                "{\"welcomeText\":\"Hello Wayne\",\"navigationBar\":{\"backgroundColor\":\"#112233\",\"typeAndIconColor\":\"#FFFFFF\"}}");
        assertThat(saved.getBody(), containsString("\"welcomeText\":\"Hello Wayne\""));
        assertThat(saved.getBody(), containsString("\"backgroundColor\":\"#112233\""));
        assertThat(console(HttpMethod.GET, "/hub-branding", null, null).getBody(), containsString("\"customized\":true"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 1024x256 PNG. The logo is served back 512 wide, so logo uploads are scaled down,
        // while the nav bar icon below comes back byte for byte.
        ImageIO.write(new BufferedImage(1024, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        // The upload's response body is the new media id itself, which then serves as the path
        // segment under /services/api/resources/media.
        String logoId = console(HttpMethod.PUT, "/hub-branding/companylogo", MediaType.MULTIPART_FORM_DATA_VALUE, image("companyLogo", png.toByteArray())).getBody();
        // The media is fetched with only a Host header and no session cookie.
        ResponseEntity<byte[]> logo = rest.exchange("/services/api/resources/media/" + logoId, HttpMethod.GET,
                new HttpEntity<>(host("wayne")), byte[].class);
        assertEquals(MediaType.IMAGE_PNG, logo.getHeaders().getContentType());
        assertEquals(512, ImageIO.read(new java.io.ByteArrayInputStream(logo.getBody())).getWidth());

        String iconId = console(HttpMethod.PUT, "/hub-branding/navbaricon", MediaType.MULTIPART_FORM_DATA_VALUE, image("navBarIcon", png.toByteArray())).getBody();
        assertArrayEquals(png.toByteArray(), rest.exchange("/services/api/resources/media/" + iconId, HttpMethod.GET,
                new HttpEntity<>(host("wayne")), byte[].class).getBody());
        console(HttpMethod.PUT, "/hub-branding", MediaType.APPLICATION_JSON_VALUE,
                "{\"companyLogo\":\"" + logoId + "\",\"welcomeText\":\"Hi\",\"navigationBar\":{\"icon\":\"" + iconId + "\"}}");
        String updated = console(HttpMethod.GET, "/hub-branding", null, null).getBody();
        // startsWith depends on companyLogo being serialized first and welcomeText second.
        assertThat(updated, startsWith("{\"companyLogo\":\"" + logoId + "\",\"welcomeText\":\"Hi\""));
        assertThat(updated, containsString("\"icon\":\"" + iconId + "\""));

        // These bytes are refused with 400 although the part declares image/png, so the upload's
        // content is checked and not only its declared type.
        ResponseEntity<String> notAnImage = console(HttpMethod.PUT, "/hub-branding/companylogo", MediaType.MULTIPART_FORM_DATA_VALUE,
                image("companyLogo", "not a picture".getBytes(StandardCharsets.UTF_8)));
        assertEquals(HttpStatus.BAD_REQUEST, notAnImage.getStatusCode());
        assertThat(notAnImage.getBody(), startsWith("{\"code\":\"image.validation.error\""));

        ResponseEntity<String> reset = console(HttpMethod.DELETE, "/hub-branding", null, null);
        assertThat(reset.getBody(), containsString("\"customized\":false"));
        // After the reset the old logo id answers 404 with the branding.mediaNotFound.error body,
        // so reset deleted the stored media as well as the settings.
        ResponseEntity<String> gone = call(HttpMethod.GET, "wayne", "/services/api/resources/media/" + logoId, null, null);
        assertEquals(HttpStatus.NOT_FOUND, gone.getStatusCode());
        assertEquals("{\"code\":\"branding.mediaNotFound.error\",\"message\":\"The branding media " + logoId + " was not found.\"}", gone.getBody());
    }

    /**
     * Names the tenant only through the Host header, as wayne.localhost for wayne, for requests
     * sent straight through rest rather than through call.
     */
    private static HttpHeaders host(String tenant) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, tenant + ".localhost");
        return headers;
    }

    /**
     * Builds a one-part multipart form with a PNG content type. The anonymous ByteArrayResource
     * returns a filename because Spring's form converter writes a part without one as a plain
     * field rather than as a file upload.
     */
    private static MultiValueMap<String, Object> image(String part, byte[] bytes) {
        HttpHeaders partHeaders = new HttpHeaders();
        partHeaders.setContentType(MediaType.IMAGE_PNG);
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add(part, new HttpEntity<>(new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "logo.png";
            }
        }, partHeaders));
        return form;
    }

    /**
     * Catalog customizations accept only their vendor media type. POST creates them once (201,
     * then 409), PUT replaces them, and DELETE answers 204.
     */
    @Test
    public void catalogCustomizationsAreCreatedReplacedAndDeleted() {
        String type = "application/vnd.vmware.catalog.customizations.catalog+json";
        // Clears stored customizations so the first POST meets none and can return 201 rather than
        // 409.
        console(HttpMethod.DELETE, "/catalogCustomizations", null, null);
        String two = "{\"catalogCustomizationList\":[{\"name\":\"Promotions\",\"customizationStatus\":\"ENABLED\",\"customizationValues\":[]},"
                + "{\"name\":\"Featured\",\"customizationStatus\":\"DISABLED\",\"customizationValues\":[]}]}";
        assertEquals(HttpStatus.CREATED, console(HttpMethod.POST, "/catalogCustomizations", type, two).getStatusCode());
        assertEquals(HttpStatus.CONFLICT, console(HttpMethod.POST, "/catalogCustomizations", type, two).getStatusCode());
        // Fields the request left out come back filled in, with description null and internal
        // false.
        assertThat(console(HttpMethod.GET, "/catalogCustomizations", null, null).getBody(),
                containsString("{\"name\":\"Featured\",\"description\":null,\"internal\":false,\"customizationStatus\":\"DISABLED\""));

        console(HttpMethod.PUT, "/catalogCustomizations", type, two.replace("DISABLED", "ENABLED"));
        assertThat(console(HttpMethod.GET, "/catalogCustomizations", null, null).getBody(),
                containsString("{\"name\":\"Featured\",\"description\":null,\"internal\":false,\"customizationStatus\":\"ENABLED\""));
        // NEW is not an accepted customizationStatus, so the replacement is refused with 400.
        ResponseEntity<String> bad = console(HttpMethod.PUT, "/catalogCustomizations", type, two.replace("DISABLED", "NEW"));
        assertEquals(HttpStatus.BAD_REQUEST, bad.getStatusCode());

        // Values naming apps and categories are shown with their catalog details; unknown ones are reported.
        console(HttpMethod.PUT, "/catalogCustomizations", type, two.replace("\"customizationValues\":[]}]", "\"customizationValues\":["
                + "{\"customizationEntityType\":\"APPLICATION\",\"identifier\":\"WORKSPACE-1a1a1a1a-0000-0000-0000-000000000002-Web-WebAppLink\"},"
                + "{\"customizationEntityType\":\"APPLICATION\",\"identifier\":\"MDM-101-Native-Public\"},"
                + "{\"customizationEntityType\":\"APPLICATION\",\"identifier\":\"MDM-999-Native-Public\",\"displayAlias\":\"Timesheets\"},"
                + "{\"customizationEntityType\":\"CATEGORY\",\"identifier\":\"Finance\"}]}]"));
        // The replace in the PUT above targets only the Featured entry, because only its
        // "customizationValues":[] is followed by }] while Promotions' is followed by },. Known
        // identifiers come back with their catalog name and categories. The unknown MDM-999 app is
        // reported under Featured by its displayAlias, Timesheets.
        String composite = console(HttpMethod.GET, "/catalogCustomizations", null, null).getBody();
        assertThat(composite, containsString("\"WORKSPACE-1a1a1a1a-0000-0000-0000-000000000002-Web-WebAppLink\":{\"name\":\"Payroll\",\"categoryNames\":[\"Finance\",\"HR\"]"));
        assertThat(composite, containsString("\"MDM-101-Native-Public\":{\"name\":\"Mail\""));
        assertThat(composite, containsString("\"CATEGORY\":{\"Finance\":{\"name\":\"Finance\""));
        assertThat(composite, containsString("\"customizationErrors\":{\"Featured\":[\"These apps were not found in the catalog: Timesheets\"]}"));

        assertEquals(HttpStatus.NO_CONTENT, console(HttpMethod.DELETE, "/catalogCustomizations", null, null).getStatusCode());
        // After DELETE the GET still returns a list that starts with Promotions.
        assertThat(console(HttpMethod.GET, "/catalogCustomizations", null, null).getBody(), containsString("\"catalogCustomizationList\":[{\"name\":\"Promotions\""));
        // The same body sent as plain application/json is refused with 415.
        assertEquals(HttpStatus.UNSUPPORTED_MEDIA_TYPE, console(HttpMethod.POST, "/catalogCustomizations", MediaType.APPLICATION_JSON_VALUE, two).getStatusCode());
    }

    /**
     * Feature customizations follow the same create, conflict, replace and delete rules, and their
     * GET falls back to defaults after a delete.
     */
    @Test
    public void featureCustomizationsAreCreatedReplacedAndDeleted() {
        String type = "application/vnd.vmware.catalog.customizations.feature+json";
        console(HttpMethod.DELETE, "/featureCustomizations", null, null);
        // The supported types come back in this fixed order; containsString on the whole array
        // checks both membership and order.
        assertThat(console(HttpMethod.GET, "/featureCustomizations/supportedTypes", null, null).getBody(),
                containsString("[\"PEOPLE_SEARCH\",\"IN_APP_NOTIFICATIONS\",\"USER_RATING\",\"HIDE_VIRTUAL_APPS_ON_MOBILE\",\"CUSTOM_TAB\",\"HUB_BROWSER\"]"));
        String body = "{\"featureCustomizationMap\":{\"PEOPLE_SEARCH\":{\"enabled\":true},\"USER_RATING\":{\"enabled\":false}}}";
        ResponseEntity<String> created = console(HttpMethod.POST, "/featureCustomizations", type, body);
        assertEquals(HttpStatus.CREATED, created.getStatusCode());
        // The Location header is absolute and built from the request's host and port, with the
        // catalog-portal context path in front of the console path.
        assertEquals("http://wayne.localhost:80/catalog-portal/services/console/api/featureCustomizations", created.getHeaders().getLocation().toString());
        assertEquals(HttpStatus.CONFLICT, console(HttpMethod.POST, "/featureCustomizations", type, body).getStatusCode());
        String stored = console(HttpMethod.GET, "/featureCustomizations", null, null).getBody();
        assertThat(stored, containsString("\"PEOPLE_SEARCH\":{\"enabled\":true"));
        assertThat(stored, containsString("\"USER_RATING\":{\"enabled\":false"));

        // Replacing false with true turns USER_RATING on in the stored customizations.
        console(HttpMethod.PUT, "/featureCustomizations", type, body.replace("false", "true"));
        assertThat(console(HttpMethod.GET, "/featureCustomizations", null, null).getBody(), containsString("\"USER_RATING\":{\"enabled\":true"));
        assertEquals(HttpStatus.NO_CONTENT, console(HttpMethod.DELETE, "/featureCustomizations", null, null).getStatusCode());
        // PEOPLE_SEARCH was stored as true but now reads false, so after DELETE the GET returns
        // defaults.
        assertThat(console(HttpMethod.GET, "/featureCustomizations", null, null).getBody(), containsString("\"PEOPLE_SEARCH\":{\"enabled\":false"));
    }

    /**
     * With HUB_MOBILE_FLOWS_INTEGRATION off, the config PUT is forbidden and the console root
     * omits the config link. With it on, the config can be set, read and deleted.
     */
    @Test
    public void mobileFlowsConfigNeedsItsToggle() {
        String type = "application/vnd.vmware.hubservices.mobileflows.config+json";
        togglesService.addOrUpdateToggles("wayne", List.of(new FeatureInfo("HUB_MOBILE_FLOWS_INTEGRATION", false)));
        ResponseEntity<String> blocked = console(HttpMethod.PUT, "/mobileflows/config", type, "{\"serviceUrl\":\"http://127.0.0.1:19009\"}");
        assertEquals(HttpStatus.FORBIDDEN, blocked.getStatusCode());
        assertEquals("{\"code\":\"operation.blocked\",\"message\":\"This operation is not allowed.\"}", blocked.getBody());
        assertThat(call(HttpMethod.GET, "wayne", CONSOLE, null, null).getBody(), not(containsString("mobileflows/config")));

        togglesService.addOrUpdateToggles("wayne", List.of(new FeatureInfo("HUB_MOBILE_FLOWS_INTEGRATION", true)));
        assertEquals(HttpStatus.NO_CONTENT, console(HttpMethod.PUT, "/mobileflows/config", type, "{\"serviceUrl\":\"http://127.0.0.1:19009\"}").getStatusCode());
        assertThat(call(HttpMethod.GET, "wayne", CONSOLE, null, null).getBody(), containsString("\"mobileFlowsConfig\":{\"href\""));
        assertThat(console(HttpMethod.GET, "/mobileflows/config", null, null).getBody(), containsString("\"serviceUrl\":\"http://127.0.0.1:19009\""));
        // Its status is not checked; the following GET shows the unparseable URL did not replace
        // the stored one.
        console(HttpMethod.PUT, "/mobileflows/config", type, "{\"serviceUrl\":\"not a url\"}");
        assertThat(console(HttpMethod.GET, "/mobileflows/config", null, null).getBody(), containsString("\"serviceUrl\":\"http://127.0.0.1:19009\""));
        assertEquals(HttpStatus.NO_CONTENT, console(HttpMethod.DELETE, "/mobileflows/config", null, null).getStatusCode());
        // After DELETE the GET answers with the not-configured error body, naming the tenant,
        // rather than an empty config.
        assertEquals("{\"code\":\"mobile.flows.service.not.configured\",\"message\":\"Mobile Flows is not configured for tenant wayne.\"}",
                console(HttpMethod.GET, "/mobileflows/config", null, null).getBody());
    }

    /**
     * An empty q lists apps from both the identity-server and MDM catalogs and leaves some apps
     * out. PAY finds Payroll, so the search ignores case. Categories come back sorted.
     */
    @Test
    public void tenantCatalogIsBrowsedAcrossTheIdentityServerAndMdmCatalogs() {
        String apps = console(HttpMethod.GET, "/catalog/apps?q=", null, null).getBody();
        for (String app : new String[] {"Expenses", "Payroll", "Design Studio", "Mail", "Field Notes", "Hub Agent", "Maps Pro", "Intranet"}) {
            assertThat(apps, containsString("\"name\":\"" + app + "\""));
        }
        for (String app : new String[] {"Old Scanner", "Other Group App", "Wi-Fi"}) {
            assertThat(apps, not(containsString(app)));
        }
        String found = console(HttpMethod.GET, "/catalog/apps?q=PAY", null, null).getBody();
        assertThat(found, containsString("\"name\":\"Payroll\""));
        assertThat(found, not(containsString("Expenses")));
        assertThat(console(HttpMethod.GET, "/catalog/categories?q=", null, null).getBody(),
                containsString("[\"Field\",\"Finance\",\"HR\",\"Productivity\"]"));
        assertThat(console(HttpMethod.GET, "/catalog/categories?q=fi", null, null).getBody(), containsString("\"Field\",\"Finance\""));
    }

    @Test
    public void tenantCatalogListsOneServersAppsWhenTheOtherRefusesOnlyWithResiliency() {
        // A wrong MDM secret makes only the MDM side fail. With resiliency on, the response is
        // PARTIAL_SUCCESS and keeps the identity-server app Payroll but drops the MDM app Mail.
        putTenant(WAYNE.replace("wayne-mdm-secret", "stale-secret"));
        String apps = console(HttpMethod.GET, "/catalog/apps", null, null).getBody();
        assertThat(apps, containsString("\"appCatalogResponseStatus\":\"PARTIAL_SUCCESS\""));
        assertThat(apps, containsString("\"name\":\"Payroll\""));
        assertThat(apps, not(containsString("\"name\":\"Mail\"")));

        // With resiliency off, the same MDM failure fails the whole call with 502 and the MDM's
        // error code.
        togglesService.addOrUpdateToggles("wayne", List.of(new FeatureInfo("END_USER_UI_RESILIENCY", false)));
        ResponseEntity<String> failed = console(HttpMethod.GET, "/catalog/apps", null, null);
        assertEquals(HttpStatus.BAD_GATEWAY, failed.getStatusCode());
        assertEquals("{\"code\":\"mdm.invalid.groupid\",\"message\":\"The organization group wayne is not valid.\"}", failed.getBody());
    }

    /**
     * The report is a CSV attachment listing catalog apps; an app with no seeded ratings, such as
     * Maps Pro, still appears. DELETE /appRating purges the seeded counts.
     */
    @Test
    public void appRatingReportListsCatalogAppsWithTheirRatingsUntilPurged() {
        TenantAdapters tenant = catalogRepository.getTenant("wayne").orElseThrow();
        // The AppKey built from adapter type, id, app type, subtype and name yields the app id
        // under which the counts 7 and 2 are stored; the report then shows them as ,7,2 after the
        // name and id.
        appRatingStatisticsService.updateAppRatingStatistics(tenant, new AppKey(AdapterType.WORKSPACE, "1a1a1a1a-0000-0000-0000-000000000001",
                AppType.WEB, AppSubType.SAML20, "Expenses").getAppId(), new AppRatingStatisticsData(7, 2));
        ResponseEntity<String> report = console(HttpMethod.GET, "/appRating/report", null, null);
        assertThat(report.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION), startsWith("attachment; filename=App-Rating-Report-"));
        assertThat(report.getBody(), containsString("Expenses,1a1a1a1a-0000-0000-0000-000000000001"));
        assertThat(report.getBody(), containsString("Maps Pro"));
        assertThat(report.getBody(), containsString(",7,2"));

        assertEquals(HttpStatus.NO_CONTENT, console(HttpMethod.DELETE, "/appRating", null, null).getStatusCode());
        assertThat(console(HttpMethod.GET, "/appRating/report", null, null).getBody(), not(containsString(",7,2")));
    }

    /**
     * The regions call takes a bearer MDM token rather than a console session, and only a token
     * carrying the tenant-create permission is accepted; a token with only the hub configuration
     * permission gets 401.
     */
    @Test
    public void hubRegionsNeedAnMdmTokenWithTheTenantCreatePermission() {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(mdmAdminToken("wayne", "dave", "CreateWSOneCatalogTenant"));
        ResponseEntity<String> regions = call(HttpMethod.GET, "wayne", CONSOLE + "/regions", headers, null);
        assertEquals("{\"regions\":[{\"id\":\"local\",\"name\":\"Local\",\"url\":\"http://127.0.0.1:8081/catalog-portal\"}]}", regions.getBody());

        headers.setBearerAuth(mdmAdminToken("wayne", "carol", "EditWSOneHubConfiguration"));
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "wayne", CONSOLE + "/regions", headers, null).getStatusCode());
    }

    /**
     * Builds an RSA 2048 self-signed certificate, packs it with its key into a PKCS12 store
     * protected by cert-pw, and stores it base64-encoded on tenant umbrella. The admin is then
     * launched from an identity-server HZN cookie instead of an MDM token.
     */
    @Test
    public void airWatchConfigShowsTheMaskedKeyAndTheCertificateOfAnAdminLaunchedFromTheIdentityServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Umbrella MDM client");
        // The issuer and subject are the same name, so the certificate is self-signed; serial 10
        // and the two epoch-millisecond bounds only need to form a valid window.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
                new Date(1_700_000_000_000L), new Date(1_900_000_000_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store; a KeyStore must be loaded before setKeyEntry
        // accepts entries.
        store.load(null, null);
        store.setKeyEntry("mdm", keys.getPrivate(), "cert-pw".toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        store.store(p12, "cert-pw".toCharArray());
        putTenant("{\"tenantId\":\"umbrella\",\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"umbrella-api-key-0123456789\","
                + "\"organizationGroupId\":\"umbrella\",\"base64EncodedCert\":\"" + Base64.getEncoder().encodeToString(p12.toByteArray())
                + "\",\"privateKeyPassword\":\"cert-pw\"},\"workspace\":{\"url\":\"http://127.0.0.1:19001\","
                + "\"accessId\":\"umbrella-svc\",\"secret\":\"umbrella-svc-secret\"}}");

        HttpHeaders launch = new HttpHeaders();
        launch.add(HttpHeaders.COOKIE, "HZN=" + wsUserToken("umbrella-svc", "umbrella-svc-secret", "carol", "carol-pw"));
        ResponseEntity<String> launched = launchConsole("umbrella", "carol", null, launch);
        assertThat(launched.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("CONSOLE_LAUNCH_SOURCE=idm;"));
        HttpHeaders headers = new HttpHeaders();
        // Keeps only the name=value part, before the first semicolon, of the ADMIN_CONSOLE_CONTEXT
        // Set-Cookie, as a browser would send it back.
        headers.add(HttpHeaders.COOKIE, launched.getHeaders().get(HttpHeaders.SET_COOKIE).stream()
                .filter(c -> c.startsWith("ADMIN_CONSOLE_CONTEXT=")).findFirst().orElseThrow().split(";")[0]);
        String config = call(HttpMethod.GET, "umbrella", CONSOLE + "/tenants/airWatchConfig", headers, null).getBody();
        // The key "umbrella-api-key-0123456789" has 27 characters; the mask keeps the first five
        // and the last five and shows the 17 between as seven stars, so its length does not reveal
        // the key's length.
        assertThat(config, containsString("\"apiKey\":\"umbre*******56789\""));
        assertThat(config, containsString("\"Issuer\":\"CN=Umbrella MDM client\""));
        // The thumbprint is the lowercase hex SHA-1 of the certificate's DER encoding, computed
        // here the same way to compare.
        assertThat(config, containsString("\"Thumbprint\":\"" + Hex.encodeHexString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) + "\""));
        assertThat(config, not(containsString("cert-pw")));

        // A token for a non-admin user, given as the launch credential, gives
        // invalid.access.token.
        ResponseEntity<String> userLaunch = launchConsole("umbrella", "frank", wsUserToken("umbrella-svc", "umbrella-svc-secret", "frank", "frank-pw"), null);
        assertEquals("/catalog-portal/admin-console?errorMessageCode=invalid.access.token", userLaunch.getHeaders().getLocation().toString());
    }

    /**
     * For the wayne tenant stored by launch, the MDM config call fails with 400 and the
     * certificate error code instead of returning a config.
     */
    @Test
    public void airWatchConfigOfABasicAuthTenantHasNoCertificate() {
        ResponseEntity<String> config = console(HttpMethod.GET, "/tenants/airWatchConfig", null, null);
        assertEquals(HttpStatus.BAD_REQUEST, config.getStatusCode());
        assertEquals("{\"code\":\"airwatch.certificate.invalid\",\"message\":\"The AirWatch certificate of tenant wayne is not valid.\"}", config.getBody());
    }
}
