package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.UserContext;

import java.util.HashMap;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Device and client jobs of the end-user API (jobs 14-18, 31, 32), each sent as the client sends
 * it, with a user session seeded in the cache.
 */
public class DevicesApiTest extends ApiTestSupport {

    private static final String HAL = "application/hal+json";

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Before
    public void tenant() {
        putTenant(ACME);
    }

    /** Stores a user context for alice on the given device and returns headers carrying its cookie. */
    private HttpHeaders session(String udid, String deviceType) {
        UserContext userContext = new UserContext.Builder().withTenantCode("acme")
                .withAuthenticatedUserId("a1a1a1a1-0000-0000-0000-000000000001").withAuthenticatedUserName("alice")
                .withDomainName("acme.test").withDeviceUdid(udid).withDeviceType(deviceType)
                .withUserAgent("Mozilla/5.0").withToggles(new HashMap<>()).build();
        String sessionId = UUID.randomUUID().toString();
        cacheEngineClient.putData(CacheBucketType.SESSION, sessionId,
                new EucCacheValue.Builder().withCacheableData(userContext).build(), 600);
        HttpHeaders headers = new HttpHeaders();
        // The client echoes its CSRF cookie in the header on state-changing calls.
        headers.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId + "; EUC_XSRF_TOKEN=" + sessionId);
        headers.add("X-XSRF-TOKEN", sessionId);
        headers.add(HttpHeaders.USER_AGENT, "Mozilla/5.0");
        return headers;
    }

    private static HttpHeaders with(HttpHeaders headers, String name, String value) {
        headers.set(name, value);
        return headers;
    }

    // --- job 32: native scheme redirect ---------------------------------------------------------

    @Test
    public void nativeSchemeRedirect() {
        ResponseEntity<String> response = call(HttpMethod.GET, "acme",
                "/services/api/redirect?nativeClientUri=awjade://redirect?appId=app-1", session("dev-alice-ios", "Apple"), null);
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        assertEquals("awjade://redirect?appId=app-1", response.getHeaders().getLocation().toString());
    }

    @Test
    public void redirectOtherSchemeIsNoContentAndNeedsASession() {
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=https://x.test/",
                session("dev-alice-ios", "Apple"), null).getStatusCode());
        ResponseEntity<String> noCookie = call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=awjade://x", null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, noCookie.getStatusCode());
        assertThat(noCookie.getBody(), containsString("userContext.missing"));
        ResponseEntity<String> unknown = call(HttpMethod.GET, "acme", "/services/api/redirect?nativeClientUri=awjade://x",
                with(new HttpHeaders(), HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=no-such-session"), null);
        assertEquals(HttpStatus.UNAUTHORIZED, unknown.getStatusCode());
        assertThat(unknown.getBody(), containsString("userContext.invalid"));
    }

    // --- job 18: client events ------------------------------------------------------------------

    @Test
    public void clientEvents() {
        HttpHeaders user = session("dev-alice-ios", "Apple");
        ResponseEntity<String> created = call(HttpMethod.POST, "acme", "/services/api/events",
                with(with(user, HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.user.event-create-v1+json"),
                        HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.user.event-create-confirmation-v1-hal+json"),
                "{\"action\":\"INSTALL\",\"eventData\":{\"appId\":\"app-1\"}}");
        assertEquals(HttpStatus.CREATED, created.getStatusCode());
        String eventId = created.getBody().replaceAll(".*\"eventId\":\"([^\"]+)\".*", "$1");
        assertEquals(HttpStatus.CREATED, call(HttpMethod.POST, "acme", "/services/api/events",
                with(with(user, HttpHeaders.CONTENT_TYPE, HAL), HttpHeaders.ACCEPT, HAL),
                "{\"action\":\"LAUNCH_APP\",\"eventData\":{\"appId\":\"app-2\"}}").getStatusCode());

        // The enrolled device (the MDM stand-in's data) makes the INSTALL event ready.
        String all = call(HttpMethod.GET, "acme", "/services/api/events",
                with(user, HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.user.event-get-all-v1-hal+json"), null).getBody();
        assertThat(all, containsString("\"eventId\":\"" + eventId + "\""));
        assertThat(all, containsString("\"appId\":\"app-2\""));

        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.DELETE, "acme", "/services/api/events/" + eventId, user, null).getStatusCode());
        String rest = call(HttpMethod.GET, "acme", "/services/api/events", with(user, HttpHeaders.ACCEPT, HAL), null).getBody();
        assertThat(rest, not(containsString(eventId)));
        assertThat(rest, containsString("\"appId\":\"app-2\""));
    }

    @Test
    public void eventRules() {
        // An event without an app id is refused; INSTALL is not ready on a device the MDM does not enroll.
        HttpHeaders user = session("dev-alice-android", "Android");
        with(user, HttpHeaders.CONTENT_TYPE, HAL);
        ResponseEntity<String> invalid = call(HttpMethod.POST, "acme", "/services/api/events", user, "{\"action\":\"INSTALL\",\"eventData\":{}}");
        assertEquals(HttpStatus.BAD_REQUEST, invalid.getStatusCode());
        call(HttpMethod.POST, "acme", "/services/api/events", user, "{\"action\":\"INSTALL\",\"eventData\":{\"appId\":\"app-3\"}}");
        assertEquals("[]", call(HttpMethod.GET, "acme", "/services/api/events", with(user, HttpHeaders.ACCEPT, HAL), null).getBody());
    }

    // --- job 16: MDM profiles -------------------------------------------------------------------

    @Test
    public void mdmProfiles() {
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/services/api/profiles",
                with(session("dev-alice-ios", "Apple"), HttpHeaders.ACCEPT, HAL), null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertThat(response.getBody(), containsString("\"name\":\"Acme Mail\""));
        assertThat(response.getBody(), containsString("ACTIVATED"));
        assertThat(response.getBody(), not(containsString("Acme Wi-Fi")));
    }
}
