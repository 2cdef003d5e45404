/*
 * Exercises the end-user catalog HTTP API end to end as one signed-in user on an enrolled phone,
 * covering entitlements, app details, favorites, launcher visibility, ratings, activation,
 * bootstrap, environment settings and session checks. Before each test, signIn registers the
 * tenant config, clears the tenant's feature toggles and signs a user in. It then clears that
 * user's cached entitlements and stored app preferences, so results come only from the backing
 * servers' data. Most requests go through user(), which adds the session cookie and the XSRF
 * cookie and header, and then through call() from the support class; json() and names() read the
 * HAL body. The sessionId field is shared between setup and every request, and a test may replace
 * it by signing in another user.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * End-user catalog jobs of carol, a directory user signed in on her enrolled iPhone (tenant soylent)
 * with her identity-server token; entitlements come from the identity-server stand-in
 * (entitlements and catalog items) and the MDM stand-in (enrollment status, device apps).
 */
public class EndUserCatalogTest extends ApiTestSupport {

    /**
     * Tenant config put before each test; it points the MDM and workspace adapters at local ports,
     * with the service credentials and organization group that the sign-in and the adapters use.
     */
    static final String SOYLENT = "{\"tenantId\":\"soylent\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"soylent-api-key\",\"accessId\":\"soylent-mdm\","
            + "\"secret\":\"soylent-mdm-secret\",\"organizationGroupId\":\"soylent\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"soylent-svc\",\"secret\":\"soylent-svc-secret\"}}";
    /**
     * App ids are sent back verbatim in paths and bodies, so each must match an id that the
     * backing servers list for the signed-in user.
     */
    static final String EXPENSES = "WORKSPACE-g-saml-1-Web-Saml20";
    static final String WIKI = "WORKSPACE-g-link-2-Web-WebAppLink";
    static final String PAYROLL = "WORKSPACE-g-saml-3-Web-Saml20";
    static final String CHAT = "MDM-101-Native-Public";
    static final String VAULT = "WORKSPACE-g-pv-4-AnyApp-PasswordVault";
    /** The Hub app on an iPhone, which signs in with the device's udid and type. */
    static final String HUB_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) awjade/3.0";

    /**
     * Used only at sign-in, to drop the user's stored app preferences (favorites, hidden apps,
     * ordering) left by earlier tests.
     */
    @Autowired
    @Qualifier("persistenceEngine")
    private PersistenceEngine persistenceEngine;

    /**
     * Toggles are deleted for the tenant before each test, so HUB_UI is off unless a test turns it
     * on, as the ratings test does.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Set in setup and read by user() on every call, so reassigning it, as the ThinApp test does,
     * switches all later requests to the new user.
     */
    private String sessionId;

    @Before
    public void signIn() throws Exception {
        // The tenant config goes in first because the sign-in below is made against that tenant
        // and its configured servers.
        putTenant(SOYLENT);
        togglesService.deleteToggles("soylent");
        // The device query gives the udid and type of the phone; the MDM side uses them to report
        // enrollment and device apps.
        sessionId = signIn("carol", "carol-pw", "?deviceUdid=SOYLENT-IPHONE-CAROL&deviceType=Apple");
    }

    /** Signs the user in with her identity-server token; she then starts from the stand-in's data (nothing cached or kept). */
    private String signIn(String userName, String password, String device) throws Exception {
        // An empty device string selects a desktop browser user agent with no device query; any
        // other value selects the Hub iPhone agent and passes the string on as the query.
        String id = eucToken("soylent", wsUserToken("soylent-svc", "soylent-svc-secret", userName, password),
                device.isEmpty() ? "Mozilla/5.0 (X11; Linux x86_64) Firefox/91.0" : HUB_IPHONE, device);
        UserContext user = sessionUser(id);
        // Cached entitlements are keyed by the cache user id, so without this step a cached list
        // from another test could be returned.
        cacheEngineClient.removeData(CacheBucketType.USER_ENTITLEMENTS, user.getCacheUserId());
        try {
            // Preferences are keyed by tenant and the separate user id, so favorites and hidden
            // flags from other tests cannot leak into this one.
            persistenceEngine.delete(BucketType.APP_PREFERENCES, "soylent", user.getGreenBoxUserId());
        } catch (RuntimeException none) {
            // nothing stored yet
        }
        return id;
    }

    /** A request as the browser sends it: session cookie, and the XSRF cookie echoed as header. */
    private ResponseEntity<String> user(HttpMethod method, String path, String contentType, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId + "; EUC_XSRF_TOKEN=xsrf-1");
        headers.set("X-XSRF-TOKEN", "xsrf-1");
        // HAL is requested so that responses carry _embedded and _links, which names() and the
        // assertions read.
        headers.set(HttpHeaders.ACCEPT, "application/hal+json");
        // GET callers pass null and send no Content-Type; bodies sent with a content type are
        // serialized by call().
        if (contentType != null) {
            headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        return call(method, "soylent", path, headers, body);
    }

    private static JsonNode json(ResponseEntity<String> response) {
        return JsonUtils.convertFromJson(response.getBody(), JsonNode.class);
    }

    /** The "name" of each item under _embedded.{rel}, in order. */
    private static List<String> names(JsonNode hal, String rel) {
        List<String> names = new ArrayList<>();
        // path() yields a missing node rather than null, so an absent _embedded or rel gives an
        // empty list, and an item with no name adds an empty string.
        hal.path("_embedded").path(rel).forEach(item -> names.add(item.path("name").asText()));
        return names;
    }

    @Test
    public void entitlementsJoinIdentityServerAndDeviceAppsAndFilterByCategory() {
        ResponseEntity<String> response = user(HttpMethod.GET, "/services/api/entitlements", null, null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        JsonNode body = json(response);
        // Entitlements from both servers come back as one list sorted by name: the MDM device apps
        // and the identity-server apps are mixed together.
        assertEquals(List.of("Chat", "Expenses", "Field Tool", "Intranet", "Mail Vault", "Payroll", "Wiki"), names(body, "entitlements"));
        // The device apps come through MdmAdapter: install state, subtype and enrollment from the MDM stand-in.
        JsonNode chat = body.path("_embedded").path("entitlements").get(0);
        assertEquals(CHAT + " ACTIVATED", chat.path("appId").asText() + " " + chat.path("installStatus").asText());
        // Index 2 is Field Tool in the sorted list above, a device app not yet installed.
        assertEquals("NOT_ACTIVATED", body.path("_embedded").path("entitlements").get(2).path("installStatus").asText());
        assertEquals("MDM_DEVICE_FULLY_ENROLLED", body.path("deviceInfo").path("deviceStatus").asText());

        // The repeat sends the first response's ETag and only the session cookie; the unchanged
        // entitlements give 304, and this GET passes without the XSRF header.
        HttpHeaders again = new HttpHeaders();
        again.setIfNoneMatch(response.getHeaders().getETag());
        again.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId);
        assertEquals(HttpStatus.NOT_MODIFIED, call(HttpMethod.GET, "soylent", "/services/api/entitlements", again, null).getStatusCode());

        // The category filter keeps 3 of the 7 entitlements, device apps and identity-server apps
        // alike.
        assertEquals(List.of("Expenses", "Field Tool", "Payroll"),
                names(json(user(HttpMethod.GET, "/services/api/entitlements?category=Finance", null, null)), "entitlements"));
        // Auto-deployed device apps are also listed under Recommended.
        assertEquals(List.of("Finance", "HR", "Productivity", "Recommended", "Tools"),
                names(json(user(HttpMethod.GET, "/services/api/categories", null, null)), "categoryResourceList"));
        // The launcher categories are a subset of the catalog categories; here only two of the
        // five appear.
        assertEquals(List.of("Finance", "Tools"),
                names(json(user(HttpMethod.GET, "/services/api/launcherCategories", null, null)), "categoryResourceList"));
        // The query narrows the launcher by name; of the launcher apps, only Expenses matches
        // "ex".
        assertEquals(List.of("Expenses"), names(json(user(HttpMethod.GET, "/services/api/launcher?q=ex", null, null)), "myapps"));
        ResponseEntity<String> refresh = user(HttpMethod.GET, "/services/api/refresh?clearCacheOnly=true", null, null);
        assertEquals(HttpStatus.OK, refresh.getStatusCode());
        // The refresh response carries a link back to itself, and the assertion checks that self
        // href, query string included.
        assertThat(refresh.getBody(), containsString("/services/api/refresh?clearCacheOnly=true\"}"));
    }

    @Test
    public void thinAppPackagesListTheirApplications() throws Exception {
        // Signed in with an empty device string, this user is a desktop browser, and sessionId now
        // points every later user() call at him.
        sessionId = signIn("dave", "dave-pw", "");
        JsonNode entitlements = json(user(HttpMethod.GET, "/services/api/entitlements", null, null));
        assertEquals(List.of("Office Suite", "Wiki"), names(entitlements, "entitlements"));
        // The package id carries an encoded hash; the client sends it back decoded, as its link does.
        String packageId = URLDecoder.decode(entitlements.path("_embedded").path("entitlements").get(0).path("appId").asText(), UTF_8);
        // Only the package's .exe entries are applications, in the package's order.
        JsonNode pkg = json(user(HttpMethod.GET, "/services/api/apps/" + packageId + "/thinapps", null, null));
        // The package lists two applications, kept in the package's order rather than sorted by
        // name.
        assertEquals(List.of("Writer", "Sheets"), names(pkg, "entitlements"));
    }

    @Test
    public void appDetailsComeFromTheAppsAdapter() {
        JsonNode chat = json(user(HttpMethod.GET, "/services/api/apps/" + CHAT, null, null));
        // fromCache false shows the details were fetched from the MDM side for this request; size
        // is in bytes.
        assertEquals("Chat 52000000 false", chat.path("name").asText() + " " + chat.path("size").asLong() + " " + chat.path("fromCache").asBoolean());
        // Index 1 is the second screenshot, whose href is built from the MDM base URL.
        assertEquals("http://127.0.0.1:19002/shots/101-2.png", chat.path("_links").path("screenshots").get(1).path("href").asText());
        JsonNode intranet = json(user(HttpMethod.GET, "/services/api/apps/MDM-103-Web-MdmWeb", null, null));
        assertEquals("Intranet http://intranet.soylent.test", intranet.path("name").asText() + " " + intranet.path("launchUrl").asText());
        JsonNode expenses = json(user(HttpMethod.GET, "/services/api/apps/" + EXPENSES, null, null));
        assertEquals("<p>Expense reports</p> [\"Finance\"]", expenses.path("description").asText() + " " + expenses.path("categories"));

        // A password-vault app's details and credentials come from the vault, which keeps what was put.
        assertEquals(HttpStatus.OK, user(HttpMethod.PUT, "/services/api/apps/pvappCredentials/" + VAULT + "?userNameCredentialName=Email"
                + "&userName=carol@soylent.test&passwordCredentialName=Password&password=s3cret", null, null).getStatusCode());
        assertThat(user(HttpMethod.GET, "/services/api/apps/pvappCredentials/" + VAULT, null, null).getBody(),
                containsString("{\"userName\":\"carol@soylent.test\",\"userNameCredentialName\":\"Email\",\"password\":\"s3cret\","));
        assertEquals("carol@soylent.test",
                json(user(HttpMethod.GET, "/services/api/apps/" + VAULT, null, null)).path("pvAppCredentials").path("userName").asText());

        ResponseEntity<String> unknown = user(HttpMethod.GET, "/services/api/apps/WORKSPACE-nosuch-Web-Saml20", null, null);
        // An id that matches no entitlement gives 409 Conflict with the message key, not 404.
        assertEquals(HttpStatus.CONFLICT, unknown.getStatusCode());
        assertThat(unknown.getBody(), containsString("appId.not.found.incache"));
    }

    @Test
    public void favoritesAreMarkedInBulkAndReordered() {
        // A single favorite is marked by path id and query flag, with no body.
        assertEquals(HttpStatus.OK, user(HttpMethod.POST, "/services/api/favorites/" + EXPENSES + "?favorite=true", null, null).getStatusCode());
        // Bulk favorites activate identity-server apps first; Payroll needs approval, so it is reported, not marked.
        ResponseEntity<String> bulk = user(HttpMethod.POST, "/services/api/favorites?favorite=true",
                "application/vnd.vmware.catalog.bookmarks.favorite+json", List.of(WIKI, PAYROLL));
        assertEquals(HttpStatus.OK, bulk.getStatusCode());
        // A bulk call still returns 200 when one app fails; per-app results in the body carry the
        // failure code.
        assertThat(bulk.getBody(), containsString("{\"appId\":\"" + PAYROLL + "\",\"responseCode\":\"apps.with.approval.required.not.activated\""));
        // The reorder body lists app ids in the wanted order; 204 means it was stored with nothing
        // returned.
        assertEquals(HttpStatus.NO_CONTENT, user(HttpMethod.PATCH, "/services/api/favorites",
                "application/vnd.vmware.catalog.bookmarks.reorder+json", List.of(WIKI, EXPENSES)).getStatusCode());
        // Favorites follow the stored order (Wiki before Expenses), not name order; Payroll is
        // absent because it was never marked.
        assertEquals(List.of("Wiki", "Expenses"),
                names(json(user(HttpMethod.GET, "/services/api/launcher?favoriteOnly=true", null, null)), "myapps"));
    }

    @Test
    public void hiddenAppsAndLaunchedAppsAreKept() {
        // Hiding Wiki removes it from the launcher but keeps the entitlement.
        assertEquals(HttpStatus.OK, user(HttpMethod.PUT, "/services/api/launcher/" + WIKI + "?visible=false", null, null).getStatusCode());
        assertEquals(HttpStatus.OK, user(HttpMethod.POST, "/services/api/appLaunched/" + EXPENSES, null, null).getStatusCode());
        JsonNode launcher = json(user(HttpMethod.GET, "/services/api/launcher", null, null));
        // The launcher shows only Expenses and Mail Vault: Wiki is hidden, and the other
        // entitlements are not on the launcher.
        assertEquals(List.of("Expenses", "Mail Vault"), names(launcher, "myapps"));
        // Recording a launch turns the app's displayStatus into LAUNCHED.
        assertEquals("LAUNCHED", launcher.path("_embedded").path("myapps").get(0).path("displayStatus").asText());
        JsonNode entitlements = json(user(HttpMethod.GET, "/services/api/entitlements", null, null));
        // Index 6 is Wiki, last of the seven in name order; it stays in the list, flagged not
        // visible.
        assertEquals(false, entitlements.path("_embedded").path("entitlements").get(6).path("visible").asBoolean());
    }

    @Test
    public void ratingsAreKeptAndCountedWhenTheHubToggleIsOn() {
        // Ratings are only kept with HUB_UI on; the toggle lasts until the next setup deletes it.
        togglesService.addOrUpdateToggles("soylent", List.of(new FeatureInfo("HUB_UI", true)));
        assertEquals(HttpStatus.NO_CONTENT, user(HttpMethod.PUT, "/services/api/apps/" + EXPENSES + "/appRating/0", null, null).getStatusCode());
        // Other users may already have rated the app, so the like count after a rating of 0 is
        // read as a baseline rather than assumed.
        int likes = json(user(HttpMethod.GET, "/services/api/apps/" + EXPENSES, null, null)).path("appRatingStats").path("likes").asInt();
        assertEquals(HttpStatus.NO_CONTENT, user(HttpMethod.PUT, "/services/api/apps/" + EXPENSES + "/appRating/1", null, null).getStatusCode());
        JsonNode details = json(user(HttpMethod.GET, "/services/api/apps/" + EXPENSES, null, null));
        assertEquals(1, details.path("currentUserAppRating").asInt());
        // Changing the rating from 0 to 1 raises likes by exactly one: with a baseline of 5, the
        // new count must be 6.
        assertEquals(likes + 1, details.path("appRatingStats").path("likes").asInt());
    }

    @Test
    public void appsAreInstalledOnTheDeviceOrActivatedAtTheIdentityServer() {
        // MDM device apps are installed through the MDM server, with or without an accepted EULA;
        // both calls report PROCESSING.
        assertEquals("PROCESSING", json(user(HttpMethod.POST, "/services/api/activate/MDM-102-Native-Internal", null, null)).path("status").asText());
        assertEquals("PROCESSING",
                json(user(HttpMethod.POST, "/services/api/activate/MDM-102-Native-Internal/acceptEula/eula-7", null, null)).path("status").asText());
        // Payroll needs approval at the identity server.
        assertEquals("ACTIVATION_REQUESTED", json(user(HttpMethod.POST, "/services/api/activate/" + PAYROLL, null, null)).path("status").asText());
        ResponseEntity<String> wsEula = user(HttpMethod.POST, "/services/api/activate/" + PAYROLL + "/acceptEula/eula-7", null, null);
        assertEquals(HttpStatus.FORBIDDEN, wsEula.getStatusCode());
        // EULA acceptance exists only for device apps, so on an identity-server app the call fails
        // with 403 and the message key.
        assertThat(wsEula.getBody(), containsString("adapter.implementationNotFound"));

        // Headers are built by hand because bulk install needs its own versioned content type and
        // Accept type, which user() does not set.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId + "; EUC_XSRF_TOKEN=xsrf-1");
        headers.set("X-XSRF-TOKEN", "xsrf-1");
        headers.set(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.apps-install-v1+json");
        headers.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.apps-install-confirmation-v1+json");
        // Chat is auto-deployed but not chosen, so it is rejected at the MDM server (which knows its id).
        ResponseEntity<String> bulk = call(HttpMethod.POST, "soylent", "/services/api/activate?postDirectEnrollmentAction=true", headers,
                "{\"appIds\":[\"MDM-102-Native-Internal\"]}");
        // Bulk install answers 202 Accepted with one result per requested app, here the single MDM
        // app.
        assertEquals(HttpStatus.ACCEPTED, bulk.getStatusCode());
        JsonNode installed = JsonUtils.convertFromJson(bulk.getBody(), JsonNode.class).path("installAppDetails");
        assertEquals(1, installed.size());
        assertEquals("MDM-102-Native-Internal", installed.get(0).path("appId").asText());
        assertEquals("PROCESSING", installed.get(0).path("status").asText());
        ResponseEntity<String> identityServerApp = call(HttpMethod.POST, "soylent", "/services/api/activate?postDirectEnrollmentAction=false",
                headers, "{\"appIds\":[\"" + PAYROLL + "\"]}");
        // Bulk install accepts only device apps; an identity-server id gives 400 with the message
        // key.
        assertEquals(HttpStatus.BAD_REQUEST, identityServerApp.getStatusCode());
        assertThat(identityServerApp.getBody(), containsString("app.type.invalid"));
        headers.set(HttpHeaders.CONTENT_TYPE, "application/json");
        // The same body sent as plain JSON gives 415, so the endpoint consumes only the versioned
        // install type.
        assertEquals(HttpStatus.UNSUPPORTED_MEDIA_TYPE, call(HttpMethod.POST, "soylent", "/services/api/activate?postDirectEnrollmentAction=false",
                headers, "{\"appIds\":[\"MDM-102-Native-Internal\"]}").getStatusCode());
    }

    @Test
    public void bootstrapCountsTheEntitledApps() {
        JsonNode bootstrap = json(user(HttpMethod.GET, "/services/api/bootstrap", null, null));
        // Entitlements are counted per app kind: 4 web apps and 2 native apps.
        assertEquals(4, bootstrap.path("appInfo").path("webapps").path("entitledCount").asInt());
        assertEquals(2, bootstrap.path("appInfo").path("nativeApps").path("entitledCount").asInt());
        // With a password-vault app entitled, the vault's root is handed on.
        assertEquals(1, bootstrap.path("appInfo").path("pvapps").path("entitledCount").asInt());
        // The body of the vault's root response is passed on unchanged, links included.
        assertEquals("websites", bootstrap.path("passwordVaultRootResponse").path("body").path("_links").path("hw-pwvault-website").path("href").asText());
    }

    @Test
    public void deprecatedEnvironmentSettingsAddTheDeviceStateFromTheMdmServer() {
        // Enrollment settings of carol's group (kept from her sign-in on the device) are given only to native clients.
        ResponseEntity<String> browser = user(HttpMethod.GET, "/services/api/environmentSettings?deviceType=Apple", null, null);
        // user() sends no Hub user agent, so this request is turned away with 403 and the
        // user-agent key.
        assertEquals(HttpStatus.FORBIDDEN, browser.getStatusCode());
        assertThat(browser.getBody(), containsString("invalid.user.agent"));
        HttpHeaders nativeClient = new HttpHeaders();
        nativeClient.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId);
        // A user agent carrying the Hub token is accepted; as a GET, the call needs only the
        // session cookie and no XSRF pair.
        nativeClient.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (iPhone) awjade/3.0");
        JsonNode settings = json(call(HttpMethod.GET, "soylent", "/services/api/environmentSettings?deviceType=Apple", nativeClient, null));
        assertEquals("MDM_DEVICE_FULLY_ENROLLED", settings.path("deviceInfo").path("deviceStatus").asText());
        assertEquals(2, settings.path("appInfo").path("nativeApps").path("entitledCount").asInt());
        // The enrollment URL comes from the user's group settings, which were stored at sign-in on
        // the device.
        assertThat(settings.toString(), containsString("\"mdmEnrollUrl\":\"https://enroll.soylent.test/de\""));
    }

    @Test
    public void requestsWithoutAValidSessionAreUnauthorized() {
        // With no session cookie at all, the response is 401 with the missing-context key.
        ResponseEntity<String> none = call(HttpMethod.GET, "soylent", "/services/api/entitlements", new HttpHeaders(), null);
        assertEquals(HttpStatus.UNAUTHORIZED, none.getStatusCode());
        assertThat(none.getBody(), containsString("userContext.missing"));
        HttpHeaders stale = new HttpHeaders();
        stale.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=nosuch");
        // A session id that matches no stored session is also 401, but with the invalid-context
        // key, so the two cases can be told apart.
        ResponseEntity<String> invalid = call(HttpMethod.GET, "soylent", "/services/api/entitlements", stale, null);
        assertEquals(HttpStatus.UNAUTHORIZED, invalid.getStatusCode());
        assertThat(invalid.getBody(), containsString("userContext.invalid"));
    }
}
