package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Jobs 1-3: end-user sessions (eucTokens), logout and MDM-mode tokens, with users signed in at
 * the identity server's stand-in through its OAuth2 code flow.
 */
public class SignInTest extends ApiTestSupport {

    static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Safari/537.36";
    static final String INITECH = "{\"tenantId\":\"initech\","
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"initech-svc\",\"secret\":\"initech-svc-secret\"}}";
    static final String HOOLI = "{\"tenantId\":\"hooli\","
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"hooli-svc\",\"secret\":\"hooli-svc-secret\"}}";

    private static final ObjectMapper JSON = new ObjectMapper();

    @Before
    public void tenants() {
        putTenant(INITECH);
        putTenant(HOOLI);
    }

    /** A user token from the stand-in's sign-in form and code exchange, as the UI obtains it. */
    static String userToken(String clientId, String secret, String user, String password) {
        RestTemplate ws = new RestTemplate();
        ws.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(org.springframework.http.client.ClientHttpResponse response) {
                return false;
            }
        });
        String redirect = "http://127.0.0.1/ui/oauth/verify";
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("response_type", "code");
        form.add("client_id", clientId);
        form.add("redirect_uri", redirect);
        form.add("username", user);
        form.add("password", password);
        HttpHeaders formHeaders = new HttpHeaders();
        formHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        URI location = ws.exchange("http://127.0.0.1:19001/SAAS/auth/oauth2/authorize", HttpMethod.POST,
                new HttpEntity<>(form, formHeaders), String.class).getHeaders().getLocation();
        Matcher code = Pattern.compile("code=([^&]+)").matcher(location.toString());
        code.find();
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth(clientId, secret);
        String body = ws.exchange("http://127.0.0.1:19001/SAAS/auth/oauthtoken?grant_type=authorization_code&code="
                + code.group(1) + "&redirect_uri=" + redirect, HttpMethod.POST, new HttpEntity<>(basic), String.class).getBody();
        return read(body).get("access_token").asText();
    }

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
        if (cookies != null) {
            headers.set(HttpHeaders.COOKIE, cookies);
        }
        return headers;
    }

    @Test
    public void browserSessionIsCreatedReusedAndChecked() {
        String hzn = userToken("initech-svc", "initech-svc-secret", "carol", "carol-pw");
        ResponseEntity<String> created = call(HttpMethod.POST, "initech", "/services/auth/eucTokens", browser("HZN=" + hzn), null);
        assertEquals(HttpStatus.CREATED, created.getStatusCode());
        String eucToken = read(created.getBody()).get("eucToken").asText();
        assertThat(created.getHeaders().getLocation().toString(), containsString("/catalog-portal/services/auth/eucTokens/" + eucToken));

        String session = "HZN=" + hzn + "; USER_CATALOG_CONTEXT=" + eucToken;
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "initech", "/services/api/toggles", browser("USER_CATALOG_CONTEXT=" + eucToken), null).getStatusCode());
        ResponseEntity<String> reused = call(HttpMethod.POST, "initech", "/services/auth/eucTokens", browser(session), null);
        assertEquals(HttpStatus.OK, reused.getStatusCode());
        assertEquals(eucToken, read(reused.getBody()).get("eucToken").asText());
        assertNull(reused.getHeaders().getLocation());
        assertEquals(HttpStatus.OK, call(HttpMethod.HEAD, "initech", "/services/auth/eucTokens/" + eucToken, browser("HZN=" + hzn), null).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.HEAD, "initech", "/services/auth/eucTokens/no-such-token", browser("HZN=" + hzn), null).getStatusCode());
    }

    @Test
    public void browserLogoutRevokesAtTheIdentityServer() {
        String hzn = userToken("initech-svc", "initech-svc-secret", "dave", "dave-pw");
        String eucToken = read(call(HttpMethod.POST, "initech", "/services/auth/eucTokens", browser("HZN=" + hzn), null).getBody()).get("eucToken").asText();
        ResponseEntity<String> logout = call(HttpMethod.GET, "initech", "/services/auth/logout", browser("HZN=" + hzn + "; USER_CATALOG_CONTEXT=" + eucToken), null);
        assertEquals(HttpStatus.FOUND, logout.getStatusCode());
        assertEquals("http://127.0.0.1:19001/SAAS/auth/logout", logout.getHeaders().getLocation().toString());
        assertThat(logout.getHeaders().get(HttpHeaders.SET_COOKIE).toString(), containsString("USER_CATALOG_CONTEXT=\"\"; Max-Age=0"));
        // The session is gone from the cache and the user token is revoked at the identity server.
        assertEquals("{\"code\":\"userContext.invalid\",\"message\":\"The user context USER_CATALOG_CONTEXT is not valid.\"}",
                call(HttpMethod.GET, "initech", "/services/api/users/current", browser("USER_CATALOG_CONTEXT=" + eucToken), null).getBody());
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.POST, "initech", "/services/auth/eucTokens", browser("HZN=" + hzn), null).getStatusCode());
    }

    @Test
    public void nativeLogoutRedirectsToTheAppOrAnswersOk() {
        HttpHeaders ios = new HttpHeaders();
        ios.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X) awjade/2.1");
        ResponseEntity<String> unenroll = call(HttpMethod.GET, "initech", "/services/auth/logout?unEnroll=true", ios, null);
        assertEquals(HttpStatus.FOUND, unenroll.getStatusCode());
        assertEquals("awjade://notify?action=MDM_UNENROLL", unenroll.getHeaders().getLocation().toString());
        assertEquals(HttpStatus.OK, call(HttpMethod.GET, "initech", "/services/auth/logout", ios, null).getStatusCode());
        HttpHeaders windows = new HttpHeaders();
        windows.set(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0) awjade/2.1");
        assertEquals("awjade://notify?action=LOGOUT&code=0&popup=none",
                call(HttpMethod.GET, "initech", "/services/auth/logout?unEnroll=true", windows, null).getHeaders().getLocation().toString());
    }

    @Test
    public void eucTokensRefuseBadTokensUnknownUsersAndUnacceptedTerms() {
        assertEquals("{\"code\":\"suitetoken.deserialization.error\",\"message\":\"The token could not be read.\"}",
                call(HttpMethod.POST, "initech", "/services/auth/eucTokens", browser("HZN=not-a-token"), null).getBody());
        ResponseEntity<String> noExternalId = call(HttpMethod.POST, "initech", "/services/auth/eucTokens",
                browser("HZN=" + userToken("initech-svc", "initech-svc-secret", "erin", "erin-pw")), null);
        assertEquals(HttpStatus.UNAUTHORIZED, noExternalId.getStatusCode());
        assertThat(noExternalId.getBody(), containsString("\"code\":\"userId.notfound\""));
        ResponseEntity<String> terms = call(HttpMethod.POST, "hooli", "/services/auth/eucTokens",
                browser("HZN=" + userToken("hooli-svc", "hooli-svc-secret", "gavin", "gavin-pw")), null);
        assertEquals(HttpStatus.FORBIDDEN, terms.getStatusCode());
        assertThat(terms.getBody(), containsString("\"code\":\"admin.terms.not.accepted\""));
        assertEquals("{\"code\":\"authorization.invalidAccess\",\"message\":\"The access is not authorized.\"}",
                call(HttpMethod.GET, "initech", "/services/api/toggles", browser("USER_CATALOG_CONTEXT=unknown"), null).getBody());
        assertEquals("{\"code\":\"userContext.missing\",\"message\":\"The user context USER_CATALOG_CONTEXT is missing.\"}",
                call(HttpMethod.GET, "initech", "/services/api/users/current", browser(null), null).getBody());
    }
}
