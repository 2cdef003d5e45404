/*
 * Stand-in for the preferences service (the API reaches it at {tenant's WS url}/ws1preferences, so
 * StandIn serves it on the "ws" role's port under the context /ws1preferences). A small working
 * replacement written from the project's caller (UserPreferenceService): it keeps each user's
 * settings per application and key, and answers from what it keeps. The user is the "tid" and
 * "sub" of the Bearer token, checked against the key the identity server's stand-in serves.
 *
 *   GET    /ws1preferences/api/v1/apps/{appId}/settings/{prefKey}   -> 200 settings; 404 none kept
 *   PATCH  /ws1preferences/api/v1/apps/{appId}/settings/{prefKey}   JSON merged into kept -> 200 settings; 404 none kept
 *   PUT    /ws1preferences/api/v1/apps/{appId}/settings/{prefKey}   JSON kept as sent -> 200 settings
 *   DELETE /ws1preferences/api/v1/apps/{appId}/settings/{prefKey}   -> 204; 404 none kept
 *   all: 401 {"error":"invalid_token"} without a valid Bearer token
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class PreferencesServer {

    private static final String SETTING = "/ws1preferences/api/v1/apps/([^/]+)/settings/([^/]+)";

    private final WsCallers callers;
    private final Map<String, JsonNode> settings = new ConcurrentHashMap<>(); // tid/sub/appId/prefKey -> JSON

    PreferencesServer(Data data) {
        this.callers = new WsCallers(data);
    }

    Router router() {
        return new Router("preferences")
                .add("GET", SETTING, r -> withUser(r, key -> settings.containsKey(key)
                        ? Response.json(200, settings.get(key)) : notFound()))
                .add("PATCH", SETTING, r -> withUser(r, key -> {
                    JsonNode kept = settings.get(key);
                    if (kept == null) {
                        return notFound();
                    }
                    JsonNode merged = merge(kept.deepCopy(), Router.JSON.readTree(r.body));
                    settings.put(key, merged);
                    return Response.json(200, merged);
                }))
                .add("PUT", SETTING, r -> withUser(r, key -> {
                    settings.put(key, Router.JSON.readTree(r.body));
                    return Response.json(200, settings.get(key));
                }))
                .add("DELETE", SETTING, r -> withUser(r, key -> settings.remove(key) != null ? Response.empty(204) : notFound()));
    }

    private interface SettingAction {
        Response apply(String key) throws Exception;
    }

    private Response withUser(Request r, SettingAction action) throws Exception {
        String user = callers.user(r);
        if (user == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        return action.apply(user + '/' + r.match.group(1) + '/' + r.match.group(2));
    }

    private static Response notFound() {
        return Response.json(404, Router.error("setting not found"));
    }

    /** A JSON merge patch: objects merged field by field, null removes a field, anything else replaces. */
    private static JsonNode merge(JsonNode target, JsonNode patch) {
        if (!patch.isObject() || !target.isObject()) {
            return patch;
        }
        ObjectNode object = (ObjectNode) target;
        for (Iterator<Map.Entry<String, JsonNode>> it = patch.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            if (field.getValue().isNull()) {
                object.remove(field.getKey());
            } else {
                object.set(field.getKey(), object.has(field.getKey()) ? merge(object.get(field.getKey()), field.getValue()) : field.getValue());
            }
        }
        return object;
    }
}
