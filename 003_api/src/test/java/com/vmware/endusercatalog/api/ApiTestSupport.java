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
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;

import stubs.server.StandIn;

/**
 * Starts the API as the program does, against MariaDB, with an embedded cache member and the
 * stand-in for the outside servers (started once per JVM, before the context, since the API reads
 * the stand-in's MDM trust file at startup).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ApiApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
// An embedded cache member on its own port, and the stand-in on 127.0.0.1:19001/19002 (ESR 19010).
@ActiveProfiles({"sqlStorage", "realOutbound", "inMemoryCache"})
@TestPropertySource(properties = {"hazelcast.port=15701", "hazelcast.group.members=127.0.0.1:15701",
        "euc.workspace.root.url=http://127.0.0.1:19001", "euc.esr.root.url=http://127.0.0.1:19010"})
public abstract class ApiTestSupport {

    protected static final String ACME = "{\"tenantId\":\"acme\","
            + "\"mdm\":{\"url\":\"http://127.0.0.1:19002\",\"apiKey\":\"acme-api-key\",\"accessId\":\"acme-mdm\","
            + "\"secret\":\"acme-mdm-secret\",\"organizationGroupId\":\"acme\"},"
            + "\"workspace\":{\"url\":\"http://127.0.0.1:19001\",\"accessId\":\"acme-svc\",\"secret\":\"acme-svc-secret\"}}";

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
}
