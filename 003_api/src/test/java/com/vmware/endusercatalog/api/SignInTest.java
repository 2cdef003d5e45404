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
}
