/*
 * Exercises sign-in over HTTP. A user token from the identity server is exchanged at POST
 * /services/auth/eucTokens for a session id, which is then checked, reused and removed at logout.
 * MDM-only tenants get bearer tokens from /services/api/authTokens in exchange for one-time
 * tokens. Two workspace tenants are registered before each test, and the MDM tenant from signinMdm
 * only in the tests that use it. read parses bodies into JSON trees, and browser builds the
 * user-agent and cookie headers most calls share.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * End-user sessions (eucTokens), logout and MDM-mode tokens, with users signed in at
 * the identity server's stand-in through its OAuth2 code flow.
 */
public class SignInTest extends ApiTestSupport {

    /**
     * Desktop browser agent. The native-logout test uses agents that contain awjade instead, to
     * reach the app-redirect answers.
     */
    static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Safari/537.36";
    static final String SIGNIN_WS = "{\"tenantId\":\"signin-ws\","
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"signin-ws-svc\",\"secret\":\"signin-ws-svc-secret\"}}";
    /**
     * Second workspace tenant, where gavin's session is refused for unaccepted terms.
     */
    static final String SIGNIN_TERMS = "{\"tenantId\":\"signin-terms\","
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"signin-terms-svc\",\"secret\":\"signin-terms-svc-secret\"}}";

    private static final ObjectMapper JSON = new ObjectMapper();

    @Before
    public void tenants() {
        putTenant(SIGNIN_WS);
        putTenant(SIGNIN_TERMS);
    }

    /**
     * Wraps the checked IOException so read can be used inline inside assertions.
     */
    static JsonNode read(String body) {
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static HttpHeaders browser(String cookies) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, BROWSER);
        // A null argument leaves out the Cookie header entirely, which is how the missing-context
        // cases are sent.
        if (cookies != null) {
            headers.set(HttpHeaders.COOKIE, cookies);
        }
        return headers;
    }

    @Test
    public void browserSessionIsCreatedReusedAndChecked() throws Exception {
        String hzn = wsUserToken("signin-ws-svc", "signin-ws-svc-secret", "carol", "carol-pw");
        // A POST with only the HZN cookie creates a session and answers 201.
        ResponseEntity<String> created = call(HttpMethod.POST, "signin-ws", "/services/auth/eucTokens", browser("HZN=" + hzn), null);
        assertEquals(HttpStatus.CREATED, created.getStatusCode());
        String eucToken = read(created.getBody()).get("eucToken").asText();
        // Location points at the new token's own resource under the context path.
        assertThat(created.getHeaders().getLocation().toString(), containsString("/catalog-portal/services/auth/eucTokens/" + eucToken));
        // carol is a directory (PROVISIONED) user: her context names her by her external id.
        assertEquals("ext-carol", sessionUser(eucToken).getAuthenticatedUserId());

        String session = "HZN=" + hzn + "; USER_CATALOG_CONTEXT=" + eucToken;
        // Toggles accept the session cookie alone, with no HZN cookie.
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "signin-ws", "/services/api/toggles", browser("USER_CATALOG_CONTEXT=" + eucToken), null).getStatusCode());
        // With an existing session cookie, the POST answers 200 with the same eucToken and no
        // Location, so no second session is made.
        ResponseEntity<String> reused = call(HttpMethod.POST, "signin-ws", "/services/auth/eucTokens", browser(session), null);
        assertEquals(HttpStatus.OK, reused.getStatusCode());
        assertEquals(eucToken, read(reused.getBody()).get("eucToken").asText());
        assertNull(reused.getHeaders().getLocation());
        // HEAD on a token answers 200 for a known session and 404 for an unknown one.
        assertEquals(HttpStatus.OK, call(HttpMethod.HEAD, "signin-ws", "/services/auth/eucTokens/" + eucToken, browser("HZN=" + hzn), null).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.HEAD, "signin-ws", "/services/auth/eucTokens/no-such-token", browser("HZN=" + hzn), null).getStatusCode());
    }

    @Test
    public void browserLogoutRevokesAtTheIdentityServer() throws Exception {
        String hzn = wsUserToken("signin-ws-svc", "signin-ws-svc-secret", "dave", "dave-pw");
        String eucToken = eucToken("signin-ws", hzn, BROWSER, "");
        ResponseEntity<String> logout = call(HttpMethod.GET, "signin-ws", "/services/auth/logout", browser("HZN=" + hzn + "; USER_CATALOG_CONTEXT=" + eucToken), null);
        assertEquals(HttpStatus.FOUND, logout.getStatusCode());
        // A browser logout redirects to the identity server's logout page.
        assertEquals("http://127.0.0.1:19001/SAAS/auth/logout", logout.getHeaders().getLocation().toString());
        // The session cookie is cleared with an empty value and Max-Age=0.
        assertThat(logout.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("USER_CATALOG_CONTEXT=\"\"; Max-Age=0"));
        // The session is gone from the cache and the user token is revoked at the identity server.
        assertEquals("{\"code\":\"userContext.invalid\",\"message\":\"The user context USER_CATALOG_CONTEXT is not valid.\"}",
                call(HttpMethod.GET, "signin-ws", "/services/api/users/current", browser("USER_CATALOG_CONTEXT=" + eucToken), null).getBody());
        // The same HZN token can no longer open a session, so the POST gets 401.
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "signin-ws", "/services/auth/eucTokens", browser("HZN=" + hzn), null).getStatusCode());
        // A tenant without an identity server: a browser's logout ends in a plain 200.
        putTenant(signinMdm());
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "signin-mdm", "/services/auth/logout", browser(null), null).getStatusCode());
    }

    @Test
    public void nativeLogoutRedirectsToTheAppOrAnswersOk() throws Exception {
        HttpHeaders ios = new HttpHeaders();
        ios.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) awjade/2.1");
        // The iOS agent with unEnroll=true is redirected to the app scheme with the MDM_UNENROLL
        // action.
        ResponseEntity<String> unenroll = call(HttpMethod.GET, "signin-ws", "/services/auth/logout?unEnroll=true", ios, null);
        assertEquals(HttpStatus.FOUND, unenroll.getStatusCode());
        assertEquals("awjade://notify?action=MDM_UNENROLL", unenroll.getHeaders().getLocation().toString());
        // Without unEnroll, the same agent gets a plain 200 instead of a redirect.
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "signin-ws", "/services/auth/logout", ios, null).getStatusCode());
        HttpHeaders windows = new HttpHeaders();
        windows.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0) awjade/2.1");
        // The Windows agent with unEnroll=true gets a LOGOUT action instead of MDM_UNENROLL.
        assertEquals("awjade://notify?action=LOGOUT&code=0&popup=none",
                call(HttpMethod.GET, "signin-ws", "/services/auth/logout?unEnroll=true", windows, null).getHeaders().getLocation().toString());
    }

    @Test
    public void eucTokensRefuseBadTokensUnknownUsersAndUnacceptedTerms() throws Exception {
        // An HZN value that cannot be read as a token gets this exact error body.
        assertEquals("{\"code\":\"suitetoken.deserialization.error\",\"message\":\"The token could not be read.\"}",
                call(HttpMethod.POST, "signin-ws", "/services/auth/eucTokens", browser("HZN=not-a-token"), null).getBody());
        // erin is a directory (PROVISIONED) user without an external id.
        ResponseEntity<String> noExternalId = call(HttpMethod.POST, "signin-ws", "/services/auth/eucTokens",
                browser("HZN=" + wsUserToken("signin-ws-svc", "signin-ws-svc-secret", "erin", "erin-pw")), null);
        // erin's session is refused with 401 userId.notfound.
        assertEquals(HttpStatus.UNAUTHORIZED, noExternalId.getStatusCode());
        assertThat(noExternalId.getBody(), containsString("\"code\":\"userId.notfound\""));
        ResponseEntity<String> terms = call(HttpMethod.POST, "signin-terms", "/services/auth/eucTokens",
                browser("HZN=" + wsUserToken("signin-terms-svc", "signin-terms-svc-secret", "gavin", "gavin-pw")), null);
        // On signin-terms, gavin's session is refused with 403 admin.terms.not.accepted.
        assertEquals(HttpStatus.FORBIDDEN, terms.getStatusCode());
        assertThat(terms.getBody(), containsString("\"code\":\"admin.terms.not.accepted\""));
        // Toggles with an unknown session get authorization.invalidAccess, not
        // userContext.invalid.
        assertEquals("{\"code\":\"authorization.invalidAccess\",\"message\":\"The access is not authorized.\"}",
                call(HttpMethod.GET, "signin-ws", "/services/api/toggles", browser("USER_CATALOG_CONTEXT=unknown"), null).getBody());
        assertEquals("{\"code\":\"userContext.missing\",\"message\":\"The user context USER_CATALOG_CONTEXT is missing.\"}",
                call(HttpMethod.GET, "signin-ws", "/services/api/users/current", browser(null), null).getBody());
    }

    /** The MDM-only tenant: its MDM adapter signs CMS headers and the API's tokens with the test PKCS12 (signin-mdm.p12). */
    static String signinMdm() {
        try {
            // The PKCS12 file is read from the test classpath and embedded base64-encoded in the
            // tenant JSON.
            byte[] p12 = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(SignInTest.class.getResource("/signin-mdm.p12").toURI()));
            return "{\"tenantId\":\"signin-mdm\",\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"signin-mdm-api-key\","
                    + "\"organizationGroupId\":\"signin-mdm\",\"base64EncodedCert\":\"" + java.util.Base64.getEncoder().encodeToString(p12)
                    + "\",\"privateKeyPassword\":\"signin-mdm-pw\"}}";
        } catch (Exception e) {
            // Any read or URI failure becomes unchecked, so the helper can be used inline where a
            // tenant string is needed.
            throw new IllegalStateException(e);
        }
    }

    static final String HUB_IOS = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) awjade/3.0";

    /**
     * Posts a one-time token with the udid and deviceType Apple to the signin-mdm tenant. Any test
     * instance can call it through the given test object.
     */
    static ResponseEntity<String> issueTokens(ApiTestSupport test, String udid, String otaToken) {
        return test.call(HttpMethod.POST, "signin-mdm", "/services/api/authTokens", issuedHeaders(),
                "{\"token\":\"" + otaToken + "\",\"deviceUdid\":\"" + udid + "\",\"deviceType\":\"Apple\"}");
    }

    @Test
    public void mdmTokensAreIssuedOnceRefreshedAndOpenASession() throws Exception {
        putTenant(signinMdm());
        JsonNode tokens = read(issueTokens(this, "UDID-JILL-1", "ota-jill-1").getBody());
        // The first exchange succeeds with a Bearer token type. Repeating it with the same
        // one-time token gets 401.
        assertEquals("Bearer", tokens.get("token_type").asText());
        // The one-time token is spent.
        assertEquals(HttpStatus.UNAUTHORIZED, issueTokens(this, "UDID-JILL-1", "ota-jill-1").getStatusCode());
        HttpHeaders refresh = new HttpHeaders();
        refresh.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.auth-tokens-response+json");
        // The refresh token is sent as the bearer credential of a GET.
        refresh.setBearerAuth(tokens.get("refresh_token").asText());
        JsonNode refreshed = read(call(HttpMethod.GET, "signin-mdm", "/services/api/authTokens", refresh, null).getBody());
        // The refresh answers with the same refresh_token it was given.
        assertEquals(tokens.get("refresh_token").asText(), refreshed.get("refresh_token").asText());

        // For an MDM-only tenant: the access token as HZN plus the device makes the session.
        HttpHeaders hub = new HttpHeaders();
        hub.set(HttpHeaders.USER_AGENT, HUB_IOS);
        // The new access token goes in as HZN, with deviceUdid and deviceType in the query, to
        // build a session for the MDM-only tenant.
        hub.set(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT="
                + eucToken("signin-mdm", refreshed.get("access_token").asText(), HUB_IOS, "?deviceUdid=UDID-JILL-1&deviceType=Apple"));
        assertThat(call(HttpMethod.GET, "signin-mdm", "/services/api/users/current", hub, null).getBody(),
                containsString("\"userName\":\"jill\",\"emailAddress\":\"jill@signin-mdm.test\",\"externalId\":\"ext-jill\""));
    }

    @Test
    public void mdmTokensNeedAKnownEnrolledDeviceAndNoIdentityServer() throws Exception {
        putTenant(signinMdm());
        // Refusals in order: ota-jill-2 with KEN's udid gets 401; LEO's token and udid get 500; a
        // body without deviceType gets 400; a tenant with an identity server gets 403.
        refuse(HttpStatus.UNAUTHORIZED, "signin-mdm", "{\"token\":\"ota-jill-2\",\"deviceUdid\":\"UDID-KEN-1\",\"deviceType\":\"Apple\"}");
        refuse(HttpStatus.INTERNAL_SERVER_ERROR, "signin-mdm", "{\"token\":\"ota-leo-1\",\"deviceUdid\":\"UDID-LEO-1\",\"deviceType\":\"Apple\"}");
        refuse(HttpStatus.BAD_REQUEST, "signin-mdm", "{\"token\":\"ota-ken-1\",\"deviceUdid\":\"UDID-KEN-1\"}");
        refuse(HttpStatus.FORBIDDEN, "signin-ws", "{\"token\":\"ota-ken-1\",\"deviceUdid\":\"UDID-KEN-1\",\"deviceType\":\"Apple\"}");
        HttpHeaders refresh = new HttpHeaders();
        refresh.setBearerAuth("not-a-token");
        // A bearer value that is not a token makes the refresh answer 401.
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "signin-mdm", "/services/api/authTokens", refresh, null).getStatusCode());
    }

    private void refuse(HttpStatus status, String tenant, String body) {
        assertEquals(status, call(HttpMethod.POST, tenant, "/services/api/authTokens", issuedHeaders(), body).getStatusCode());
    }

    /**
     * Vendor media types for the token request body and its response. Every authTokens POST here
     * uses the HUB_IOS agent.
     */
    static HttpHeaders issuedHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, HUB_IOS);
        headers.set(HttpHeaders.CONTENT_TYPE, "application/vnd.vmware.catalog.auth-tokens-request+json");
        headers.set(HttpHeaders.ACCEPT, "application/vnd.vmware.catalog.auth-tokens-response+json");
        return headers;
    }
}
