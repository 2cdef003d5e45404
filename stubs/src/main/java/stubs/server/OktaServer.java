/*
 * Stand-in for Okta (role "okta") as the project's OktaAdapter calls it for users, their apps and
 * passwords. Written only from that caller; answers come from the tenant's "okta" section of the
 * data file, and a changed password is kept (in the data tree) for the next change.
 *
 * Tenant: by "Authorization: SSWS <apiKey>" (= the section's "apiKey"), else 401.
 *
 * Routes:
 *   GET  /api/v1/users/{id or login} -> {"id", "_links":{"changePassword":{"href"}}} of the user
 *        ("users": [{"id", "login", ..}]); 404 for an unknown user
 *   GET  /api/v1/apps?limit=&filter=user.id eq "{id}" -> [{"id", "signOnMode"}] of the user's "apps" ([] if none)
 *   GET  /api/v1/users/{id}/appLinks -> [{"id", "appInstanceId" (both the app's "id"), "label",
 *        "linkUrl", "logoUrl", "hidden"}] of the user's "apps"
 *        ("apps": [{"id", "label", "signOnMode" (e.g. SAML_2_0), "linkUrl", "logoUrl", "hidden"}]); 404 unknown user
 *   GET  /api/v1/policies?type=PASSWORD -> the section's "passwordPolicies" (an array) as is
 *   POST /api/v1/users/{id}/credentials/change_password {"oldPassword":{"value"},"newPassword":{"value"}}
 *        -> 200 {} and the new password kept; 403 {"errorCauses":[{"errorSummary"}]} for a wrong old
 *           password; 404 for an unknown user ("users": [{"id", "password"}])
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class OktaServer {

    private final Data data;

    OktaServer(Data data) {
        this.data = data;
    }

    Router router() {
        return new Router("okta")
                .add("GET", "/api/v1/policies", r -> withTenant(r, okta -> Response.json(200, okta.path("passwordPolicies"))))
                .add("GET", "/api/v1/users/([^/]+)", r -> withTenant(r, okta -> user(r, okta)))
                .add("GET", "/api/v1/apps", r -> withTenant(r, okta -> apps(okta, userIdFilter(r.param("filter")), false)))
                .add("GET", "/api/v1/users/([^/]+)/appLinks", r -> withTenant(r, okta -> apps(okta, r.match.group(1), true)))
                .add("POST", "/api/v1/users/([^/]+)/credentials/change_password", r -> withTenant(r, okta -> changePassword(r, okta)));
    }

    private interface TenantHandler {
        Response handle(JsonNode okta) throws Exception;
    }

    private Response withTenant(Request r, TenantHandler handler) throws Exception {
        String auth = r.header("Authorization");
        for (JsonNode tenant : data.tenants("okta")) {
            if (auth != null && auth.equals("SSWS " + tenant.path("okta").path("apiKey").asText())) {
                return handler.handle(tenant.get("okta"));
            }
        }
        return Response.json(401, Router.error("invalid token"));
    }

    /** The user by "id" or by "login", as Okta finds /users/{id or login}. */
    private static JsonNode findUser(JsonNode okta, String idOrLogin) {
        JsonNode user = Data.find(okta.path("users"), "id", idOrLogin);
        return user.isMissingNode() ? Data.find(okta.path("users"), "login", idOrLogin) : user;
    }

    private Response user(Request r, JsonNode okta) {
        JsonNode user = findUser(okta, r.match.group(1));
        if (user.isMissingNode()) {
            return Response.json(404, Router.error("user not found"));
        }
        ObjectNode body = Router.JSON.createObjectNode().put("id", user.path("id").asText());
        body.putObject("_links").putObject("changePassword").put("href", r.baseUrl() + "/api/v1/users/"
                + user.path("id").asText() + "/credentials/change_password");
        return Response.json(200, body);
    }

    /** The id in a filter of the form user.id eq "{id}", or null. */
    private static String userIdFilter(String filter) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("user\\.id eq \"([^\"]*)\"").matcher(String.valueOf(filter));
        return m.matches() ? m.group(1) : null;
    }

    private Response apps(JsonNode okta, String userId, boolean links) {
        JsonNode user = Data.find(okta.path("users"), "id", userId);
        if (links && user.isMissingNode()) {
            return Response.json(404, Router.error("user not found"));
        }
        ArrayNode answer = Router.JSON.createArrayNode();
        for (JsonNode app : user.path("apps")) {
            ObjectNode item = answer.addObject().put("id", app.path("id").asText());
            if (links) {
                item.put("appInstanceId", app.path("id").asText()).put("label", app.path("label").asText())
                        .put("linkUrl", app.path("linkUrl").asText()).put("logoUrl", app.path("logoUrl").asText())
                        .put("hidden", app.path("hidden").asBoolean(false));
            } else {
                item.put("signOnMode", app.path("signOnMode").asText());
            }
        }
        return Response.json(200, answer);
    }

    private Response changePassword(Request r, JsonNode okta) throws Exception {
        JsonNode user = Data.find(okta.path("users"), "id", r.match.group(1));
        if (user.isMissingNode()) {
            return Response.json(404, Router.error("user not found"));
        }
        JsonNode body = Router.JSON.readTree(r.body);
        if (!user.path("password").asText().equals(body.path("oldPassword").path("value").asText())) {
            ObjectNode error = Router.JSON.createObjectNode().put("errorSummary", "Invalid password");
            error.putArray("errorCauses").addObject().put("errorSummary", "Old Password is not correct");
            return Response.json(403, error);
        }
        ((ObjectNode) user).put("password", body.path("newPassword").path("value").asText());
        return Response.json(200, Router.JSON.createObjectNode());
    }
}
