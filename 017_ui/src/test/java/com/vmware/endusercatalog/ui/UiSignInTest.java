package com.vmware.endusercatalog.ui;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;


import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;


/**
 * Browser sign-in through the UI (OAuth2 code flow at the identity server's stand-in)
 * and the UI shell. The browser's Host header names the UI's euc.urlPort (8080), which its redirect
 * URIs carry.
 */
public class UiSignInTest extends UiTestSupport {

    /**
     * Desktop browser User-Agent used by default; with it the shell test expects
     * data-device-category "browser", while the native-client case passes its own agent.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Safari/537.36";

    @Before
    public void tenants() {
        for (String id : new String[] {"signin-ws", "signin-terms"}) {
            putTenant("{\"tenantId\":\"" + id + "\",\"workspace\":{\"url\":\"http://127.0.0.1:19001\","
                    + "\"accessId\":\"" + id + "-svc\",\"secret\":\"" + id + "-svc-secret\"}}");
        }
    }

    private ResponseEntity<String> get(String tenant, String pathAndQuery, String cookies) {
        return get(tenant, pathAndQuery, cookies, BROWSER);
    }

    private ResponseEntity<String> get(String tenant, String pathAndQuery, String cookies, String userAgent) {
        HttpHeaders headers = new HttpHeaders();
        // The expected absolute URLs in the assertions repeat this host and port, so changing
        // either breaks them.
        headers.set(HttpHeaders.HOST, tenant + ".localhost:8080");
        headers.set(HttpHeaders.USER_AGENT, userAgent);
        // A null cookies argument sends no Cookie header, as a fresh browser would.
        if (cookies != null) {
            headers.set(HttpHeaders.COOKIE, cookies);
        }
        // The tests assert 302 answers on this template, so it returns redirects rather than
        // following them; the path is relative to the app's random port.
        return rest.exchange(pathAndQuery, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    /** Submits the stand-in's sign-in form for the authorize URL the UI redirected to; returns where it sends the browser. */
    private static URI signIn(URI authorize, String user, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // The raw query values of the authorize URI are still percent-encoded, so each first value
        // is decoded before it goes into the form, which encodes it again when posted.
        org.springframework.web.util.UriComponentsBuilder.fromUri(authorize).build().getQueryParams()
                .forEach((name, values) -> form.add(name, org.springframework.web.util.UriUtils.decode(values.get(0), "UTF-8")));
        form.add("username", user);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return new RestTemplate().exchange("http://127.0.0.1:19001/SAAS/auth/oauth2/authorize", HttpMethod.POST,
                new HttpEntity<>(form, headers), String.class).getHeaders().getLocation();
    }

    /** Sign-in end to end: /ui, the stand-in's sign-in form, /ui/oauth/verify; returns the HZN cookie it set. */
    private String signInThroughTheUi(String tenant, String user, String password) {
        ResponseEntity<String> start = get(tenant, "/ui", null);
        assertEquals(HttpStatus.FOUND, start.getStatusCode());
        URI authorize = start.getHeaders().getLocation();
        assertEquals("http://127.0.0.1:19001/SAAS/auth/oauth2/authorize?response_type=code&client_id=" + tenant + "-svc&redirect_uri="
                + "http%3A%2F%2F" + tenant + ".localhost%3A8080%2Fcatalog-portal%2Fui%2Foauth%2Fverify&state=http%3A%2F%2F" + tenant
                + ".localhost%3A8080%2Fcatalog-portal%2Fui", authorize.toString());
        URI verify = signIn(authorize, user, password);
        // The verify URL looks like /catalog-portal/ui/oauth/verify?code=...&state=..., but test
        // requests are relative to the app root, so the prefix is cut and the raw, still-encoded
        // query is put back.
        ResponseEntity<String> verified = get(tenant, verify.getRawPath().substring("/catalog-portal".length()) + "?" + verify.getRawQuery(), null);
        assertEquals(HttpStatus.FOUND, verified.getStatusCode());
        assertEquals("http://" + tenant + ".localhost:8080/catalog-portal/ui", verified.getHeaders().getLocation().toString());
        // Several cookies may be set; a missing HZN makes get() throw and fails the test.
        String hzn = verified.getHeaders().get(HttpHeaders.SET_COOKIE).stream().filter(c -> c.startsWith("HZN=")).findFirst().get();
        assertThat(hzn, containsString("; Secure; HttpOnly"));
        // Keeps only "HZN=value" and drops the attributes, as a browser sends it.
        return hzn.split(";")[0];
    }

    @Test
    public void browserSignsInAtTheIdentityServerAndGetsTheShell() {
        String hzn = signInThroughTheUi("signin-ws", "carol", "carol-pw");
        ResponseEntity<String> shell = get("signin-ws", "/ui", hzn);
        assertEquals(HttpStatus.OK, shell.getStatusCode());
        assertThat(shell.getBody(), containsString("data-view=\"index-v2\" data-device-category=\"browser\""));
        assertThat(shell.getBody(), containsString("<dd id=\"userId\">ext-carol</dd>"));
        assertThat(shell.getBody(), containsString("<li data-feature=\"V2_HUB\">V2_HUB: true</li>"));
        assertThat(shell.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("USER_CATALOG_CONTEXT="));
        // debug=1 switches the view to indexDev-v2 and hub=true to index-hub, with the same
        // cookie.
        assertThat(get("signin-ws", "/ui?debug=1", hzn).getBody(), containsString("data-view=\"indexDev-v2\""));
        assertThat(get("signin-ws", "/ui?hub=true", hzn).getBody(), containsString("data-view=\"index-hub\""));
    }

    @Test
    public void termsNotAcceptedSendTheBrowserToTheTermsPage() {
        String hzn = signInThroughTheUi("signin-terms", "gavin", "gavin-pw");
        ResponseEntity<String> shell = get("signin-terms", "/ui", hzn);
        // For this tenant and user, the shell answers 302 to the server's terms page instead of
        // 200.
        assertEquals(HttpStatus.FOUND, shell.getStatusCode());
        assertEquals("http://127.0.0.1:19001/SAAS/admin/terms", shell.getHeaders().getLocation().toString());
    }

    @Test
    public void refusedSignInClearsCookiesAndReturnsToTheShell() {
        // An error callback carrying an old HZN cookie; the UI returns to /ui with the same error
        // parameters and expires HZN with Max-Age=0.
        ResponseEntity<String> refused = get("signin-ws", "/ui/oauth/verify?error=access_denied&error_description=cancelled", "HZN=old");
        assertEquals(HttpStatus.FOUND, refused.getStatusCode());
        assertEquals("http://signin-ws.localhost:8080/catalog-portal/ui?error=access_denied&error_description=cancelled",
                refused.getHeaders().getLocation().toString());
        assertThat(refused.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("HZN=\"\"; Max-Age=0"));
        // A native client with a bad token is not sent to the sign-in page but told to log out.
        ResponseEntity<String> app = get("signin-ws", "/ui?deviceUdid=UDID-1&deviceType=Apple", "HZN=not-a-token", "Mozilla/5.0 (iPhone) awjade/2.1");
        assertEquals("awjade://notify?action=LOGOUT&code=1", app.getHeaders().getLocation().toString());
        // Answers 200 without any cookie and reports the context path as the resource base.
        ResponseEntity<String> paths = get("signin-ws", "/ui/resourcepaths", null);
        assertEquals(HttpStatus.OK, paths.getStatusCode());
        assertThat(paths.getBody(), containsString("<p id=\"resourceBase\">/catalog-portal</p>"));
    }
}
