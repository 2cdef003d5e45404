/*
 * Stand-in for the Mobile Flows server (role "mobileflows"; a tenant's "mobileflows" url points at
 * it). A small working replacement written from the project's callers (ApprovalConnectorDiscoveryService,
 * ApprovalNotificationService, MobileFlowsService, NotificationActionsProxyService): a HAL root with
 * the links they follow, the tenant's connectors from the data file (section "mobileflows" of the
 * tenant: {"connectors": [{"id", "name", "object_types": {"card": {"pollable": true}}, "status"}]},
 * "status" being what a connector reports for a registered user instead of ENABLED, e.g. AUTH_ERROR),
 * notification registrations kept per user and application, and card actions kept per connector.
 * The caller (tenant "tid", user "sub") is the Bearer token, checked against the key the identity
 * server's stand-in serves; the root and discovery documents need no token.
 *
 *   GET    /                    -> {_links: {discovery, notification_registration{?application},
 *                                   notification_connector_status{?application}}}
 *   GET    /discovery           -> {_links: {connectors{?page,size}}}
 *   GET    /connectors[?page&size]                -> {_embedded: {connectors: [the tenant's connectors]}, page}
 *   PUT    /notifications/registration?application=   {connectors: [{connector_id, object_type}]}
 *                                -> 200 registration kept; 400 unknown connector or none
 *   DELETE /notifications/registration?application=   -> 204; 404 when not registered
 *   GET    /notifications/connectors?application=     -> {_embedded: {connectors: [{id, status}]}}:
 *                                   the connector's "status" (default ENABLED) when registered, else CAN_BE_ENABLED
 *   POST|PUT|PATCH /connectors/{id}/{action...}  -> 200 {connector_id, action, method, user, body (JSON or text), count}
 *                                   (the action is kept with the connector's others); 404 unknown connector
 *   all but the first two: 401 {"error":"invalid_token"} without a valid Bearer token
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class MobileFlowsServer {

    private final Data data;
    private final WsCallers callers;
    private final Map<String, JsonNode> registrations = new ConcurrentHashMap<>(); // tid/sub/application -> connectors
    private final Map<String, List<JsonNode>> actions = new ConcurrentHashMap<>(); // tid/connector id -> actions

    MobileFlowsServer(Data data) {
        this.data = data;
        this.callers = new WsCallers(data);
    }

    Router router() {
        return new Router("mobileflows")
                .add("GET", "/?", r -> {
                    ObjectNode root = Router.JSON.createObjectNode();
                    ObjectNode links = root.putObject("_links");
                    links.putObject("discovery").put("href", r.baseUrl() + "/discovery");
                    links.putObject("notification_registration").put("href", r.baseUrl() + "/notifications/registration{?application}")
                            .put("templated", true);
                    links.putObject("notification_connector_status").put("href", r.baseUrl() + "/notifications/connectors{?application}")
                            .put("templated", true);
                    return hal(root);
                })
                .add("GET", "/discovery", r -> {
                    ObjectNode discovery = Router.JSON.createObjectNode();
                    discovery.putObject("_links").putObject("connectors").put("href", r.baseUrl() + "/connectors{?page,size}")
                            .put("templated", true);
                    return hal(discovery);
                })
                .add("GET", "/connectors", this::connectors)
                .add("PUT", "/notifications/registration", this::register)
                .add("DELETE", "/notifications/registration", r -> {
                    String user = callers.user(r);
                    if (user == null) {
                        return Response.json(401, Router.error("invalid_token"));
                    }
                    return registrations.remove(user + '/' + r.param("application")) != null
                            ? Response.empty(204) : Response.json(404, Router.error("not registered"));
                })
                .add("GET", "/notifications/connectors", this::connectorStatuses)
                .add("POST", "/connectors/([^/]+)(/.+)", this::action)
                .add("PUT", "/connectors/([^/]+)(/.+)", this::action)
                .add("PATCH", "/connectors/([^/]+)(/.+)", this::action);
    }

    private Response connectors(Request r) throws Exception {
        JsonNode caller = callers.caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode all = tenantConnectors(caller);
        int size = r.param("size") == null ? Math.max(all.size(), 1) : Integer.parseInt(r.param("size"));
        int page = r.param("page") == null ? 0 : Integer.parseInt(r.param("page"));
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode list = body.putObject("_embedded").putArray("connectors");
        for (int i = page * size; i < Math.min(all.size(), (page + 1) * size); i++) {
            list.add(all.get(i));
        }
        body.putObject("page").put("size", size).put("number", page).put("total_elements", all.size())
                .put("total_pages", (all.size() + size - 1) / size);
        return hal(body);
    }

    private Response register(Request r) throws Exception {
        JsonNode caller = callers.caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode connectors = Router.JSON.readTree(r.body).path("connectors");
        if (!connectors.isArray() || connectors.size() == 0) {
            return Response.json(400, Router.error("no connectors to register"));
        }
        for (JsonNode connector : connectors) {
            if (Data.find(tenantConnectors(caller), "id", connector.path("connector_id").asText()).isMissingNode()) {
                return Response.json(400, Router.error("unknown connector " + connector.path("connector_id").asText()));
            }
        }
        registrations.put(user(caller) + '/' + r.param("application"), connectors);
        ObjectNode body = Router.JSON.createObjectNode().put("application", r.param("application"));
        body.set("connectors", connectors);
        return Response.json(200, body);
    }

    private Response connectorStatuses(Request r) throws Exception {
        JsonNode caller = callers.caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode registered = registrations.getOrDefault(user(caller) + '/' + r.param("application"), Router.JSON.createArrayNode());
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode list = body.putObject("_embedded").putArray("connectors");
        for (JsonNode connector : tenantConnectors(caller)) {
            String id = connector.path("id").asText();
            list.addObject().put("id", id).put("status", Data.find(registered, "connector_id", id).isMissingNode()
                    ? "CAN_BE_ENABLED" : connector.path("status").asText("ENABLED"));
        }
        return hal(body);
    }

    private Response action(Request r) throws Exception {
        JsonNode caller = callers.caller(r);
        if (caller == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String connectorId = r.match.group(1);
        if (Data.find(tenantConnectors(caller), "id", connectorId).isMissingNode()) {
            return Response.json(404, Router.error("unknown connector " + connectorId));
        }
        List<JsonNode> kept = actions.computeIfAbsent(caller.path("tid").asText() + '/' + connectorId, k -> new CopyOnWriteArrayList<>());
        ObjectNode action = Router.JSON.createObjectNode()
                .put("connector_id", connectorId)
                .put("action", r.match.group(2))
                .put("method", r.method)
                .put("user", caller.path("user_name").asText());
        String type = r.header("Content-Type");
        action.set("body", r.body.isEmpty() ? Router.JSON.getNodeFactory().nullNode()
                : type != null && type.contains("json") ? Router.JSON.readTree(r.body) : Router.JSON.valueToTree(r.body));
        kept.add(action);
        return Response.json(200, action.deepCopy().put("count", kept.size()));
    }

    private JsonNode tenantConnectors(JsonNode caller) {
        return data.tenant(caller.path("tid").asText(), "mobileflows").path("connectors");
    }

    private static String user(JsonNode caller) {
        return caller.path("tid").asText() + '/' + caller.path("sub").asText();
    }

    private static Response hal(JsonNode body) {
        return new Response(200, "application/hal+json", body.toString());
    }
}
