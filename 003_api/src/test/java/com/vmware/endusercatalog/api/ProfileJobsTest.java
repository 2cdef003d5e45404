/*
 * Drives the catalog API over HTTP as users of the tenant "initech", which is registered before
 * each test, and checks each answer's status and JSON fragments. Sessions come from two helpers.
 * signedIn stores a ready UserContext and builds the cookie and CSRF headers around it. signIn
 * goes through POST /services/auth/eucTokens with an identity-server token. Requests go through
 * get or call with a tenant id, and assertAnswer checks the status and then each expected
 * substring. A few tests change tenant state through the injected services: the branding test
 * clears stored branding before adding its own, and the HUB_UI toggle change is removed in a
 * finally block.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.vmware.endusercatalog.api.service.BrandingMediaService;
import com.vmware.endusercatalog.api.service.HubBrandingService;
import com.vmware.endusercatalog.domain.brand.BrandingMedia;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.brand.hub.HubBrandingDetails;
import com.vmware.endusercatalog.domain.brand.hub.NavigationBarBranding;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Jobs for a signed-in user of the tenant "initech" (identity server and MDM server in the
 * stand-in): profile and people search, password, terms, announcements, modules and OTA, adapter
 * info, toggles, branding and customizations.
 */
public class ProfileJobsTest extends ApiTestSupport {

    /**
     * Tenant registered before every test, with an MDM section and a workspace section that both
     * point at local ports. The workspace accessId and secret are the credentials that signedIn
     * and signIn use to fetch user tokens. signIn builds them as tenant + "-svc" and tenant +
     * "-svc-secret", so these values must keep that pattern.
     */
    static final String INITECH = "{\"tenantId\":\"initech\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"initech-api-key\",\"accessId\":\"initech-mdm\","
            + "\"secret\":\"initech-mdm-secret\",\"organizationGroupId\":\"initech\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"initech-svc\",\"secret\":\"initech-svc-secret\"}}";
    /**
     * signedIn puts the same agent string into the stored context and into the request header, so
     * both carry one value.
     */
    static final String UA = "Mozilla/5.0 (X11; Linux x86_64) Firefox/115.0";
    static final String HAL = "application/hal+json";
    /**
     * People-search endpoints answer with this user type. A plain HAL Accept on a single user
     * gives 406, as peopleSearchNeedsEitherAFilterOrTheVisitedList checks.
     */
    static final String USER_HAL = "application/vnd.vmware.catalog.user-hal+json";
    /**
     * Fixed user ids found in the directory answers. DAVE and DAISY are the two matches for the
     * filter "d", and the paging and visited-list checks depend on that.
     */
    static final String CAROL = "c0000000-0000-0000-0000-000000000001";
    static final String DAVE = "d0000000-0000-0000-0000-000000000002";
    static final String DAISY = "d0000000-0000-0000-0000-000000000003";
    /**
     * Media id that hubBrandingAndMedia stores the logo under. The HUB_UI test later asks for the
     * same id.
     */
    static final String LOGO = "1a000000-0000-0000-0000-00000000000a";

    /**
     * The services are injected so tests can set tenant toggles and branding directly, without
     * going through HTTP.
     */
    @Autowired
    TogglesService togglesService;
    @Autowired
    HubBrandingService hubBrandingService;
    @Autowired
    BrandingMediaService brandingMediaService;

    /**
     * Runs before each test so every test starts with initech registered. Tests that need other
     * tenants register them inside the test body.
     */
    @Before
    public void tenant() {
        putTenant(INITECH);
    }

    /** Headers of a signed-in browser: session cookie, identity-server token, CSRF pair, Accept. */
    HttpHeaders signedIn(String userId, String userName, String password, String accept) throws Exception {
        // Stores the context directly and skips the eucTokens exchange. The toggles set here
        // (PEOPLESEARCH on, HUB_UI off) are what /services/api/toggles returns for this session.
        String session = putSession(new UserContext.Builder().withTenantCode("initech").withAuthenticatedUserId(userId)
                .withAuthenticatedUserName(userName).withDomainName("initech.test").withUserAgent(UA)
                .withToggles(Map.of(FeatureType.PEOPLESEARCH, true, FeatureType.HUB_UI, false)).build());
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, UA);
        // EUC_XSRF_TOKEN and the X-XSRF-TOKEN header below carry the same value "x", so the CSRF
        // pair matches. HZN carries a user token fetched with the given user name and password.
        headers.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + session + "; EUC_XSRF_TOKEN=x; HZN="
                + wsUserToken("initech-svc", "initech-svc-secret", userName, password));
        headers.set("X-XSRF-TOKEN", "x");
        headers.set(HttpHeaders.ACCEPT, accept);
        return headers;
    }

    /** Headers of a browser signed in with the identity server's token through POST /services/auth/eucTokens. */
    HttpHeaders signIn(String tenant, String userName, String password, String accept) throws Exception {
        // The service account is derived from the tenant id. A tenant such as profile-down must
        // therefore be registered with profile-down-svc and profile-down-svc-secret.
        String hzn = wsUserToken(tenant + "-svc", tenant + "-svc-secret", userName, password);
        // A session is created from the HZN token with no extra query string. The session id and
        // the HZN token then go to the session helper for the cookie headers.
        HttpHeaders headers = session(eucToken(tenant, hzn, UA, ""), hzn);
        headers.set(HttpHeaders.USER_AGENT, UA);
        headers.set(HttpHeaders.ACCEPT, accept);
        return headers;
    }

    /**
     * Each call builds a new session. profileAndPeopleSearch keeps one headers object so that its
     * user views and the visited-list query share the same session.
     */
    HttpHeaders carol(String accept) throws Exception {
        return signedIn(CAROL, "carol", "carol-pw", accept);
    }

    /**
     * Accept only, with no session cookie. It is used for endpoints reached without a user context
     * and for checking the errors when a context is missing.
     */
    static HttpHeaders accept(String accept) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.ACCEPT, accept);
        return headers;
    }

    /**
     * Every GET through this helper goes to initech. Tests for other tenants use call directly.
     */
    ResponseEntity<String> get(String path, HttpHeaders headers) {
        return call(HttpMethod.GET, "initech", path, headers, null);
    }

    static void assertAnswer(ResponseEntity<String> r, HttpStatus status, String... parts) {
        // The body is the failure message, so a wrong status shows what the server said. The parts
        // are plain substring checks, so each fragment must match the serialized JSON exactly,
        // spacing and field order included.
        assertEquals(r.getBody(), status, r.getStatusCode());
        for (String part : parts) {
            assertThat(r.getBody(), containsString(part));
        }
    }

    @Test
    public void profileAndPeopleSearch() throws Exception {
        // The orgHierarchy link is absolute and built from the tenant host and the context path. A
        // change to either changes the expected string.
        assertAnswer(get("/services/api/users/current", carol(HAL)), HttpStatus.OK, "\"userName\":\"carol\"",
                "\"firstName\":\"Carol\"", "\"emailAddress\":\"carol@initech.test\"", "\"title\":\"Director\"",
                "\"businessUnit\":\"Operations\"", "\"adminUser\":true", "\"changePasswordAllowed\":true",
                "\"orgHierarchy\":{\"href\":\"http://initech.localhost:80/catalog-portal/services/api/users/" + CAROL + "/orgHierarchy\"}");
        assertAnswer(get("/services/api/user", carol(HAL)), HttpStatus.OK, "\"employeeNumber\":\"1001\"");
        HttpHeaders carol = carol(USER_HAL);
        // People whose names start with "d": dave and daisy, one page of one from the second.
        assertAnswer(get("/services/api/users?userFilter=d", carol), HttpStatus.OK, "\"totalResults\":2", DAVE, DAISY);
        // startIndex counts from 1. With two matches, startIndex=2 and count=1 return only the
        // second one, daisy, which the next lines check.
        ResponseEntity<String> page = get("/services/api/users?userFilter=d&startIndex=2&count=1", carol);
        assertAnswer(page, HttpStatus.OK, "\"itemsPerPage\":1", "\"startIndex\":2", "\"userName\":\"daisy\"");
        assertThat(page.getBody(), not(containsString("\"userName\":\"dave\"")));
        // Looking at daisy then dave lists both as visited, the latest first.
        assertAnswer(get("/services/api/users/" + DAISY, carol), HttpStatus.OK, "\"lastName\":\"Dunn\"");
        get("/services/api/users/" + DAVE, carol);
        // The list is filled by the two single-user GETs above, made on the same session headers.
        ResponseEntity<String> visited = get("/services/api/users?visitedUsers=true", carol);
        assertAnswer(visited, HttpStatus.OK, "\"totalResults\":2");
        // Order is checked by position in the body. DAVE was viewed last, so his id must appear
        // before DAISY's.
        assertThat(visited.getBody().indexOf(DAVE), org.hamcrest.Matchers.lessThan(visited.getBody().indexOf(DAISY)));
        // Dave reports to carol and has daisy and erin as reports.
        assertAnswer(get("/services/api/users/" + DAVE + "/orgHierarchy", carol), HttpStatus.OK,
                "\"directReportUsers\":[{\"id\":\"" + DAISY, "\"userName\":\"erin\"",
                "\"managementHierarchyUsers\":[{\"id\":\"" + CAROL);
        // An identity server that answers 503 for the profile gives the service-unavailable error.
        putTenant("{\"tenantId\":\"profile-down\",\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"profile-down-svc\","
                + "\"secret\":\"profile-down-svc-secret\"}}");
        // A 503 for the profile from the identity server surfaces here as 424 FAILED_DEPENDENCY
        // with code workspace.service.unavailable.
        assertAnswer(call(HttpMethod.GET, "profile-down", "/services/api/users/current", signIn("profile-down", "gavin", "gavin-pw", HAL), null),
                HttpStatus.FAILED_DEPENDENCY, "\"code\":\"workspace.service.unavailable\"");
    }

    @Test
    public void currentUserOfAnMdmOnlyTenantIsTheDeviceUser() {
        // This tenant has an MDM section only, so the current user must come from the device
        // rather than an identity server.
        putTenant("{\"tenantId\":\"vandelay\",\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"vandelay-api-key\","
                + "\"accessId\":\"vandelay-mdm\",\"secret\":\"vandelay-mdm-secret\",\"organizationGroupId\":\"vandelay\"}}");
        for (String udid : new String[] {"VDL-0001", "VDL-0002"}) {
            // The session is stored directly with the device udid and empty toggles. No HZN cookie
            // is added, because this tenant has no identity server.
            String session = putSession(new UserContext.Builder().withTenantCode("vandelay").withAuthenticatedUserId("ext-art")
                    .withAuthenticatedUserName("art").withUserAgent(UA).withDeviceUdid(udid).withDeviceType("Android")
                    .withToggles(Map.of()).build());
            HttpHeaders art = accept(HAL);
            art.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + session);
            ResponseEntity<String> r = call(HttpMethod.GET, "vandelay", "/services/api/users/current", art, null);
            // VDL-0001 resolves to the user's MDM profile. The other udid ends in a 500 with the
            // MDM catalog message.
            if (udid.equals("VDL-0001")) {
                assertAnswer(r, HttpStatus.OK, "\"id\":\"a7000000-0000-0000-0000-000000000001\"", "\"userName\":\"art\"",
                        "\"lastName\":\"Vandelay\"", "\"emailAddress\":\"art@vandelay.test\"");
            } else {
                // A device no longer enrolled to its user.
                assertAnswer(r, HttpStatus.INTERNAL_SERVER_ERROR, "\"message\":\"The app catalog could not be loaded from MDM.\"");
            }
        }
    }

    @Test
    public void passwordPolicyAndChange() throws Exception {
        HttpHeaders erin = signIn("initech", "erin", "erin-pw", "application/vnd.vmware.catalog.passwordpolicy-v1+json");
        assertAnswer(get("/services/api/user/passwordpolicies", erin), HttpStatus.OK, "\"minLen\":8", "\"history\":4",
                "\"maxConsecutiveIdenticalCharacters\":3", "\"passwordTtlInHours\":2160");
        // json sets Content-Type on the erin headers object itself and returns it. The Accept
        // change therefore applies to the same headers used by both PUTs below.
        json(erin).set(HttpHeaders.ACCEPT, HAL);
        // On this tenant the current password goes in a "challenges" entry of type password. A
        // wrong response gives 400 with this exact error body.
        assertAnswer(call(HttpMethod.PUT, "initech", "/services/api/user/password", erin,
                "{\"newPassword\":\"N3w-pass!\",\"challenges\":[{\"type\":\"password\",\"response\":\"wrong\"}]}"),
                HttpStatus.BAD_REQUEST, "{\"code\":\"400\",\"description\":\"The current password is not correct.\"}");
        // The same body with the real current password is accepted with 204 and no content.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.PUT, "initech", "/services/api/user/password", erin,
                "{\"newPassword\":\"N3w-pass!\",\"challenges\":[{\"type\":\"password\",\"response\":\"erin-pw\"}]}").getStatusCode());
        // The identity server now takes the new password.
        wsUserToken("initech-svc", "initech-svc-secret", "erin", "N3w-pass!");
    }

    @Test
    public void oktaUserAppsAndPassword() throws Exception {
        // Workspace-only tenant. The OKTA_INTEGRATION toggle is switched on for it alone through
        // TogglesService.
        putTenant("{\"tenantId\":\"hooli\",\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"hooli-svc\","
                + "\"secret\":\"hooli-svc-secret\"}}");
        togglesService.addOrUpdateToggles("hooli", List.of(new FeatureInfo("OKTA_INTEGRATION", true)));
        // Okta finds gavin by his email (the tenant's userSearchParam); his Okta apps but the hidden one join his catalog.
        HttpHeaders gavin = signIn("hooli", "gavin", "gavin-pw", HAL);
        ResponseEntity<String> apps = call(HttpMethod.GET, "hooli", "/services/api/entitlements", gavin, null);
        assertAnswer(apps, HttpStatus.OK, "\"appId\":\"OKTA-0oa-expenses-Okta-SAML_2_0\"", "\"allEntitlementsLoaded\":true");
        // The hidden app must not appear anywhere in the entitlements body.
        assertThat(apps.getBody(), not(containsString("0oa-hidden")));
        gavin.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.passwordpolicy-v1+json");
        // The policy fields differ from initech's answer (minDigit, excludeUsername, maxAgeDays),
        // so this tenant's policy has another source.
        assertAnswer(call(HttpMethod.GET, "hooli", "/services/api/user/passwordpolicies", gavin, null), HttpStatus.OK,
                "\"minLen\":10", "\"minDigit\":2", "\"history\":5", "\"excludeUsername\":true", "\"maxAgeDays\":90");
        json(gavin).set(HttpHeaders.ACCEPT, HAL);
        // This tenant's password body uses oldPassword and newPassword instead of challenges, and
        // the error text differs as well.
        assertAnswer(call(HttpMethod.PUT, "hooli", "/services/api/user/password", gavin,
                "{\"oldPassword\":\"wrong\",\"newPassword\":\"N3w-pass!\"}"), HttpStatus.BAD_REQUEST,
                "\"description\":\"Old Password is not correct\"");
        // The accepted old password is gavin-okta-pw, not the gavin-pw used to sign in. The
        // password being changed is a separate one.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.PUT, "hooli", "/services/api/user/password", gavin,
                "{\"oldPassword\":\"gavin-okta-pw\",\"newPassword\":\"N3w-pass!\"}").getStatusCode());
        // A second change that starts from N3w-pass! shows the first change was stored.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.PUT, "hooli", "/services/api/user/password", gavin,
                "{\"oldPassword\":\"N3w-pass!\",\"newPassword\":\"N3wer-pass!\"}").getStatusCode());
    }

    @Test
    public void termsOfUse() throws Exception {
        assertAnswer(get("/services/api/termsofuse", carol(HAL)), HttpStatus.OK,
                "\"content\":\"Use Initech apps for work only & keep data safe.\"");
        // The acceptance status is expected as one exact JSON object, including the numeric userId
        // and the device fields.
        assertAnswer(get("/services/api/termsofuse/acceptanceStatus", carol(HAL)), HttpStatus.OK,
                "{\"userId\":11,\"deviceId\":\"carol-device\",\"devicePlatform\":\"APPLE\",\"accepted\":true}");
    }

    @Test
    public void announcementReadOnce() throws Exception {
        // One session is used for reading the announcement, marking it read, and reading it again.
        HttpHeaders carol = carol(HAL);
        assertAnswer(get("/services/api/user/announcements/current", carol), HttpStatus.OK,
                "\"message\":\"Maintenance on Saturday 10:00-12:00.\"");
        // DELETE on the current announcement marks it read and answers 204.
        assertEquals(HttpStatus.NO_CONTENT,
                call(HttpMethod.DELETE, "initech", "/services/api/user/announcements/current", carol, null).getStatusCode());
        // Once read, the identity server gives no message, which the adapter reports as not valid.
        assertAnswer(get("/services/api/user/announcements/current", carol), HttpStatus.NOT_FOUND,
                "\"code\":\"invalid.user.announcement\"");
    }

    @Test
    public void modulesAndOta() throws Exception {
        assertAnswer(get("/services/api/modules", carol(HAL)), HttpStatus.OK, "\"VIEW\":true", "\"THINAPP\":false", "\"SAAS\":true");
        // The plist from the given URL comes back as a string inside the "ota" field.
        assertAnswer(get("/services/api/ota?url=https://initech.test/app.plist", carol(HAL)), HttpStatus.OK,
                "{\"ota\":\"<plist><dict><key>items</key></dict></plist>\"");
    }

    @Test
    public void adapterInfoAndAuthUri() throws Exception {
        // Adapter details need no session. They list the workspace URL, the MDM organization group
        // and the auth provider.
        assertAnswer(get("/services/api/adapters", accept("application/vnd.vmware.catalog.adapters.details+json")), HttpStatus.OK,
                "\"workspace\":{\"apiServerUrl\":\"http://127.0.0.1:19001\"", "\"organizationGroupId\":\"initech\"",
                "\"idp\":{\"authProviderAdapter\":\"workspace\"");
        // The per-user adapter info needs a session and includes the MDM product data and the
        // user's domain.
        assertAnswer(get("/services/api/user/adapters", carol(HAL)), HttpStatus.OK, "\"productName\":\"Stand-in MDM\"",
                "\"productVersion\":\"21.2.0.5\"", "\"apiVersion\":\"21.2\"", "\"userDomain\":\"initech.test\"");
        // authUri answers without a session. Passing null headers, and Accept HAL alone, both give
        // the workspace URL.
        assertAnswer(get("/services/api/authUri", null), HttpStatus.OK, "http://127.0.0.1:19001");
        assertAnswer(get("/services/api/authUri", accept(HAL)), HttpStatus.OK, "http://127.0.0.1:19001");
    }

    @Test
    public void userTogglesFromTheSession() throws Exception {
        // The toggles come from the session context that signedIn built, not from the tenant's
        // stored toggles.
        assertAnswer(get("/services/api/toggles", carol(HAL)), HttpStatus.OK,
                "{\"featureName\":\"PEOPLESEARCH\",\"enabled\":true}", "{\"featureName\":\"HUB_UI\",\"enabled\":false}");
    }

    @Test
    public void legacyBranding() throws Exception {
        // The logo and highlight URLs are absolute and built on the workspace URL of the tenant.
        assertAnswer(get("/services/api/branding", accept("application/vnd.vmware.catalog.branding-details.v1+json")), HttpStatus.OK,
                "\"brandName\":\"Initech Apps\"", "\"logoUrl\":\"http://127.0.0.1:19001/SAAS/branding/logo.png\"",
                "\"backgroundHighlightUrl\":\"http://127.0.0.1:19001/SAAS/horizon/images/overlay/OVERLAY_highlight.png\"",
                "\"mastheadBackgroundColor\":\"#10385A\"");
    }

    @Test
    public void hubBrandingAndMedia() throws Exception {
        // What the admin console stores (HUB_UI is on by default).
        hubBrandingService.deleteBranding(catalogRepository.getTenant("initech").get());
        // The stored bytes begin with the PNG signature. The media check below only looks for the
        // text PNG in the body.
        brandingMediaService.save("initech", new BrandingMedia(LOGO, "image/png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}));
        // The branding references the stored media by LOGO and sets the navigation bar color.
        hubBrandingService.addBranding(catalogRepository.getTenant("initech").get(),
                HubBrandingDetails.builder().companyLogo(LOGO).welcomeText("Welcome to Initech")
                        .navigationBar(NavigationBarBranding.builder().backgroundColor("#10385A").build()).build());
        // companyLogo comes back as an absolute media URL built from the stored id. customized is
        // true once branding is stored.
        assertAnswer(get("/services/api/resources/hub-branding", accept("application/vnd.vmware.catalog.hub-branding-details.v1+json")),
                HttpStatus.OK, "\"welcomeText\":\"Welcome to Initech\"",
                "\"companyLogo\":\"http://initech.localhost:80/catalog-portal/services/api/resources/media/" + LOGO + "\"",
                "\"backgroundColor\":\"#10385A\"", "\"customized\":true");
        ResponseEntity<String> media = get("/services/api/resources/media/" + LOGO, accept("*/*"));
        assertAnswer(media, HttpStatus.OK, "PNG");
        // 2592000 seconds is 30 × 24 × 3600, so media may be cached publicly for 30 days.
        assertEquals("max-age=2592000, public", media.getHeaders().getCacheControl());
    }

    @Test
    public void endUserCustomizations() throws Exception {
        // Tenant customizations read with the session's HAL Accept.
        assertAnswer(get("/services/api/tenantCustomizations", carol(HAL)), HttpStatus.OK, "\"hideSupportTab\":true",
                "\"customTabUrl\":\"https://intranet.initech.test\"", "\"customTabLabel\":\"Intranet\"");
        // Each customization endpoint needs its own vendor Accept type. The same session is built
        // anew for each call.
        assertAnswer(get("/services/api/featureCustomizations", carol("application/vnd.vmware.catalog.customizations.feature.endUserUI+json")),
                HttpStatus.OK, "\"hideSupportTab\":true");
        assertAnswer(get("/services/api/catalogCustomizations", carol("application/vnd.vmware.catalog.customizations.catalog.composite+json")),
                HttpStatus.OK, "\"catalogCustomizationList\":[{\"name\":\"Promotions\"");
        assertAnswer(get("/services/api/hubLanding", carol("application/vnd.vmware.catalog.enduser.customizations+json")),
                HttpStatus.OK, "\"customizations\":[{\"name\":\"Promotions\"");
    }

    // --- rules and error paths the jobs rest on ---------------------------------------------------

    @Test
    public void userSessionIsRequiredAndMustBeKnown() {
        // With no USER_CATALOG_CONTEXT cookie the code is userContext.missing. With a cookie
        // naming no stored session it is userContext.invalid.
        assertAnswer(get("/services/api/users/current", accept(HAL)), HttpStatus.UNAUTHORIZED, "\"code\":\"userContext.missing\"");
        HttpHeaders unknown = accept(HAL);
        unknown.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=no-such-session");
        assertAnswer(get("/services/api/termsofuse", unknown), HttpStatus.UNAUTHORIZED, "\"code\":\"userContext.invalid\"");
        // Toggles may be read without a session, but then need a valid identity-server token.
        assertAnswer(get("/services/api/toggles", accept(HAL)), HttpStatus.UNAUTHORIZED, "\"code\":\"authorization.invalidAccess\"");
    }

    @Test
    public void peopleSearchNeedsEitherAFilterOrTheVisitedList() throws Exception {
        HttpHeaders carol = carol(USER_HAL);
        // A request with neither userFilter nor visitedUsers is refused, and so is one with both.
        // Exactly one of the two must be given.
        assertAnswer(get("/services/api/users", carol), HttpStatus.BAD_REQUEST, "\"code\":\"request.not.supported\"");
        assertAnswer(get("/services/api/users?userFilter=d&visitedUsers=true", carol), HttpStatus.BAD_REQUEST,
                "\"code\":\"request.not.supported\"");
        // An unknown user id gives 404 resource.not.found.
        assertAnswer(get("/services/api/users/no-such-user", carol), HttpStatus.NOT_FOUND, "\"code\":\"resource.not.found\"");
        // A known user asked for with plain HAL gives 406. Single-user lookups need USER_HAL.
        assertEquals(HttpStatus.NOT_ACCEPTABLE, get("/services/api/users/" + DAVE, carol(HAL)).getStatusCode());
    }

    @Test
    public void onlyLocalUsersHaveAPasswordPolicy() throws Exception {
        // For DAVE the password-policy request ends in 502 invalid.server.response instead of a
        // policy.
        assertAnswer(get("/services/api/user/passwordpolicies", signedIn(DAVE, "dave", "dave-pw",
                "application/vnd.vmware.catalog.passwordpolicy-v1+json")), HttpStatus.BAD_GATEWAY, "\"code\":\"invalid.server.response\"");
    }

    @Test
    public void announcementsAreForAdminsAndMediaForHubTenants() throws Exception {
        // DAVE's session is refused the announcement with 403 access.denied.ws.
        assertAnswer(get("/services/api/user/announcements/current", signedIn(DAVE, "dave", "dave-pw", HAL)),
                HttpStatus.FORBIDDEN, "\"code\":\"access.denied.ws\"");
        // A random id has no stored media and gives 404 branding.mediaNotFound.error, with no
        // session needed.
        assertAnswer(get("/services/api/resources/media/" + UUID.randomUUID(), accept("*/*")), HttpStatus.NOT_FOUND,
                "\"code\":\"branding.mediaNotFound.error\"");
        // Turning HUB_UI off for the tenant makes the media endpoint answer 403, even for the LOGO
        // id.
        togglesService.addOrUpdateToggles("initech", List.of(new FeatureInfo("HUB_UI", false)));
        try {
            assertEquals(HttpStatus.FORBIDDEN, get("/services/api/resources/media/" + LOGO, accept("*/*")).getStatusCode());
        } finally {
            // Deleting the tenant's toggles in finally restores the default for later tests, even
            // if the assertion fails.
            togglesService.deleteToggles("initech");
        }
    }

    /**
     * Changes the given headers object and returns it, so calls can chain on headers already in
     * use.
     */
    static HttpHeaders json(HttpHeaders headers) {
        headers.set(HttpHeaders.CONTENT_TYPE, "application/json");
        return headers;
    }
}
