package com.vmware.endusercatalog.api;

import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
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
// An embedded cache member on its own port, and the stand-in on 127.0.0.1:19001/19002.
@ActiveProfiles({"sqlStorage", "realOutbound", "inMemoryCache"})
@TestPropertySource(properties = {"hazelcast.port=15701", "hazelcast.group.members=127.0.0.1:15701",
        "euc.workspace.root.url=http://127.0.0.1:19001"})
public abstract class ApiTestSupport {

    protected static final String ACME = "{\"tenantId\":\"acme\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"acme-api-key\",\"accessId\":\"acme-mdm\","
            + "\"secret\":\"acme-mdm-secret\",\"organizationGroupId\":\"acme\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"acme-svc\",\"secret\":\"acme-svc-secret\"}}";

    protected static final String INITECH = "{\"tenantId\":\"initech\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"initech-api-key\",\"accessId\":\"initech-mdm\","
            + "\"secret\":\"initech-mdm-secret\",\"organizationGroupId\":\"initech\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"initech-svc\",\"secret\":\"initech-svc-secret\"}}";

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

    /** Stores the tenant afresh: the database outlives the test run, the cache does not. */
    protected void putTenant(String tenantJson) {
        TenantAdapters tenant = JsonUtils.convertFromJson(tenantJson, TenantAdapters.class);
        catalogRepository.getTenant(tenant.getTenantId()).ifPresent(existing -> catalogRepository.deleteAllAdapters(existing.getTenantId()));
        catalogRepository.addTenantAdapters(tenant);
    }

    protected ResponseEntity<String> call(HttpMethod method, String tenant, String path, HttpHeaders headers, Object body) {
        HttpHeaders requestHeaders = headers == null ? new HttpHeaders() : headers;
        requestHeaders.set(HttpHeaders.HOST, tenant + ".localhost");
        return rest.exchange(path, method, new HttpEntity<>(body, requestHeaders), String.class);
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
