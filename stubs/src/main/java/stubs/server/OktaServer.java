/*
 * Stand-in for Okta (role "okta") as the project's OktaAdapter calls it for passwords. Written only
 * from that caller; answers come from the tenant's "okta" section of the data file, and a changed
 * password is kept (in the data tree) for the next change.
 *
 * Tenant: by "Authorization: SSWS <apiKey>" (= the section's "apiKey"), else 401.
 *
 * Routes:
 *   GET  /api/v1/policies?type=PASSWORD -> the section's "passwordPolicies" (an array) as is
 *   POST /api/v1/users/{id}/credentials/change_password {"oldPassword":{"value"},"newPassword":{"value"}}
 *        -> 200 {} and the new password kept; 403 {"errorCauses":[{"errorSummary"}]} for a wrong old
 *           password; 404 for an unknown user ("users": [{"id", "password"}])
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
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
