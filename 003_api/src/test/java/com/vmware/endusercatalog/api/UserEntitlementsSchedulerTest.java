package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertTrue;

import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.TogglesService;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * UserEntitlementsScheduler, on its own schedule (short by its settings), takes its lock in
 * memcached and walks the user entitlements stored in DynamoDB: a stored user whose entitlements on
 * the identity server's stand-in have gained apps gets the stored record refreshed and a new-app
 * card posted to the notifications service's stand-in.
 */
public class UserEntitlementsSchedulerTest extends CloudTestSupport {

    private static final String CAROL = "soylent:c0c0c0c0-0000-0000-0000-000000000003:c0c0c0c0-0000-0000-0000-000000000003::";

    @Autowired
    @Qualifier("persistenceEngine")
    private PersistenceEngine persistenceEngine;

    @Autowired
    private TogglesService togglesService;

    @Test
    public void storedUserWithNewAppsIsRefreshedAndNotified() throws Exception {
        // The notifications path names the tenant by the first label of the identity server's host,
        // which an IP address does not give.
        putTenant(EndUserCatalogTest.SOYLENT.replace("http://127.0.0.1:19001", "http://localhost:19001"));
        togglesService.addOrUpdateToggles("soylent", List.of(new FeatureInfo(FeatureType.WS1_APP_NOTIFICATIONS.name(), true)));
        persistenceEngine.add(BucketType.USER_ENTITLEMENTS, "soylent", CAROL,
                new PersistenceDataHolder("{\"appIds\":[\"" + EndUserCatalogTest.EXPENSES + "\"],\"userLocale\":\"en_US\"}", 1));

        String stored = "";
        for (long end = System.currentTimeMillis() + 20000; !stored.contains(EndUserCatalogTest.WIKI) && System.currentTimeMillis() < end; Thread.sleep(500)) {
            stored = persistenceEngine.get(BucketType.USER_ENTITLEMENTS, "soylent", CAROL).get().getData();
        }
        assertTrue(stored, stored.contains(EndUserCatalogTest.WIKI));

        RestTemplate http = new RestTemplate();
        HttpHeaders basic = new HttpHeaders();
        basic.setBasicAuth("soylent-svc", "soylent-svc-secret");
        String token = http.exchange("http://127.0.0.1:19001/SAAS/API/1.0/oauth2/token?grant_type=client_credentials", HttpMethod.POST,
                new HttpEntity<>(basic), JsonNode.class).getBody().get("access_token").asText();
        HttpHeaders bearer = new HttpHeaders();
        bearer.setBearerAuth(token);
        String cards = http.exchange("http://127.0.0.1:19004/ws1notifications/api/v1/tenants/localhost/users/"
                + "c0c0c0c0-0000-0000-0000-000000000003/devices/BROWSER/notifications", HttpMethod.GET, new HttpEntity<>(bearer), String.class).getBody();
        assertTrue(cards, cards.contains("New apps available") && cards.contains("{\"appId\":\"" + EndUserCatalogTest.WIKI + "\"}"));
    }
}
