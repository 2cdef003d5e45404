package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import stubs.server.StandIn;

/**
 * Starts the API as the program does, against MariaDB, with an embedded cache member and the
 * stand-in for the outside servers (started once per JVM, before the context, since the API reads
 * the stand-in's MDM trust file at startup).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ApiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
// An embedded cache member on its own port, and the stand-in on 127.0.0.1:19001/19002/19004/19005/19010.
@ActiveProfiles({"sqlStorage", "realOutbound", "inMemoryCache"})
@TestPropertySource(properties = {"hazelcast.port=15701", "hazelcast.group.members=127.0.0.1:15701",
        "euc.workspace.root.url=http://127.0.0.1:19001", "euc.esr.root.url=http://127.0.0.1:19010",
        "euc.workspaceone.notifications.service.url=http://127.0.0.1:19004"})
public abstract class ApiTestSupport {

    protected static final String ACME = "{\"tenantId\":\"acme\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"acme-api-key\",\"accessId\":\"acme-mdm\","
            + "\"secret\":\"acme-mdm-secret\",\"organizationGroupId\":\"acme\"},"
            + "\"workspace\":{\"url\":\"http://localhost:19001\",\"accessId\":\"acme-svc\",\"secret\":\"acme-svc-secret\"}}";

    /** ACME with its Mobile Flows server (the stand-in's role "mobileflows"). */
    protected static final String ACME_MOBILE_FLOWS = ACME.substring(0, ACME.length() - 1)
            + ",\"mobileflows\":{\"url\":\"http://127.0.0.1:19005\"}}";

    protected static final String WAYNE = "{\"tenantId\":\"wayne\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"wayne-api-key\",\"accessId\":\"wayne-mdm\","
            + "\"secret\":\"wayne-mdm-secret\",\"organizationGroupId\":\"wayne\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"wayne-svc\",\"secret\":\"wayne-svc-secret\"}}";

    static {
        try {
            Path classes = Paths.get(ApiTestSupport.class.getResource("/standin-data.json").toURI()).getParent();
            StandIn.main(new String[] {classes.resolve("standin-data.json").toString(),
                    classes.resolve("mdm_auth_public_keys.pem").toString()});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected CatalogRepository catalogRepository;

    @Autowired
    protected CacheEngineClient cacheEngineClient;

    /** Stores the tenant afresh: the database outlives the test run, the cache does not. */
    protected void putTenant(String tenantJson) {
        TenantAdapters tenant = JsonUtils.convertFromJson(tenantJson, TenantAdapters.class);
        catalogRepository.getTenant(tenant.getTenantId()).ifPresent(existing -> catalogRepository.deleteAllAdapters(existing.getTenantId()));
        catalogRepository.addTenantAdapters(tenant);
    }

    /** A user token of acme's identity server (the stand-in), through its authorization-code flow. */
    protected static String userToken(String user, String password) {
        try {
            return wsUserToken("acme-svc", "acme-svc-secret", user, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a user session in the cache, as a sign-in does; returns its USER_CATALOG_CONTEXT id. */
    protected String seedSession(UserContext.Builder userContext) {
        return putSession(userContext.build());
    }

    /**
     * What a signed-in browser sends: the session id, the identity server's token, and the CSRF
     * cookie echoed in its header.
     */
    protected static HttpHeaders session(String sessionId, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, "USER_CATALOG_CONTEXT=" + sessionId + "; HZN=" + token + "; EUC_XSRF_TOKEN=" + sessionId);
        headers.add("X-XSRF-TOKEN", sessionId);
        return headers;
    }

    protected ResponseEntity<String> call(HttpMethod method, String tenant, String path, HttpHeaders headers, Object body) {
        HttpHeaders requestHeaders = headers == null ? new HttpHeaders() : headers;
        requestHeaders.set(HttpHeaders.HOST, tenant + ".localhost");
        return rest.exchange(path, method, new HttpEntity<>(body, requestHeaders), String.class);
    }

    /** A client-credentials token from the stand-in identity server, as the operator gets one. */
    protected static String serviceToken(String accessId, String secret) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(accessId, secret);
        ResponseEntity<String> response = new TestRestTemplate().exchange(
                "http://127.0.0.1:19001/SAAS/API/1.0/oauth2/token?grant_type=client_credentials", HttpMethod.POST,
                new HttpEntity<>(headers), String.class);
        return JsonUtils.convertFromJson(response.getBody(), java.util.Map.class).get("access_token").toString();
    }

    /** An operator call: Host = the root tenant's host, Bearer = a service token of the root tenant "127". */
    protected ResponseEntity<String> operatorCall(HttpMethod method, String path, String contentType, Object body) {
        return operatorCall(method, "127.0.0.1", serviceToken("operator-svc", "operator-svc-secret"), path, contentType, body);
    }

    protected ResponseEntity<String> operatorCall(HttpMethod method, String host, String token, String path, String contentType,
            Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.HOST, host);
        if (token != null) {
            headers.setBearerAuth(token);
        }
        if (contentType != null) {
            headers.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    /** Seeds a signed-in session as sign-in stores it (C$ SESSION); returns the USER_CATALOG_CONTEXT value. */
    protected String putSession(UserContext userContext) {
        String sessionId = UUID.randomUUID().toString();
        cacheEngineClient.putData(CacheBucketType.SESSION, sessionId,
                new EucCacheValue.Builder().withCacheableData(userContext).build(), 3600);
        return sessionId;
    }

    /**
     * Signs in as a browser or app does with the identity server's token (HZN): POST
     * /services/auth/eucTokens[query] must answer 201; returns the new session id (eucToken).
     */
    protected String eucToken(String tenant, String hzn, String userAgent, String query) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.USER_AGENT, userAgent);
        headers.set(HttpHeaders.COOKIE, "HZN=" + hzn);
        ResponseEntity<String> created = call(HttpMethod.POST, tenant, "/services/auth/eucTokens" + query, headers, null);
        assertEquals(created.getBody(), HttpStatus.CREATED, created.getStatusCode());
        return JsonUtils.convertFromJson(created.getBody(), JsonNode.class).get("eucToken").asText();
    }

    /** The user context that sign-in stored under a session id. */
    protected UserContext sessionUser(String sessionId) {
        return JsonUtils.convertFromJsonBytes(cacheEngineClient.getData(CacheBucketType.SESSION, sessionId).orElseThrow()
                .getDecodedAndDecompressedCachedData(), UserContext.class);
    }

    /** A user token (HZN) of the stand-in's identity server, through its authorization-code sign-in. */
    protected static String wsUserToken(String clientId, String secret, String userName, String password) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String redirect = "http://127.0.0.1/cb";
        HttpResponse<String> signIn = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19001/SAAS/auth/oauth2/authorize"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("response_type=code&client_id=" + clientId + "&redirect_uri=" + redirect
                        + "&username=" + userName + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
        String code = signIn.headers().firstValue("Location").orElseThrow().replaceAll(".*code=([^&]*).*", "$1");
        String basic = Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> token = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:19001/SAAS/auth/oauthtoken"
                + "?grant_type=authorization_code&code=" + code + "&redirect_uri=" + redirect))
                .header("Authorization", "Basic " + basic).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        return JsonUtils.convertFromJson(token.body(), JsonNode.class).get("access_token").asText();
    }

    /** An MDM admin JWT from the MDM stand-in, as the MDM console hands it to the admin console. */
    protected String mdmAdminToken(String tenant, String user, String permission) {
        return rest.getRestTemplate().getForObject("http://127.0.0.1:19002/stub/adminToken?tenant={t}&user={u}"
                + (permission == null ? "" : "&permission=" + permission), String.class, tenant, user);
    }

    /**
     * Launches the admin console as the MDM console's form does (an MDM admin JWT in CREDENTIALS), or as the
     * identity server's console does (no CREDENTIALS, the HZN cookie in the headers).
     */
    protected ResponseEntity<String> launchConsole(String tenant, String admin, String credentials, HttpHeaders headers) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("ORIGINATION_URL", "http://127.0.0.1:19002/AirWatch/aa/#/hubconfigurations");
        form.add("AUTHENTICATION_URL", "http://127.0.0.1:19002/AirWatch/login");
        form.add("WSO_APP_INFO", "{\"appName\":\"hub\"}");
        form.add("WSO_ADMIN_DETAILS", "{\"userName\":\"" + admin + "\"}");
        if (credentials != null) {
            form.add("CREDENTIALS", credentials);
        }
        headers = headers == null ? new HttpHeaders() : headers;
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return call(HttpMethod.POST, tenant, "/services/console/api/launch", headers, form);
    }

    /**
     * Headers carrying the ADMIN_CONSOLE_CONTEXT cookie of a console launched with an MDM JWT of the tenant's admin,
     * and the CSRF cookie with its header, as the console's pages send them.
     */
    protected HttpHeaders consoleSession(String tenant, String admin) {
        ResponseEntity<String> launched = launchConsole(tenant, admin, mdmAdminToken(tenant, admin, null), null);
        String context = launched.getHeaders().get(HttpHeaders.SET_COOKIE).stream()
                .filter(c -> c.startsWith("ADMIN_CONSOLE_CONTEXT=")).findFirst().orElseThrow().split(";")[0];
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.COOKIE, context + "; EUC_XSRF_TOKEN=console-csrf");
        headers.add("X-XSRF-TOKEN", "console-csrf");
        return headers;
    }
}
