/*
 * Stand-in for the notifications service (role "notifications"; the API reaches it at
 * euc.workspaceone.notifications.service.url + "/ws1notifications"). A small working replacement
 * written from the project's caller (InAppNotificationServiceImpl): it keeps the cards it is sent
 * per user and device, with their read state, and answers from what it keeps. Callers authenticate
 * with a Bearer token of the identity server's stand-in (WsCallers).
 *
 *   POST   /ws1notifications/api/v1/tenants/{t}/users/{u}/devices/{d}/notifications   card -> 201 notification
 *   GET    /ws1notifications/api/v1/tenants/{t}/users/{u}/devices/{d}/notifications[?readState=ANY|READ|UNREAD]
 *   GET    /ws1notifications/api/v1/devices/{d}/notifications[?readState=]   (user = token "sub") -> [notification]
 *   GET|PUT|DELETE /ws1notifications/api/v1/notifications/{id}             -> notification | 204; 404
 *   PUT    /ws1notifications/api/v1/notifications/{id}/read[?actionId=] and .../unread -> notification; 404
 *   PATCH  /ws1notifications/api/v1/notifications   [{notification_id, read_state}] -> {id: {status_code: "200 OK"|"404 NOT_FOUND"}}
 *   DELETE /ws1notifications/api/v1/devices/{d}/beacon                      -> 204 (the device's beacon cleared)
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class NotificationsServer {

    private static final String API = "/ws1notifications/api/v1";

    private final WsCallers callers;
    private final Map<String, ObjectNode> notifications = new ConcurrentHashMap<>();
    private final Set<String> beacons = ConcurrentHashMap.newKeySet();

    NotificationsServer(Data data) {
        this.callers = new WsCallers(data);
    }

    Router router() {
        return new Router("notifications")
                .add("POST", API + "/tenants/([^/]+)/users/([^/]+)/devices/([^/]+)/notifications", this::add)
                .add("GET", API + "/tenants/([^/]+)/users/([^/]+)/devices/([^/]+)/notifications",
                        r -> list(r, r.match.group(2), r.match.group(3)))
                .add("GET", API + "/devices/([^/]+)/notifications", r -> list(r, null, r.match.group(1)))
                .add("GET", API + "/notifications/([^/]+)", r -> withNotification(r, n -> Response.json(200, n)))
                .add("PUT", API + "/notifications/([^/]+)", r -> withNotification(r, n -> {
                    n.set("notification_card", Router.JSON.readTree(r.body));
                    return Response.json(200, n.put("updated_at", Instant.now().toString()));
                }))
                .add("DELETE", API + "/notifications/([^/]+)",
                        r -> withNotification(r, n -> Response.empty(notifications.remove(n.get("id").asText()) == null ? 404 : 204)))
                .add("PUT", API + "/notifications/([^/]+)/read", r -> withNotification(r, n -> Response.json(200,
                        markRead(n, true).put("last_action_id", r.param("actionId")))))
                .add("PUT", API + "/notifications/([^/]+)/unread", r -> withNotification(r, n -> Response.json(200, markRead(n, false))))
                .add("PATCH", API + "/notifications", this::bulkReadState)
                .add("DELETE", API + "/devices/([^/]+)/beacon", r -> {
                    if (caller(r) == null) {
                        return Response.json(401, Router.error("invalid_token"));
                    }
                    beacons.remove(caller(r).path("sub").asText() + '/' + r.match.group(1));
                    return Response.empty(204);
                });
    }

    private Response add(Request r) throws Exception {
        if (caller(r) == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String now = Instant.now().toString();
        ObjectNode notification = Router.JSON.createObjectNode()
                .put("id", UUID.randomUUID().toString())
                .put("tenant_id", r.match.group(1))
                .put("user_id", r.match.group(2))
                .put("device_id", r.match.group(3))
                .put("creator_id", caller(r).path("sub").asText())
                .put("created_at", now)
                .put("updated_at", now);
        notification.set("notification_card", Router.JSON.readTree(r.body));
        notifications.put(notification.get("id").asText(), notification);
        beacons.add(r.match.group(2) + '/' + r.match.group(3));
        return Response.json(201, notification);
    }

    /** The user's notifications on one device; the user is the path's, or the token's subject. */
    private Response list(Request r, String pathUser, String device) throws Exception {
        JsonNode caller = caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String user = pathUser != null ? pathUser : caller.path("sub").asText();
        String readState = r.param("readState");
        ArrayNode list = Router.JSON.createArrayNode();
        notifications.values().stream()
                .filter(n -> n.get("user_id").asText().equals(user) && n.get("device_id").asText().equals(device))
                .filter(n -> readState == null || "ANY".equals(readState) || readState.equals(n.hasNonNull("read_at") ? "READ" : "UNREAD"))
                .sorted((a, b) -> a.get("created_at").asText().compareTo(b.get("created_at").asText()))
                .forEach(list::add);
        return Response.json(200, list);
    }

    private Response bulkReadState(Request r) throws Exception {
        JsonNode caller = caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        ObjectNode result = Router.JSON.createObjectNode();
        for (JsonNode update : Router.JSON.readTree(r.body)) {
            String id = update.path("notification_id").asText();
            ObjectNode notification = notifications.get(id);
            boolean found = notification != null && notification.get("user_id").asText().equals(caller.path("sub").asText());
            if (found) {
                markRead(notification, "READ".equals(update.path("read_state").asText()));
            }
            result.putObject(id).put("status_code", found ? "200 OK" : "404 NOT_FOUND");
        }
        return Response.json(200, result);
    }

    private interface NotificationAction {
        Response apply(ObjectNode notification) throws Exception;
    }

    /** Runs the action on the notification of the path's id when it is the caller's (or the caller is a service). */
    private Response withNotification(Request r, NotificationAction action) throws Exception {
        JsonNode caller = caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        ObjectNode notification = notifications.get(r.match.group(1));
        if (notification == null || !("SERVICE".equals(caller.path("prn_type").asText())
                || notification.get("user_id").asText().equals(caller.path("sub").asText()))) {
            return Response.json(404, Router.error("notification not found"));
        }
        return action.apply(notification);
    }

    private static ObjectNode markRead(ObjectNode notification, boolean read) {
        if (read) {
            notification.put("read_at", Instant.now().toString());
        } else {
            notification.remove("read_at");
        }
        return notification.put("updated_at", Instant.now().toString());
    }

    private JsonNode caller(Request r) throws Exception {
        return callers.caller(r);
    }
}
