/*
 * Drives the running UI through call() with tenant host names and checks the sign-in redirect, the
 * resource-path page, the error page and the health endpoint. The health test shuts down the
 * context's cache client, so it is marked DirtiesContext and the context is closed after it. The
 * sign-in test adds the acme tenant with putTenant first.
 */
package com.vmware.endusercatalog.ui;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.vmware.endusercatalog.cache.client.CacheEngineClient;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The UI started as the program starts it: sign-in redirect, static resource paths, the health
 * endpoint and the error page.
 */
public class UiServiceTest extends UiTestSupport {

    @Autowired
    private CacheEngineClient cacheEngineClient;

    @Test
    public void uiWithoutSessionRedirectsToTheIdentityServerToSignIn() {
        putTenant(ACME);
        // Without a session the UI answers 302 to the identity server's authorize URL for acme's
        // client. Its redirect_uri is /ui/oauth/verify and its state is the page that was asked
        // for, both URL-encoded under the acme.localhost host and the /catalog-portal context
        // path.
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/ui");
        assertEquals(HttpStatus.FOUND, response.getStatusCode());
        // Scheme and port of redirect_uri and state come from the UI's settings (euc.urlScheme, euc.urlPort).
        assertEquals("http://127.0.0.1:19001/SAAS/auth/oauth2/authorize?response_type=code&client_id=acme-svc"
                + "&redirect_uri=http%3A%2F%2Facme.localhost%3A8080%2Fcatalog-portal%2Fui%2Foauth%2Fverify"
                + "&state=http%3A%2F%2Facme.localhost%3A8080%2Fcatalog-portal%2Fui",
                response.getHeaders().getFirst(HttpHeaders.LOCATION));
    }

    @Test
    public void resourcePathsRender() {
        ResponseEntity<String> response = call(HttpMethod.GET, "acme", "/ui/resourcepaths");
        assertEquals(HttpStatus.OK, response.getStatusCode());
        // resourceBase renders the context path, here /catalog-portal.
        assertThat(response.getBody(), containsString("<p id=\"resourceBase\">/catalog-portal</p>"));
    }

    @Test
    public void errorsRenderTheErrorPage() {
        ResponseEntity<String> unmapped = call(HttpMethod.GET, "acme", "/no/such/path");
        assertEquals(HttpStatus.NOT_FOUND, unmapped.getStatusCode());
        // An unmapped path still renders the error page, with code 404 and an empty message.
        assertThat(unmapped.getBody(), containsString("<p id=\"errorObj\">{\"code\":\"404\", \"message\":\"\"}</p>"));

        // The tenant nosuchtenant is never added, which gives 400 with the tenant.notFound code
        // and the tenant's name in the message.
        ResponseEntity<String> unknownTenant = call(HttpMethod.GET, "nosuchtenant", "/ui");
        assertEquals(HttpStatus.BAD_REQUEST, unknownTenant.getStatusCode());
        assertThat(unknownTenant.getBody(), containsString("<p id=\"genericErrorMsg\">Contact your administrator for help.</p>"));
        assertThat(unknownTenant.getBody(), containsString("{\"code\":\"tenant.notFound\",\"message\":\"The tenant nosuchtenant was not found.\"}"));
    }

    @Test
    @DirtiesContext
    public void healthIsUpWithTheCacheAndUnavailableWithoutIt() {
        ResponseEntity<String> up = call(HttpMethod.GET, "acme", "/actuator/gbhealth");
        assertEquals(HttpStatus.OK, up.getStatusCode());
        // The body lists each health indicator; with all of them UP the status is 200.
        assertThat(up.getBody(), containsString("{\"status\":\"UP\",\"details\":{\"uiService\":{\"status\":\"UP\"},"
                + "\"eucCacheEngine\":{\"status\":\"UP\"},\"cacheEngineClient\":{\"status\":\"UP\"},"));

        // The context's cache client loses its cache engine; the context is closed after this test.
        cacheEngineClient.shutDownCacheClientInstance();
        // A single DOWN indicator, the cache client, turns the overall status DOWN and the
        // response into 503.
        ResponseEntity<String> down = call(HttpMethod.GET, "acme", "/actuator/gbhealth");
        assertEquals(HttpStatus.SERVICE_UNAVAILABLE, down.getStatusCode());
        assertThat(down.getBody(), containsString("{\"status\":\"DOWN\","));
        assertThat(down.getBody(), containsString("\"cacheEngineClient\":{\"status\":\"DOWN\"}"));
    }
}
