/*
 * Exercises the notifications endpoints for one signed-in user of tenant acme. Before every test,
 * signIn registers the tenant, gets alice's token and seeds her session, and send attaches both to
 * each call. The first test takes two cards through add, list, the unread filter, single and bulk
 * read marks, and delete. The second test checks an unknown id and a call made with no session
 * headers at all.
 */
package com.vmware.endusercatalog.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * A signed-in user's in-app notifications, kept by the notifications service's stand-in.
 */
public class InAppNotificationsTest extends ApiTestSupport {

    private static final String NOTIFICATIONS = "/services/api/actioncards/notifications";

    /**
     * Both are set anew by signIn before each test and read only by send.
     */
    private String token;
    private String sessionId;

    @Before
    public void signIn() {
        putTenant(ACME);
        token = userToken("alice", "alice-pw");
        // The session carries alice's UUID as well as her id and name, and it must belong to the
        // same tenant as the token.
        sessionId = seedSession(new UserContext.Builder().withTenantCode("acme").withAuthenticatedUserId("alice")
                .withAuthenticatedUserName("alice").withAuthenticatedUserUUID("a1a1a1a1-0000-0000-0000-000000000001")
                .withUserAgent("Mozilla/5.0").withToggles(Collections.emptyMap()));
    }

    @Test
    public void cardsAreKeptReadAndDeleted() {
        String first = add("Expense report");
        String second = add("Time sheet");
        ResponseEntity<String> all = send(HttpMethod.GET, NOTIFICATIONS, null);
        assertEquals(HttpStatus.OK, all.getStatusCode());
        assertThat(all.getBody(), containsString("Expense report"));
        assertThat(all.getBody(), containsString("Time sheet"));

        // Marks only the first card as read and records "approve" as its action. The UNREAD query
        // that follows must then list the second card but not the first.
        assertEquals(HttpStatus.OK, send(HttpMethod.PATCH, NOTIFICATIONS + "/" + first + "?read=true&actionId=approve", null).getStatusCode());
        String unread = send(HttpMethod.GET, NOTIFICATIONS + "?readState=UNREAD", null).getBody();
        assertThat(unread, containsString(second));
        assertThat(unread, not(containsString(first)));
        assertThat(send(HttpMethod.GET, NOTIFICATIONS + "/" + first, null).getBody(), containsString("\"last_action_id\":\"approve\""));

        // A bulk read mark takes the ids as a JSON array in the body. The reply groups them under
        // notificationIdsByStatus, so an unknown id is reported under NOT_FOUND while the known
        // one still succeeds.
        JsonNode bulk = JsonUtils.convertFromJson(send(HttpMethod.PATCH, NOTIFICATIONS + "?read=true",
                "[\"" + second + "\",\"no-such-id\"]").getBody(), JsonNode.class).path("notificationIdsByStatus");
        assertEquals("[\"" + second + "\"]", bulk.path("SUCCESS").toString());
        assertEquals("[\"no-such-id\"]", bulk.path("NOT_FOUND").toString());

        // A single delete answers 204; the next list must no longer contain the deleted id.
        assertEquals(HttpStatus.NO_CONTENT, send(HttpMethod.DELETE, NOTIFICATIONS + "/" + first, null).getStatusCode());
        assertThat(send(HttpMethod.GET, NOTIFICATIONS, null).getBody(), not(containsString(first)));
        assertEquals(HttpStatus.NO_CONTENT, send(HttpMethod.DELETE, "/services/api/actioncards/beacon", null).getStatusCode());
    }

    @Test
    public void unknownNotificationAndMissingSessionAreRefused() {
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, send(HttpMethod.GET, NOTIFICATIONS + "/no-such-id", null).getStatusCode());
        // No headers are sent at all, so there is neither session nor token; the 401 body names
        // the missing user context.
        ResponseEntity<String> noSession = call(HttpMethod.GET, "acme", NOTIFICATIONS, null, null);
        assertEquals(HttpStatus.UNAUTHORIZED, noSession.getStatusCode());
        assertThat(noSession.getBody(), containsString("userContext.missing"));
    }

    private String add(String title) {
        // The title is pasted into the JSON unescaped, so it must not contain a quote or a
        // backslash.
        String card = "{\"header\":{\"title\":\"" + title + "\"},\"body\":{\"description\":\"Please review\"}}";
        ResponseEntity<String> added = send(HttpMethod.POST, NOTIFICATIONS, card);
        assertEquals(HttpStatus.OK, added.getStatusCode());
        // The id of the new card is read from the "id" field of the POST reply and is used later
        // in paths and in bulk bodies.
        return JsonUtils.convertFromJson(added.getBody(), JsonNode.class).get("id").asText();
    }

    /**
     * Every call carries the session and token from signIn. A JSON content type is added only when
     * there is a body, so GET, DELETE and query-only PATCH calls are sent without one.
     */
    private ResponseEntity<String> send(HttpMethod method, String path, String json) {
        HttpHeaders headers = session(sessionId, token);
        if (json != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        return call(method, "acme", path, headers, json);
    }
}
