/*
 * Exercises the end-user device and client endpoints over HTTP, mostly for tenant acme. Sessions
 * are not opened by signing in: deviceSession builds a UserContext, stores it with putSession and
 * sends its id as the USER_CATALOG_CONTEXT cookie, with the same id as the CSRF cookie and header.
 * Calls that need the identity server also carry an HZN token cookie from userToken, and some send
 * only that token with no session. The with helper changes headers in place, so an HttpHeaders
 * object reused across calls keeps every earlier setting.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Device and client jobs of the end-user API, each sent as the client sends
 * it, with a user session seeded in the cache.
 */
public class DevicesApiTest extends ApiTestSupport {

    /**
     * Sent as both Accept and Content-Type on many calls that do not use a versioned vendor type.
     */
    private static final String HAL = "application/hal+json";

    /** A tenant with only an MDM server, older than the download-link support. */
    private static final String KRAMERICA = "{\"tenantId\":\"kramerica\",\"mdm\":{\"url\":\"http://127.0.0.1:19002\","
            + "\"apiKey\":\"kramerica-api-key\",\"accessId\":\"kramerica-mdm\",\"secret\":\"kramerica-mdm-secret\",\"organizationGroupId\":\"kramerica\"}}";

    /**
     * Used only by the DEP test, which turns that toggle on and then off again.
     */
    @Autowired
    private TogglesService togglesService;

    /**
     * Only acme is stored before each test; kramerica is stored by the one test that uses it.
     */
    @Before
    public void tenant() {
        putTenant(ACME);
    }

    /** Stores a user context for alice on the given device and returns headers carrying its cookie. */
    private HttpHeaders deviceSession(String udid, String deviceType) {
        // Fixes tenant acme, user alice and her user id, leaving the device id and type to each
        // test.
        return deviceSession("acme", "alice", "a1a1a1a1-0000-0000-0000-000000000001", udid, deviceType);
    }

    /**
     * The context carries an empty toggles map and a plain Mozilla/5.0 user agent. Calls that must
     * come from the native app override the agent with HUB, and deviceCallRules shows that the
     * plain agent is refused.
     */
    private HttpHeaders deviceSession(String tenant, String user, String userId, String udid, String deviceType) {
        UserContext userContext = new UserContext.Builder().withTenantCode(tenant)
                .withAuthenticatedUserId(userId).withAuthenticatedUserName(user)
                .withDomainName("acme.test").withDeviceUdid(udid).withDeviceType(deviceType)
                .withUserAgent("Mozilla/5.0").withToggles(new HashMap<>()).build();
        // putSession returns the key under which the context is stored; that key is the cookie
        // value the API looks up, and an unknown one gives userContext.invalid.
        String sessionId = putSession(userContext);
        HttpHeaders headers = new HttpHeaders();
        // The client echoes its CSRF cookie in the header on state-changing calls.
        headers.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId + "; EUC_XSRF_TOKEN=" + sessionId);
        headers.add("X-XSRF-TOKEN", sessionId);
        headers.add(HttpHeaders.USER_AGENT, "Mozilla/5.0");
        return headers;
    }

    /** A session of dana (identity-server user) holding her HZN token, signed in at the stand-in with the code flow. */
    private HttpHeaders danaSession() {
        // The token is fetched first and then appended to the session cookie built below.
        String token = userToken("dana", "dana-pw");
        HttpHeaders headers = deviceSession("acme", "dana", "d0d0d0d0-0000-0000-0000-000000000004", "win-dana-1", "Windows");
        // Appends HZN to the existing Cookie string, so one header carries session, CSRF and HZN.
        // HZN comes last, which the regex extracting it in later tests relies on.
        headers.set(HttpHeaders.COOKIE, headers.getFirst(HttpHeaders.COOKIE) + "; HZN=" + token);
        return headers;
    }

    /**
     * Sets (replaces) the header on the object passed in and returns that same object, so chained
     * calls change the caller's headers.
     */
    private static HttpHeaders with(HttpHeaders headers, String name, String value) {
        headers.set(name, value);
        return headers;
    }

    // --- native scheme redirect -----------------------------------------------------------------

    @Test
    public void nativeSchemeRedirect() {
        // An awjade: nativeClientUri gives 302 with the URI copied into Location unchanged,
        // including its own query string.
        ResponseEntity<String> response = call(HttpMethod.GET, "acme",
                "/services/api/redirect?nativeClientUri=awjade://redirect?appId=app-1", deviceSession("dev-alice-ios", "Apple"), null);
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertEquals("awjade://redirect?appId=app-1", response.getHeaders().getLocation().toString());
    }

    @Test
    public void redirectOtherSchemeIsNoContentAndNeedsASession() {
        // A nativeClientUri with another scheme gives 204 instead of a redirect. A missing cookie
        // and an unknown session id both give 401 but with different codes, userContext.missing
        // and userContext.invalid.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=https://x.test/",
                deviceSession("dev-alice-ios", "Apple"), null).getStatusCode());
        ResponseEntity<String> noCookie = call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=awjade://x", null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, noCookie.getStatusCode());
        assertThat(noCookie.getBody(), containsString("userContext.missing"));
        ResponseEntity<String> unknown = call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=awjade://x",
                with(new HttpHeaders(), HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=no-such-session"), null);
        assertEquals(HttpStatus.UNAUTHORIZED, unknown.getStatusCode());
        assertThat(unknown.getBody(), containsString("userContext.invalid"));
    }

    // --- client events --------------------------------------------------------------------------

    @Test
    public void clientEvents() {
        // Both events are posted with the same headers. The first uses versioned vendor types, and
        // the second shows that HAL types are accepted too.
        HttpHeaders user = deviceSession("dev-alice-ios", "Apple");
        ResponseEntity<String> created = call(HttpMethod.POST, "acme", "/services/api/events",
                with(with(user, HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.user.event-create-v1+json"),
                        HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.user.event-create-confirmation-v1-hal+json"),
                "{\"action\":\"INSTALL\",\"eventData\":{\"appId\":\"app-1\"}}");
        assertEquals(HttpStatus.CREATED, created.getStatusCode());
        // The leading and trailing .* reduce the whole body to the captured id. This relies on the
        // body being on one line, since . does not match a line break.
        String eventId = created.getBody().replaceAll(".*\"eventId\":\"([^\"]+)\".*", "$1");
        assertEquals(HttpStatus.CREATED, call(HttpMethod.POST, "acme", "/services/api/events",
                with(with(user, HttpHeaders.CONTENT_TYPE, HAL), HttpHeaders.ACCEPT, HAL),
                "{\"action\":\"LAUNCH_APP\",\"eventData\":{\"appId\":\"app-2\"}}").getStatusCode());

        // The enrolled device (the MDM stand-in's data) makes the INSTALL event ready.
        String all = call(HttpMethod.GET, "acme", "/services/api/events",
                with(user, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.user.event-get-all-v1-hal+json"), null).getBody();
        assertThat(all, containsString("\"eventId\":\"" + eventId + "\""));
        assertThat(all, containsString("\"appId\":\"app-2\""));

        // user still carries the Accept type that with set for the get-all call above, because
        // with changed it in place.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.DELETE, "acme", "/services/api/events/" + eventId, user, null).getStatusCode());
        String rest = call(HttpMethod.GET, "acme", "/services/api/events", with(user, HttpHeaders.ACCEPT, HAL), null).getBody();
        assertThat(rest, not(containsString(eventId)));
        assertThat(rest, containsString("\"appId\":\"app-2\""));
    }

    @Test
    public void eventRules() {
        // An event without an app id is refused; INSTALL is not ready on a device the MDM does not enroll.
        HttpHeaders user = deviceSession("dev-alice-android", "Android");
        // The result is not kept because with changes user itself, so every later call here sends
        // the HAL Content-Type.
        with(user, HttpHeaders.CONTENT_TYPE, HAL);
        ResponseEntity<String> invalid = call(HttpMethod.POST, "acme", "/services/api/events", user, "{\"action\":\"INSTALL\",\"eventData\":{}}");
        assertEquals(HttpStatus.BAD_REQUEST, invalid.getStatusCode());
        call(HttpMethod.POST, "acme", "/services/api/events", user, "{\"action\":\"INSTALL\",\"eventData\":{\"appId\":\"app-3\"}}");
        // The empty list comes back as the bare string [], with no HAL wrapper around it.
        assertEquals("[]", call(HttpMethod.GET, "acme", "/services/api/events", with(user, HttpHeaders.ACCEPT, HAL), null).getBody());
    }

    // --- MDM profiles ---------------------------------------------------------------------------

    @Test
    public void mdmProfiles() {
        // The device's MDM profiles come back with their status; Acme Mail is listed as ACTIVATED
        // and Acme Wi-Fi is left out.
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/services/api/profiles",
                with(deviceSession("dev-alice-ios", "Apple"), HttpHeaders.ACCEPT, HAL), null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertThat(response.getBody(), containsString("\"name\":\"Acme Mail\""));
        assertThat(response.getBody(), containsString("ACTIVATED"));
        assertThat(response.getBody(), not(containsString("Acme Wi-Fi")));
    }

    // --- ThinApp devices ------------------------------------------------------------------------

    @Test
    public void thinAppDevices() {
        // appSubType=THINAPP narrows the device list, so DANA-MAC appears only in the unfiltered
        // list.
        HttpHeaders dana = with(danaSession(), HttpHeaders.ACCEPT, HAL);
        String thinApp = call(HttpMethod.GET, "acme", "/services/api/user/devices?appSubType=THINAPP", dana, null).getBody();
        assertThat(thinApp, containsString("\"machineName\":\"DANA-LAPTOP\""));
        assertThat(thinApp, containsString("\"machineName\":\"DANA-DESKTOP\""));
        assertThat(thinApp, not(containsString("DANA-MAC")));
        assertThat(call(HttpMethod.GET, "acme", "/services/api/user/devices", dana, null).getBody(), containsString("DANA-MAC"));

        // Unlinking answers 200, and the device is then shown as PENDING_DELETE rather than
        // disappearing from the list.
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "acme", "/services/api/user/devices/ud-dana-2/unlink", dana, null).getStatusCode());
        String unlinked = call(HttpMethod.GET, "acme", "/services/api/user/devices?appSubType=THINAPP", dana, null).getBody();
        // The body is parsed as JSON so that each listed device's status can be checked against
        // its own id.
        JsonUtils.convertFromJson(unlinked, JsonNode.class).path("_embedded").path("userDeviceResourceList").forEach(device ->
                assertEquals("ud-dana-2".equals(device.path("userDeviceId").asText()) ? "PENDING_DELETE" : "ACTIVE",
                        device.path("status").asText()));
    }

    // --- virtual apps and desktops --------------------------------------------------------------

    private static final String POOL = "WORKSPACE-c0ffee01-0000-0000-0000-000000000001-Virtual-ViewPool";
    /**
     * App ids here combine adapter, resource id, app type and subtype; POOL is a desktop pool and
     * CALC a single app.
     */
    private static final String CALC = "WORKSPACE-c0ffee02-0000-0000-0000-000000000002-Virtual-ViewApp";

    /**
     * Uses the HZN-bearing session for launch URLs and desktop actions. The v1 call needs the app
     * password in its body, and the v2 call returns launch URLs keyed by client type, here NATIVE.
     */
    @Test
    public void virtualAppsAndDesktops() {
        HttpHeaders dana = with(with(danaSession(), HttpHeaders.ACCEPT, HAL), HttpHeaders.CONTENT_TYPE, HAL);
        String v1 = call(HttpMethod.PUT, "acme", "/services/api/appLaunchUrl/" + CALC, dana, "{\"userPassword\":\"calc-pw\"}").getBody();
        assertThat(v1, containsString("vmware-view://view.acme.test/calc"));
        assertThat(v1, not(containsString("ACCESS_POLICY")));
        ResponseEntity<String> v2 = call(HttpMethod.PUT, "acme", "/services/api/launchurls/" + POOL, dana, "{}");
        assertEquals(HttpStatus.OK, v2.getStatusCode());
        assertThat(v2.getBody(), containsString("\"NATIVE\":\"vmware-view://view.acme.test/pool1\""));
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "acme", "/services/api/resetDesktop/" + POOL, dana, null).getStatusCode());
        assertEquals(HttpStatus.OK, call(HttpMethod.PUT, "acme", "/services/api/setAppPassword/" + CALC + "?password=calc-pw", dana, null).getStatusCode());
        String sso = call(HttpMethod.GET, "acme", "/services/api/view-broker-sso",
                with(dana, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.view-broker-sso-v1-hal+json"), null).getBody();
        // The SSO answer holds one native URL for each broker, each with its own host and port and
        // a SAMLart parameter.
        assertThat(sso, containsString("vmware-view://east.view.acme.test:443/?SAMLart="));
        assertThat(sso, containsString("vmware-view://west.view.acme.test:8443/?SAMLart="));
        String ip = call(HttpMethod.GET, "acme", "/services/api/clientipresolutioninfo",
                with(dana, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.clientipresolutionconfig+json"), null).getBody();
        assertThat(ip, containsString("\"numberOfLoadBalancers\":2"));
    }

    @Test
    public void virtualAppErrors() {
        // danaSession carries HZN; noHzn below uses alice's session, which has none.
        HttpHeaders dana = with(with(danaSession(), HttpHeaders.ACCEPT, HAL), HttpHeaders.CONTENT_TYPE, HAL);
        // The app needs the user's password; a desktop reset needs a desktop; the v2 launch needs a valid HZN.
        ResponseEntity<String> noPassword = call(HttpMethod.PUT, "acme", "/services/api/appLaunchUrl/" + CALC, dana, "{\"userPassword\":\"\"}");
        assertEquals(HttpStatus.BAD_REQUEST, noPassword.getStatusCode());
        assertThat(noPassword.getBody(), containsString("appLaunch.passwordNotFound.error"));
        // CALC is an app, not a desktop, so the reset is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, call(HttpMethod.PUT, "acme", "/services/api/resetDesktop/" + CALC, dana, null).getStatusCode());
        HttpHeaders noHzn = with(with(deviceSession("dev-alice-ios", "Apple"), HttpHeaders.ACCEPT, HAL), HttpHeaders.CONTENT_TYPE, HAL);
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.PUT, "acme", "/services/api/launchurls/" + POOL, noHzn, "{}").getStatusCode());
    }

    @Test
    public void workspaceOnlyCallsNeedAnIdentityServer() {
        // kramerica has only an MDM server, so calls that need the identity server fail with
        // distinct errors rather than with an empty list.
        putTenant(KRAMERICA);
        // ivan's context is made for tenant kramerica, matching the tenant of each call below.
        HttpHeaders user = with(deviceSession("kramerica", "ivan", "i0i0i0i0-0000-0000-0000-000000000005", "dev-ivan", "Apple"), HttpHeaders.ACCEPT, HAL);
        ResponseEntity<String> devices = call(HttpMethod.GET, "kramerica", "/services/api/user/devices", user, null);
        assertEquals(HttpStatus.BAD_REQUEST, devices.getStatusCode());
        assertThat(devices.getBody(), containsString("request.not.supported"));
        ResponseEntity<String> requests = call(HttpMethod.GET, "kramerica",
                "/services/api/thinapps/deviceRequests/WORKSPACE-t1-Virtual-ThinApp", user, null);
        assertEquals(HttpStatus.NOT_FOUND, requests.getStatusCode());
        assertThat(requests.getBody(), containsString("adapter.configNotFound"));
        // Nor does this tenant's MDM offer download links.
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.GET, "kramerica",
                "/services/api/apps/downloads?appId=hub&deviceType=APPLEOSX&deviceOem=Apple&osVersion=13.0", user, null).getStatusCode());
    }

    // --- app download link ----------------------------------------------------------------------

    @Test
    public void appDownloadLink() {
        // For APPLEOSX on OS 11.2, the latest hub package is offered as a download link.
        ResponseEntity<String> response = call(HttpMethod.GET, "acme",
                "/services/api/apps/downloads?appId=hub&deviceType=APPLEOSX&deviceOem=Apple&osVersion=11.2",
                with(deviceSession("dev-alice-mac", "AppleOsX"), HttpHeaders.ACCEPT, HAL), null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertThat(response.getBody(), containsString("http://127.0.0.1:19010/downloads/hub-21.3.pkg"));
    }

    @Test
    public void appDownloadLinkNotFound() {
        // Nothing newer than the version the device has.
        ResponseEntity<String> response = call(HttpMethod.GET, "acme",
                "/services/api/apps/downloads?appId=hub&deviceType=APPLEOSX&deviceOem=Apple&osVersion=11.2&appVersion=21.3",
                with(deviceSession("dev-alice-mac", "AppleOsX"), HttpHeaders.ACCEPT, HAL), null);
        // The link above points to version 21.3, so a device that already reports appVersion=21.3
        // gets 404.
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
    }

    // --- device registration details, child groups, unenrollment -------------------------------

    private static final String HUB = "Mozilla/5.0 awjade/3.2";

    @Test
    public void deviceRegistrationDetailsGroupsAndUnenroll() {
        // The HUB agent, with the awjade suffix, is what marks the native client, which device
        // calls require.
        HttpHeaders alice = with(deviceSession("dev-alice-ios", "Apple"), HttpHeaders.USER_AGENT, HUB);
        String details = call(HttpMethod.GET, "acme", "/services/api/user/devices/dev-alice-ios/deviceTypes/APPLE",
                with(alice, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-management-registration-details-v1-hal+json"), null).getBody();
        assertThat(details, containsString("\"deviceHmac\":\"hmac-701\""));
        assertThat(details, containsString("ENROLLED"));

        // Without a session the client sends its HZN token.
        HttpHeaders token = new HttpHeaders();
        // The regex keeps the Cookie string from HZN= to its end, so the request carries only the
        // token and no session.
        token.set(HttpHeaders.COOKIE, danaSession().getFirst(HttpHeaders.COOKIE).replaceAll(".*(HZN=.*)", "$1"));
        token.set(HttpHeaders.USER_AGENT, HUB);
        token.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-registration-details-v1-hal+json");
        // With no session, registDetails=true lets the device details be read with the HZN token
        // alone.
        ResponseEntity<String> registDetails = call(HttpMethod.GET, "acme", "/services/api/user/devices/dev-alice-android?registDetails=true", token, null);
        assertEquals(HttpStatus.OK, registDetails.getStatusCode());
        assertThat(registDetails.getBody(), containsString("CONTAINER"));

        // The child groups of acme list Acme Sales and Acme Labs but not Acme Labs EU.
        String groups = call(HttpMethod.GET, "acme", "/services/api/user/devices/childGroups?groupId=acme",
                with(alice, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.child-groups-v1-hal+json"), null).getBody();
        assertThat(groups, containsString("Acme Sales"));
        assertThat(groups, containsString("Acme Labs"));
        assertThat(groups, not(containsString("Acme Labs EU")));

        HttpHeaders tablet = with(deviceSession("dev-alice-tablet", "Apple"), HttpHeaders.USER_AGENT, HUB);
        // An event is stored for the tablet so the empty list after unenrollment shows that the
        // device's events were removed.
        call(HttpMethod.POST, "acme", "/services/api/events", with(tablet, HttpHeaders.CONTENT_TYPE, HAL),
                "{\"action\":\"LAUNCH_APP\",\"eventData\":{\"appId\":\"app-4\"}}");
        // Unenrolling a known device answers 202 Accepted.
        assertEquals(HttpStatus.ACCEPTED, call(HttpMethod.DELETE, "acme", "/services/api/user/devices/dev-alice-tablet", tablet, null).getStatusCode());
        assertEquals("[]", call(HttpMethod.GET, "acme", "/services/api/events", with(tablet, HttpHeaders.ACCEPT, HAL), null).getBody());
        // The device's registration details then report UNENROLLED.
        assertThat(call(HttpMethod.GET, "acme", "/services/api/user/devices/dev-alice-tablet/deviceTypes/APPLE",
                with(tablet, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-management-registration-details-v1-hal+json"), null).getBody(),
                containsString("UNENROLLED"));
    }

    @Test
    public void deviceCallRules() {
        // Device calls come only from the native app; unenrolling an unknown device is reported as done (204).
        HttpHeaders browser = with(deviceSession("dev-alice-ios", "Apple"), HttpHeaders.ACCEPT,
                "application/vnd.vmware.catalog.child-groups-v1-hal+json");
        // With only the plain Mozilla/5.0 agent from deviceSession, the call is forbidden.
        assertEquals(HttpStatus.FORBIDDEN, call(HttpMethod.GET, "acme", "/services/api/user/devices/childGroups", browser, null).getStatusCode());
        HttpHeaders hub = with(deviceSession("no-such-device", "Apple"), HttpHeaders.USER_AGENT, HUB);
        // Compare 202 for a known device in deviceRegistrationDetailsGroupsAndUnenroll.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.DELETE, "acme", "/services/api/user/devices/no-such-device", hub, null).getStatusCode());
    }

    /**
     * Registration body for the iPad dev-dana-ipad in group acme-sales; the DEP test reuses it
     * under another udid.
     */
    private static final String REGISTER = "{\"appGroup\":\"group.hub\",\"groupId\":\"acme-sales\",\"devicePlatformDetails\":{"
            + "\"deviceUdid\":\"dev-dana-ipad\",\"deviceOs\":\"16.1\",\"deviceModel\":\"iPad\",\"devicePlatformType\":\"APPLE\","
            + "\"deviceModelIdentifier\":\"iPad13,4\"}}";

    /**
     * The client version in the user agent decides the path: awjade/3.2 gets 409 carrying the MDM
     * enrollment URL, while awjade/3.0 registers the device as container managed.
     */
    @Test
    public void deviceRegistration() {
        HttpHeaders hub = new HttpHeaders();
        // Only the HZN part of dana's Cookie is kept, so registration runs on the token alone.
        hub.set(HttpHeaders.COOKIE, danaSession().getFirst(HttpHeaders.COOKIE).replaceAll(".*(HZN=.*)", "$1"));
        hub.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 awjade/3.2");
        hub.set(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.devices-register-v1+json");
        hub.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-register-confirmation-v1-hal+json");
        // A client that can enroll directly gets the MDM's enrollment URL for the group's direct enrollment.
        ResponseEntity<String> direct = call(HttpMethod.POST, "acme", "/services/api/devices/register", hub, REGISTER);
        assertEquals(HttpStatus.CONFLICT, direct.getStatusCode());
        assertThat(direct.getBody(), containsString("http://127.0.0.1:19002/DeviceServices/enroll?token="));
        // An older client registers the device as container managed.
        hub.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 awjade/3.0");
        ResponseEntity<String> registered = call(HttpMethod.POST, "acme", "/services/api/devices/register", hub, REGISTER);
        assertEquals(HttpStatus.OK, registered.getStatusCode());
        assertThat(registered.getBody(), containsString("acme-sales"));
        assertThat(registered.getBody(), containsString("http://127.0.0.1:19002/DeviceServices"));
        // The MDM now has the device as container managed.
        hub.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-registration-details-v1-hal+json");
        // The Accept header was switched just above to the registration-details type this GET
        // needs.
        assertThat(call(HttpMethod.GET, "acme", "/services/api/user/devices/dev-dana-ipad?registDetails=true", hub, null).getBody(),
                containsString("\"deviceMgmtType\":\"CONTAINER\",\"deviceEnrollStatusType\":\"REGISTERED\""));

        // Without the HZN cookie the same request is refused with suite.token.not.found. Accept is
        // reset because the details call changed it.
        hub.remove(HttpHeaders.COOKIE);
        hub.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-register-confirmation-v1-hal+json");
        ResponseEntity<String> noToken = call(HttpMethod.POST, "acme", "/services/api/devices/register", hub, REGISTER);
        assertEquals(HttpStatus.BAD_REQUEST, noToken.getStatusCode());
        assertThat(noToken.getBody(), containsString("suite.token.not.found"));
    }

    /**
     * With the DEP toggle on, registering a staged device as gus makes gus its enrollment user,
     * which the test then reads back from the MDM server itself.
     */
    @Test
    public void depStagingDeviceSwitchesToTheRegisteringUser() {
        HttpHeaders hub = new HttpHeaders();
        hub.set(HttpHeaders.COOKIE, "HZN=" + userToken("gus", "gus-pw"));
        hub.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 awjade/3.0");
        hub.set(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.devices-register-v1+json");
        hub.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.devices-register-confirmation-v1-hal+json");
        // FeatureType.DEP.name() supplies the toggle key. The finally block switches it off even
        // if the assertion fails, so later acme tests do not see it on.
        togglesService.addOrUpdateToggles("acme", List.of(new FeatureInfo(FeatureType.DEP.name(), true)));
        try {
            // The device is staged for many users; registering from it makes gus (of its group) its enrollment user.
            assertEquals(HttpStatus.OK, call(HttpMethod.POST, "acme", "/services/api/devices/register", hub,
                    REGISTER.replace("dev-dana-ipad", "dev-dep-ipad")).getStatusCode());
        } finally {
            togglesService.addOrUpdateToggles("acme", List.of(new FeatureInfo(FeatureType.DEP.name(), false)));
        }
        HttpHeaders mdm = new HttpHeaders();
        // Basic credentials and the aw-tenant-code header are acme's MDM API credentials, used
        // here to query the MDM server directly rather than through the API.
        mdm.setBasicAuth("acme-mdm", "acme-mdm-secret");
        mdm.set("aw-tenant-code", "acme-api-key");
        // An absolute URL sends the request to the MDM server rather than to the tested API;
        // DeviceUser holds the user the device is now enrolled to.
        JsonNode user = JsonUtils.convertFromJson(rest.exchange("http://127.0.0.1:19002/api/mdm/devices/user?searchby=udid&id=dev-dep-ipad",
                HttpMethod.GET, new HttpEntity<>(mdm), String.class).getBody(), JsonNode.class).path("DeviceUser");
        assertEquals("gus", user.path("UserName").asText());
        assertEquals("ext-gus", user.path("ExternalId").asText());
    }
}
