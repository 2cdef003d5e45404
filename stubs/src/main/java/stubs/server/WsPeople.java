/*
 * Part of the stand-in for the identity server (role "ws", see WsServer): the user-facing routes
 * that the project's WorkspaceAdapter calls for profiles and people search, terms of use,
 * announcements, modules, OTA, branding and passwords. Written only from that caller; answers
 * come from the tenant's "ws" section of the data file (users, termsOfUse, announcement, modules,
 * ota, branding, passwordPolicy) or from what was sent before (announcements marked read, changed
 * passwords, kept in the data tree). The caller's token (HZN) names the tenant ("tid") and, for a
 * user token, the user ("sub"); a missing or bad token gives 401.
 *
 * Routes (prefix /SAAS/jersey/manager/api unless noted):
 *   GET  /scim/Me                          -> the token's user as SCIM
 *   GET  /scim/Users?filter=(.. "{id}" ..) -> {"Resources":[user whose id or externalId is the first quoted value]}
 *   GET  /scim/Users/{id}                  -> user; 404
 *        (these three answer 503 when the tenant's "unavailable" is true)
 *   POST /scim/Users/.search {"filter":"(id eq \"a\" or id eq \"b\")"} -> {"Resources":[..]}
 *   GET  /scim/UsersSummary?startIndex&count&filter=searchTokens sw "x" -> users whose userName, first
 *        name, last name or email starts with x: {"totalResults","itemsPerPage","startIndex","Resources"}
 *   GET  /scim/UserHierarchy/{id}          -> {usersummaryhierarchy:{directReports (users whose "manager" is id),
 *        managementHierarchy (the chain of "manager")}}; 404
 *   GET  /applicabletermsofuse             -> {"content": base64(urlencoded termsOfUse.content)}; 404 {"errors":[{message}]}
 *   GET  /applicabletermsofuse/useracceptancestatus -> the user's "terms" {userId,deviceId,accepted,devicePlatform}; 404
 *   GET  /usernotification                 -> {"message": announcement, null once marked read}
 *   PUT  /usernotification/markread        -> 200 {}
 *   GET  /modules                          -> {"items":[{name,enabled}]}
 *   GET  /SAAS/API/1.0/REST/user/resources/ota?resource= -> ota[resource] as text; 404
 *   GET  /branding                         -> "branding" as is (no token needed)
 *   GET  /tenants/tenant/passwordpolicy    -> "passwordPolicy" as is
 *   POST /scim/PasswordChangeRequests {"urn:..:workspace:1.0":{"newPassword","challenges":[{type,response}]}}
 *        -> 204 and the new password kept when a challenge response is the current password;
 *        400 {"Errors":[{"code":"400","description"}]}
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class WsPeople {

    private static final String API = "/SAAS/jersey/manager/api";
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    private final Data data;
    private final Function<Request, JsonNode> validToken;
    private final Set<String> announcementsRead = ConcurrentHashMap.newKeySet(); // tenant ids

    WsPeople(Data data, Function<Request, JsonNode> validToken) {
        this.data = data;
        this.validToken = validToken;
    }

    Router addTo(Router router) {
        return router
                .add("GET", API + "/scim/Me", r -> user(r, (ws, claims) -> find(ws, claims.path("sub").asText())))
                .add("GET", API + "/scim/Users", r -> user(r, (ws, claims) -> list(firstQuoted(r.param("filter")), ws)))
                .add("POST", API + "/scim/Users/\\.search", this::usersById)
                .add("GET", API + "/scim/Users/([^/]+)", r -> user(r, (ws, claims) -> find(ws, r.match.group(1))))
                .add("GET", API + "/scim/UsersSummary", this::search)
                .add("GET", API + "/scim/UserHierarchy/([^/]+)", this::hierarchy)
                .add("GET", API + "/applicabletermsofuse", this::terms)
                .add("GET", API + "/applicabletermsofuse/useracceptancestatus", this::termsStatus)
                .add("GET", API + "/usernotification", this::announcement)
                .add("PUT", API + "/usernotification/markread", this::markRead)
                .add("GET", API + "/modules", r -> ws(r, (ws, claims) -> ok(Router.JSON.createObjectNode()
                        .set("items", ws.path("modules")))))
                .add("GET", "/SAAS/API/1.0/REST/user/resources/ota", this::ota)
                .add("GET", API + "/branding", this::branding)
                .add("GET", API + "/tenants/tenant/passwordpolicy", r -> ws(r, (ws, claims) -> ok(ws.path("passwordPolicy"))))
                .add("POST", API + "/scim/PasswordChangeRequests", this::changePassword);
    }

    private interface Handler {
        Response handle(JsonNode ws, JsonNode claims) throws Exception;
    }

    /** Runs the handler with the token's tenant section, or answers 401. */
    private Response ws(Request r, Handler handler) throws Exception {
        JsonNode claims = validToken.apply(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        return handler.handle(ws, claims);
    }

    private interface UserLookup {
        JsonNode find(JsonNode ws, JsonNode claims) throws Exception;
    }

    /** The SCIM form of the user looked up (a list when the lookup gives an array); 404 when none. */
    private Response user(Request r, UserLookup lookup) throws Exception {
        return ws(r, (ws, claims) -> {
            if (ws.path("unavailable").asBoolean(false)) {
                return Response.json(503, Router.error("temporarily_unavailable"));
            }
            JsonNode found = lookup.find(ws, claims);
            if (found.isArray()) {
                ArrayNode resources = Router.JSON.createArrayNode();
                found.forEach(u -> resources.add(scim(u)));
                return ok(Router.JSON.createObjectNode().put("totalResults", resources.size()).set("Resources", resources));
            }
            return found.isMissingNode() ? Response.json(404, Router.error("user not found")) : ok(scim(found));
        });
    }

    private static JsonNode find(JsonNode ws, String id) {
        return Data.find(ws.path("users"), "id", id);
    }

    /** Users whose id or externalId is the value. */
    private static JsonNode list(String id, JsonNode ws) {
        ArrayNode list = Router.JSON.createArrayNode();
        ws.path("users").forEach(u -> {
            if (id != null && (id.equals(u.path("id").asText()) || id.equals(u.path("externalId").asText()))) {
                list.add(u);
            }
        });
        return list;
    }

    private Response usersById(Request r) throws Exception {
        JsonNode body = Router.JSON.readTree(r.body);
        List<String> ids = new ArrayList<>();
        Matcher m = QUOTED.matcher(body.path("filter").asText());
        while (m.find()) {
            ids.add(m.group(1));
        }
        return user(r, (ws, claims) -> {
            ArrayNode list = Router.JSON.createArrayNode();
            ws.path("users").forEach(u -> {
                if (ids.contains(u.path("id").asText())) {
                    list.add(u);
                }
            });
            return list;
        });
    }

    private Response search(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            String term = String.valueOf(firstQuoted(r.param("filter"))).toLowerCase();
            List<JsonNode> matches = new ArrayList<>();
            ws.path("users").forEach(u -> {
                for (String field : new String[] {"userName", "firstName", "lastName", "email"}) {
                    if (u.path(field).asText().toLowerCase().startsWith(term)) {
                        matches.add(u);
                        return;
                    }
                }
            });
            int start = Math.max(1, Integer.parseInt(r.param("startIndex") == null ? "1" : r.param("startIndex")));
            int count = r.param("count") == null ? matches.size() : Integer.parseInt(r.param("count"));
            ArrayNode resources = Router.JSON.createArrayNode();
            matches.stream().skip(start - 1L).limit(count).forEach(u -> resources.add(summary(u)));
            ObjectNode answer = Router.JSON.createObjectNode().put("totalResults", matches.size())
                    .put("itemsPerPage", resources.size()).put("startIndex", start);
            answer.set("Resources", resources);
            return ok(answer);
        });
    }

    private Response hierarchy(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            JsonNode user = find(ws, r.match.group(1));
            if (user.isMissingNode()) {
                return Response.json(404, Router.error("user not found"));
            }
            ArrayNode reports = Router.JSON.createArrayNode();
            ws.path("users").forEach(u -> {
                if (u.path("manager").asText().equals(user.path("id").asText())) {
                    reports.add(summary(u));
                }
            });
            ArrayNode managers = Router.JSON.createArrayNode();
            for (JsonNode m = find(ws, user.path("manager").asText()); !m.isMissingNode() && managers.size() < 20;
                    m = find(ws, m.path("manager").asText())) {
                managers.add(summary(m));
            }
            ObjectNode summary = Router.JSON.createObjectNode();
            summary.set("directReports", reports);
            summary.set("managementHierarchy", managers);
            ObjectNode answer = Router.JSON.createObjectNode().put("id", user.path("id").asText());
            answer.set("urn:scim:schemas:extension:workspace:usersummaryhierarchy:1.0", summary);
            return ok(answer);
        });
    }

    private Response terms(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            JsonNode terms = ws.path("termsOfUse");
            if (!terms.has("content")) {
                return Response.json(404, errors("No applicable terms of use."));
            }
            String encoded = Base64.getEncoder().encodeToString(
                    Router.enc(terms.path("content").asText()).getBytes(StandardCharsets.UTF_8));
            return ok(Router.JSON.createObjectNode().put("content", encoded));
        });
    }

    private Response termsStatus(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            JsonNode status = find(ws, claims.path("sub").asText()).path("terms");
            return status.isMissingNode() ? Response.json(404, errors("No acceptance status.")) : ok(status);
        });
    }

    private Response announcement(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            String tenant = claims.path("tid").asText().toLowerCase();
            JsonNode message = announcementsRead.contains(tenant) ? NullNode.getInstance() : ws.path("announcement");
            return ok(Router.JSON.createObjectNode().set("message", message.isMissingNode() ? NullNode.getInstance() : message));
        });
    }

    private Response markRead(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            announcementsRead.add(claims.path("tid").asText().toLowerCase());
            return ok(Router.JSON.createObjectNode());
        });
    }

    private Response ota(Request r) throws Exception {
        return ws(r, (ws, claims) -> {
            JsonNode body = ws.path("ota").path(String.valueOf(r.param("resource")));
            return body.isMissingNode() ? Response.json(404, Router.error("no such resource")) : Response.text(200, body.asText());
        });
    }

    /** No token: the tenant is the Host's first label, else the only tenant with a "branding". */
    private Response branding(Request r) {
        String label = r.baseUrl().substring("http://".length()).split("[.:]")[0];
        JsonNode only = null;
        int count = 0;
        for (JsonNode tenant : data.tenants("ws")) {
            JsonNode branding = tenant.path("ws").path("branding");
            if (!branding.isMissingNode()) {
                if (tenant.path("id").asText().equalsIgnoreCase(label)) {
                    return ok(branding);
                }
                only = branding;
                count++;
            }
        }
        return count == 1 ? ok(only) : Response.json(404, Router.error("no branding"));
    }

    /** The old password comes as a challenge response; the new one is kept for later sign-ins. */
    private Response changePassword(Request r) throws Exception {
        JsonNode change = Router.JSON.readTree(r.body).path("urn:scim:schemas:extension:workspace:1.0");
        return ws(r, (ws, claims) -> {
            JsonNode user = find(ws, claims.path("sub").asText());
            boolean proven = false;
            for (JsonNode challenge : change.path("challenges")) {
                proven |= challenge.path("response").asText().equals(user.path("password").asText());
            }
            if (user.isMissingNode() || !proven) {
                ObjectNode body = Router.JSON.createObjectNode();
                body.putArray("Errors").addObject().put("code", "400").put("description", "The current password is not correct.");
                return Response.json(400, body);
            }
            ((ObjectNode) user).put("password", change.path("newPassword").asText());
            return Response.empty(204);
        });
    }

    // --- SCIM forms of a data-file user ---------------------------------------------------------

    private static ObjectNode scim(JsonNode u) {
        ObjectNode scim = summary(u).put("userName", u.path("userName").asText());
        putIfText(scim, "externalId", u.path("externalId"));
        scim.remove("displayName");
        ArrayNode phones = scim.putArray("phoneNumbers");
        if (u.has("phone")) {
            phones.addObject().put("value", u.path("phone").asText());
        }
        ArrayNode roles = scim.putArray("roles");
        roles.addObject().put("display", u.path("admin").asBoolean(false) ? "Administrator" : "User");
        ObjectNode workspace = scim.putObject("urn:scim:schemas:extension:workspace:1.0")
                .put("internalUserType", u.path("internalUserType").asText("LOCAL"))
                .put("isPasswordChangeFeatureEnabled", u.path("changePassword").asBoolean(false))
                .put("userPrincipalName", u.path("userName").asText() + "@" + u.path("domain").asText());
        putIfText(workspace, "distinguishedName", u.path("distinguishedName"));
        putIfText(workspace, "directoryName", u.path("directoryName"));
        ObjectNode enterprise = scim.putObject("urn:scim:schemas:extension:enterprise:1.0");
        putIfText(enterprise, "employeeNumber", u.path("employeeNumber"));
        ObjectNode people = scim.putObject("urn:scim:schemas:workspace:peoplesearchuserdetails:1.0");
        putIfText(people, "businessUnit", u.path("businessUnit"));
        putIfText(people, "telephoneNumber", u.path("phone"));
        return scim;
    }

    /** The short form people search and the hierarchy give. */
    private static ObjectNode summary(JsonNode u) {
        ObjectNode s = Router.JSON.createObjectNode().put("id", u.path("id").asText())
                .put("displayName", u.path("userName").asText());
        putIfText(s, "title", u.path("title"));
        ObjectNode name = s.putObject("name");
        putIfText(name, "givenName", u.path("firstName"));
        putIfText(name, "familyName", u.path("lastName"));
        ArrayNode emails = s.putArray("emails");
        if (u.has("email")) {
            emails.addObject().put("value", u.path("email").asText());
        }
        if (u.has("imageURL")) {
            s.putObject("urn:scim:schemas:extension:workspace:usersummaryhierarchy:1.0").put("imageURL", u.path("imageURL").asText());
        }
        return s;
    }

    private static void putIfText(ObjectNode node, String name, JsonNode value) {
        if (value.isValueNode() && !value.asText().isEmpty()) {
            node.put(name, value.asText());
        }
    }

    private static String firstQuoted(String s) {
        Matcher m = QUOTED.matcher(s == null ? "" : s);
        return m.find() ? m.group(1) : null;
    }

    private static ObjectNode errors(String message) {
        ObjectNode body = Router.JSON.createObjectNode();
        body.putArray("errors").addObject().put("message", message);
        return body;
    }

    private static Response ok(JsonNode body) {
        return Response.json(200, body);
    }
}
