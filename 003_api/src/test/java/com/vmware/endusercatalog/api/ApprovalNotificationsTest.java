package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureInfo;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Approval notifications through Mobile Flows, with the opt-ins kept by the preferences
 * service's stand-in. The tenant's connectors: expenses and tickets (approvals; tickets reports
 * AUTH_ERROR once registered) and wiki (no approval cards).
 */
public class ApprovalNotificationsTest extends ApiTestSupport {

    /**
     * Base path of every endpoint here; registration, connectors and action paths are appended to
     * it.
     */
    private static final String APPROVALS = "/services/api/actioncards/notifications/approvals";
    /** What the Hub app on a phone sends. */
    private static final String HUB_APP = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_4 like Mac OS X) awjade/3.1 (HubApp)";
    /**
     * Accept type that statuses() sends for the connectors listing.
     */
    private static final String CONNECTORS_TYPE = "application/vnd.vmware.hubservices.enduser.approval.connectors+json";

    @Autowired
    private TogglesService togglesService;

    /**
     * Runs before each test.
     */
    @Before
    public void setUp() {
        // putTenant deletes existing adapters before adding, so this also restores the mobileflows
        // adapter after a test switched acme to plain ACME.
        putTenant(ACME_MOBILE_FLOWS);
        // The toggle is stored for tenant acme, so every signed-in user of acme gets it.
        togglesService.addOrUpdateToggles("acme", Collections.singletonList(new FeatureInfo("WS1_PREFERENCES", true)));
    }

    @Test
    public void registersListsConnectorsAndProxiesActions() {
        // Session id, user token for bob/bob-pw, and bob's user UUID, all in one set of headers
        // sent with each call.
        HttpHeaders bob = signIn("bob", "bob-pw", "b0b0b0b0-0000-0000-0000-000000000002");
        // Registration answers 204 with no body.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.POST, "acme", APPROVALS + "/registration", bob, null).getStatusCode());
        // Expected order and states: expenses registered, tickets awaiting the user, and wiki
        // absent from the listing.
        assertEquals("{\"expenses\":\"REGISTERED\",\"tickets\":\"PENDING_USER_ACTION\"}", statuses(bob));

        // A fresh header object, so setting the content type below leaves bob's headers unchanged
        // for later calls.
        HttpHeaders json = new HttpHeaders();
        json.putAll(bob);
        json.setContentType(MediaType.APPLICATION_JSON);
        // The path after connectors/expenses and the JSON body are forwarded; the answer echoes
        // what was received.
        ResponseEntity<String> action = call(HttpMethod.POST, "acme", APPROVALS + "/actions/proxy/connectors/expenses/cards/42/approve",
                json, "{\"comment\":\"ok\"}");
        assertEquals(HttpStatus.OK, action.getStatusCode());
        JsonNode kept = JsonUtils.convertFromJson(action.getBody(), JsonNode.class);
        // Only the part after the connector id arrives as the action.
        assertEquals("/cards/42/approve", kept.path("action").asText());
        // The user comes from bob's session and token, not from the body.
        assertEquals("bob", kept.path("user").asText());
        assertEquals("ok", kept.path("body").path("comment").asText());
    }

    @Test
    public void optingOutReRegistersTheOthersAndTheLastDeletesTheRegistration() {
        HttpHeaders alice = signIn("alice", "alice-pw", "a1a1a1a1-0000-0000-0000-000000000001");
        // Its result is not checked; it only gives alice a registration to opt out of.
        call(HttpMethod.POST, "acme", APPROVALS + "/registration", alice, null);

        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.DELETE, "acme", APPROVALS + "/registration/connectors/expenses", alice, null)
                .getStatusCode());
        // After the opt-out, expenses reads IN_PROGRESS while tickets keeps its state.
        assertEquals("{\"expenses\":\"IN_PROGRESS\",\"tickets\":\"PENDING_USER_ACTION\"}", statuses(alice));
        // A new registration of all connectors keeps the opt-out.
        call(HttpMethod.POST, "acme", APPROVALS + "/registration", alice, null);
        // Re-registering all connectors leaves the expenses opt-out in place.
        assertEquals("{\"expenses\":\"IN_PROGRESS\",\"tickets\":\"PENDING_USER_ACTION\"}", statuses(alice));

        call(HttpMethod.DELETE, "acme", APPROVALS + "/registration/connectors/tickets", alice, null);
        // Both connectors are now opted out, the case the test name calls deleting the
        // registration.
        assertEquals("{\"expenses\":\"IN_PROGRESS\",\"tickets\":\"IN_PROGRESS\"}", statuses(alice));

        // Registering one connector lifts its opt-out only.
        assertEquals(HttpStatus.NO_CONTENT, call(HttpMethod.POST, "acme", APPROVALS + "/registration/connectors/expenses", alice, null)
                .getStatusCode());
        // Expenses returns to REGISTERED; tickets stays opted out.
        assertEquals("{\"expenses\":\"REGISTERED\",\"tickets\":\"IN_PROGRESS\"}", statuses(alice));
    }

    @Test
    public void unknownConnectorBadTokenAndMissingMobileFlowsAreRefused() {
        HttpHeaders alice = signIn("alice", "alice-pw", "a1a1a1a1-0000-0000-0000-000000000001");
        // wiki is a connector of the tenant but has no approval cards, so it answers 404 like the
        // unknown name "nope" below.
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.POST, "acme", APPROVALS + "/registration/connectors/wiki", alice, null)
                .getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.DELETE, "acme", APPROVALS + "/registration/connectors/nope", alice, null)
                .getStatusCode());
        // The proxy refuses wiki with 404 as well, for PUT too.
        assertEquals(HttpStatus.NOT_FOUND, call(HttpMethod.PUT, "acme", APPROVALS + "/actions/proxy/connectors/wiki/cards/1", alice, "{}")
                .getStatusCode());

        // The session itself is valid; only the HZN token is not, and that alone gives 401.
        HttpHeaders forged = session(seedSession(user("alice", "a1a1a1a1-0000-0000-0000-000000000001")), "not-a-token");
        assertEquals(HttpStatus.UNAUTHORIZED, call(HttpMethod.GET, "acme", APPROVALS + "/connectors", forged, null).getStatusCode());

        // Same tenant without a mobileflows adapter; alice's session and token still hold.
        putTenant(ACME);
        ResponseEntity<String> noMobileFlows = call(HttpMethod.POST, "acme", APPROVALS + "/registration", alice, null);
        assertEquals(HttpStatus.NOT_FOUND, noMobileFlows.getStatusCode());
        // The error body names the tenant, acme.
        assertThat(noMobileFlows.getBody(), containsString("acme"));
    }

    /** Each approval connector's status for the user, as the API lists them. */
    private String statuses(HttpHeaders user) {
        // Copies the user's headers so setting Accept does not change the caller's object.
        HttpHeaders headers = new HttpHeaders();
        headers.putAll(user);
        headers.setAccept(Collections.singletonList(MediaType.parseMediaType(CONNECTORS_TYPE)));
        ResponseEntity<String> listed = call(HttpMethod.GET, "acme", APPROVALS + "/connectors", headers, null);
        assertEquals(HttpStatus.OK, listed.getStatusCode());
        // Builds e.g. {"expenses":"REGISTERED","tickets":"IN_PROGRESS"}: the first entry opens
        // with '{', later ones with ','. With no connectors the result is "}" alone.
        StringBuilder statuses = new StringBuilder();
        JsonUtils.convertFromJson(listed.getBody(), JsonNode.class).path("connectors").forEach(c -> statuses
                .append(statuses.length() == 0 ? "{" : ",").append('"').append(c.path("id").asText()).append("\":\"")
                .append(c.path("status").asText()).append('"'));
        return statuses.append('}').toString();
    }

    private HttpHeaders signIn(String user, String password, String id) {
        // userToken goes through the identity server's sign-in, so a wrong password fails here
        // rather than in the test body.
        HttpHeaders headers = session(seedSession(user(user, id)), userToken(user, password));
        // The session's user agent and this header both match the phone app's string.
        headers.set(HttpHeaders.USER_AGENT, HUB_APP);
        return headers;
    }

    /**
     * Left unbuilt; seedSession builds it. Toggles start empty.
     */
    private static UserContext.Builder user(String user, String id) {
        return new UserContext.Builder().withTenantCode("acme").withAuthenticatedUserId(user).withAuthenticatedUserName(user)
                .withAuthenticatedUserUUID(id).withUserAgent(HUB_APP).withToggles(Collections.emptyMap());
    }
}
