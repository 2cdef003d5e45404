/*
 * Feeds OktaAdapter 20000 apps and 20000 matching visible app links through a mocked
 * RestHttpClient, then checks that every link becomes an entitlement. The mock answers by URI
 * path: a path ending in "/appLinks" gets the links and any other path gets the apps, so the order
 * of the adapter's requests does not matter. The adapter is created with new, and its client is
 * injected by reflection.
 */
package com.vmware.endusercatalog.okta;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;

import java.util.HashMap;

import org.junit.Test;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

public class OktaAdapterTest {

    @Test
    public void everyVisibleAppLinkOfAManyAppsUserBecomesAnEntitlement() {
        ArrayNode apps = JsonNodeFactory.instance.arrayNode();
        ArrayNode appLinks = JsonNodeFactory.instance.arrayNode();
        // Link i points at app "0oa-i" through appInstanceId and is not hidden, so each link has
        // exactly one matching app.
        for (int i = 0; i < 20000; i++) {
            apps.addObject().put("id", "0oa-" + i).put("signOnMode", "SAML_2_0");
            appLinks.addObject().put("id", "link-" + i).put("label", "App " + i).put("appInstanceId", "0oa-" + i)
                    .put("hidden", false).put("linkUrl", "http://okta.test/home/" + i).put("logoUrl", "http://okta.test/logos/" + i);
        }
        RestHttpClient httpClient = mock(RestHttpClient.class);
        when(httpClient.executeRequestSync(any(HttpRequestData.class), eq(JsonNode.class))).thenAnswer(call ->
                ResponseEntity.ok(call.<HttpRequestData>getArgument(0).getUri().getPath().endsWith("/appLinks") ? appLinks : apps));
        OktaAdapter oktaAdapter = new OktaAdapter();
        // The adapter is not built by Spring, so its private httpClient field is set by
        // reflection.
        ReflectionTestUtils.setField(oktaAdapter, "httpClient", httpClient);
        UserContext userContext = new UserContext.Builder().withTenantCode("hooli").withAuthenticatedUserId("gavin")
                .withAuthenticatedUserName("gavin").withUserAgent("Mozilla/5.0").withToggles(new HashMap<>()).build();
        userContext.setOktaUserId("00u-gavin");

        assertEquals(20000, oktaAdapter.getUserEntitlements(
                new OktaAdapterAttributes("http://okta.test", "okta-key", "${user.email}"), userContext).getEntitlements().size());
    }
}
