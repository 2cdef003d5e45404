/*
 * Stand-in for the identity server (role "ws", the tenant's Workspace server, URL {WS}) that the
 * project's WorkspaceAuthService, WorkspaceAdapter (tenant settings) and the UI's OAuth2 code flow
 * (AuthenticationInterceptor, WorkspaceOauth2CodeVerificationController) call. Written only from
 * those callers; every answer comes from the data file (section "ws" of each tenant) or from what
 * was sent before (issued tokens, codes, revocations). Tokens are RS256 JWTs in the format that
 * the project's SuiteToken stand-in documents, signed with an RSA key pair made at start.
 *
 * Tenant: by the Basic client credentials (accessId) on token calls, by the client_id on the
 * sign-in form, by the "tid" claim of the HZN/Bearer token on other calls.
 *
 * Routes:
 *   POST /SAAS/API/1.0/oauth2/token?grant_type=client_credentials     Basic accessId:secret
 *   POST /SAAS/auth/oauthtoken?grant_type=authorization_code&code=&redirect_uri=   Basic
 *        both -> 200 {"access_token","token_type":"Bearer","expires_in"}; 401 {"error":"invalid_client"};
 *        400 {"error":"invalid_grant"|"unauthorized_client"|"unsupported_grant_type"}
 *   GET  /SAAS/auth/oauth2/authorize?response_type=code&client_id=&redirect_uri=&state=  -> sign-in form
 *   POST /SAAS/auth/oauth2/authorize (form: username, password, hidden fields; or cancel)
 *        -> 302 redirect_uri?code=&state= | 200 form with error | 302 redirect_uri?error=access_denied&...
 *   GET  /SAAS/API/1.0/REST/auth/token?attribute=publicKey               -> PEM public key, text/plain
 *   GET  /SAAS/API/1.0/REST/auth/token?attribute=isRevoked&jti=[&tenant=] -> "true"|"false"; 404 unknown jti
 *   DELETE /SAAS/API/1.0/REST/auth/logout   Authorization: HZN <token>  -> 204 (jti revoked); 401
 *   GET  /SAAS/auth/logout                                               -> "signed out" page
 *   GET  /SAAS/jersey/manager/api/tenants/settings  Authorization: HZN <token> -> {"items":[{name,value}]}; 401
 *   GET  /SAAS/jersey/manager/api/scim/Users/{id}   Authorization: HZN <token of the tenant>
 *        -> {id, userName, externalId, name, emails, "urn:scim:schemas:extension:workspace:1.0":
 *           {internalUserType, directoryName}} of the user with that "id"; 404 unknown; 401;
 *           403 {"errors":[{"code":"tenant.terms.not.accepted"}]} when the tenant's "termsNotAccepted" is true
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyPair;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class WsServer {

    /** A one-time authorization code and what it was issued for. */
    private static final class Code {
        final String tenant;
        final String clientId;
        final String redirectUri;
        final JsonNode user;

        Code(String tenant, String clientId, String redirectUri, JsonNode user) {
            this.tenant = tenant;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.user = user;
        }
    }

    private final Data data;
    private final KeyPair keys;
    private final Map<String, String> issued = new ConcurrentHashMap<>(); // jti -> tenant id
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();

    WsServer(Data data) throws Exception {
        this.data = data;
        this.keys = Jwt.rsaKeyPair();
    }

    Router router() {
        return new Router("ws")
                .add("POST", "/SAAS/API/1.0/oauth2/token", this::token)
                .add("POST", "/SAAS/auth/oauthtoken", this::token)
                .add("GET", "/SAAS/auth/oauth2/authorize", this::authorizeForm)
                .add("POST", "/SAAS/auth/oauth2/authorize", this::authorizeSubmit)
                .add("GET", "/SAAS/API/1.0/REST/auth/token", this::tokenAttribute)
                .add("DELETE", "/SAAS/API/1.0/REST/auth/logout", this::logout)
                .add("GET", "/SAAS/auth/logout", r -> Response.html(200,
                        "<!DOCTYPE html><html><head><title>Signed out</title></head><body><p>You are signed out.</p></body></html>"))
                .add("GET", "/SAAS/jersey/manager/api/tenants/settings", this::settings)
                .add("GET", "/SAAS/jersey/manager/api/scim/Users/([^/]+)", this::scimUser);
    }

    // --- tokens -------------------------------------------------------------------------------

    private Response token(Request r) throws Exception {
        String[] basic = r.basic();
        String tenant = basic == null ? null : tenantOfClient(basic[0]);
        JsonNode client = tenant == null ? null : data.tenant(tenant, "ws").path("clients").get(basic[0]);
        if (client == null || !client.path("secret").asText().equals(basic[1])) {
            return Response.json(401, Router.error("invalid_client"));
        }
        String grant = r.param("grant_type");
        ObjectNode claims;
        if ("client_credentials".equals(grant)) {
            if (!client.path("service").asBoolean(false)) {
                return Response.json(400, Router.error("unauthorized_client"));
            }
            claims = claims(r, tenant, basic[0], basic[0], "SERVICE", client.path("admin").asBoolean(false));
        } else if ("authorization_code".equals(grant)) {
            Code code = r.param("code") == null ? null : codes.remove(r.param("code"));
            if (code == null || !code.clientId.equals(basic[0]) || !code.redirectUri.equals(r.param("redirect_uri"))) {
                return Response.json(400, Router.error("invalid_grant"));
            }
            JsonNode user = code.user;
            claims = claims(r, tenant, user.path("id").asText(), user.path("userName").asText(), "USER",
                    user.path("admin").asBoolean(false));
            putIfText(claims, "domain", user.path("domain"));
            putIfText(claims, "did", user.path("did"));
            putIfText(claims, "wid", user.path("wid"));
        } else {
            return Response.json(400, Router.error("unsupported_grant_type"));
        }
        issued.put(claims.get("jti").asText(), tenant);
        ObjectNode header = Router.JSON.createObjectNode().put("alg", "RS256").put("typ", "JWT");
        return Response.json(200, Router.JSON.createObjectNode()
                .put("access_token", Jwt.sign(header, claims, keys.getPrivate()))
                .put("token_type", "Bearer")
                .put("expires_in", data.tokenSeconds()));
    }

    private ObjectNode claims(Request r, String tenant, String sub, String userName, String type, boolean admin) {
        return Router.JSON.createObjectNode()
                .put("sub", sub)
                .put("prn", userName + "@" + tenant)
                .put("prn_type", type)
                .put("user_name", userName)
                .put("tid", tenant)
                .put("aud", r.baseUrl() + "/SAAS/auth/oauthtoken")
                .put("scp", admin ? "admin" : "user")
                .put("exp", Instant.now().getEpochSecond() + data.tokenSeconds())
                .put("jti", UUID.randomUUID().toString());
    }

    private static void putIfText(ObjectNode claims, String name, JsonNode value) {
        if (value.isValueNode() && !value.asText().isEmpty()) {
            claims.put(name, value.asText());
        }
    }

    /** Claims of the HZN/Bearer token sent, when it is ours, unexpired and not revoked; else null. */
    private JsonNode validToken(Request r) {
        String token = r.token();
        JsonNode claims = token == null ? null : Jwt.verify(token, keys.getPublic());
        if (claims == null || claims.path("exp").asLong() <= Instant.now().getEpochSecond()
                || revoked.contains(claims.path("jti").asText())) {
            return null;
        }
        return claims;
    }

    private Response tokenAttribute(Request r) {
        String attribute = String.valueOf(r.param("attribute"));
        if (attribute.equals("publicKey")) {
            return Response.text(200, Jwt.pem("PUBLIC KEY", keys.getPublic().getEncoded()));
        }
        if (attribute.equals("isRevoked")) {
            String jti = r.param("jti");
            String tenant = jti == null ? null : issued.get(jti);
            if (tenant == null || (r.param("tenant") != null && !tenant.equalsIgnoreCase(r.param("tenant")))) {
                return Response.text(404, "unknown token");
            }
            return Response.text(200, String.valueOf(revoked.contains(jti)));
        }
        return Response.text(400, "unknown attribute");
    }

    private Response logout(Request r) {
        JsonNode claims = validToken(r);
        if (claims == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        revoked.add(claims.path("jti").asText());
        return Response.empty(204);
    }

    // --- tenant settings ----------------------------------------------------------------------

    private Response settings(Request r) {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        ArrayNode items = Router.JSON.createArrayNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = ws.path("settings").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> setting = it.next();
            ObjectNode item = items.addObject().put("name", setting.getKey());
            if (setting.getValue().isObject()) {
                item.setAll((ObjectNode) setting.getValue()); // e.g. {"value": "true", "default": true}
            } else {
                item.set("value", setting.getValue());
            }
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("items", items);
        return Response.json(200, body);
    }

    // --- SCIM user -----------------------------------------------------------------------------

    private Response scimUser(Request r) {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        if (ws.path("termsNotAccepted").asBoolean(false)) {
            ObjectNode body = Router.JSON.createObjectNode();
            body.putArray("errors").addObject().put("code", "tenant.terms.not.accepted");
            return Response.json(403, body);
        }
        JsonNode user = Data.find(ws.path("users"), "id", r.match.group(1));
        if (user.isMissingNode()) {
            return Response.json(404, Router.error("no user " + r.match.group(1)));
        }
        ObjectNode body = Router.JSON.createObjectNode().put("id", user.path("id").asText())
                .put("userName", user.path("userName").asText());
        putIfText(body, "externalId", user.path("externalId"));
        ObjectNode name = body.putObject("name");
        putIfText(name, "givenName", user.path("firstName"));
        putIfText(name, "familyName", user.path("lastName"));
        if (user.path("email").isTextual()) {
            body.putArray("emails").addObject().put("value", user.path("email").asText());
        }
        ObjectNode ext = body.putObject("urn:scim:schemas:extension:workspace:1.0");
        putIfText(ext, "internalUserType", user.path("internalUserType"));
        putIfText(ext, "directoryName", user.path("directoryName"));
        return Response.json(200, body);
    }

    // --- OAuth2 code flow (sign-in form) ------------------------------------------------------

    private Response authorizeForm(Request r) {
        Response bad = checkAuthorize(r);
        return bad != null ? bad : Response.html(200, form(r, null));
    }

    private Response authorizeSubmit(Request r) {
        Response bad = checkAuthorize(r);
        if (bad != null) {
            return bad;
        }
        String redirectUri = r.param("redirect_uri");
        String state = r.param("state");
        String sep = redirectUri.contains("?") ? "&" : "?";
        String stateParam = state == null ? "" : "&state=" + Router.enc(state);
        if (r.param("cancel") != null) {
            return Response.redirect(redirectUri + sep + "error=access_denied&error_description="
                    + Router.enc("The user cancelled the sign-in.") + stateParam);
        }
        String tenant = tenantOfClient(r.param("client_id"));
        JsonNode user = Data.find(data.tenant(tenant, "ws").path("users"), "userName", r.param("username"));
        if (user.isMissingNode() || !user.path("password").asText().equals(r.param("password"))) {
            return Response.html(200, form(r, "Wrong user name or password."));
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Code(tenant, r.param("client_id"), redirectUri, user));
        return Response.redirect(redirectUri + sep + "code=" + Router.enc(code) + stateParam);
    }

    /** null when the authorize request names response_type=code, a known client and a redirect_uri. */
    private Response checkAuthorize(Request r) {
        if (!"code".equals(r.param("response_type")) || r.param("redirect_uri") == null
                || r.param("client_id") == null || tenantOfClient(r.param("client_id")) == null) {
            return Response.html(400, "<!DOCTYPE html><html><body><p>Bad sign-in request: response_type=code, "
                    + "a known client_id and a redirect_uri are required.</p></body></html>");
        }
        return null;
    }

    private static String form(Request r, String error) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Sign in</title></head><body>\n")
                .append("<h1>Sign in</h1>\n");
        if (error != null) {
            html.append("<p class=\"error\">").append(Router.html(error)).append("</p>\n");
        }
        html.append("<form method=\"post\" action=\"/SAAS/auth/oauth2/authorize\">\n");
        for (String hidden : new String[] { "response_type", "client_id", "redirect_uri", "state" }) {
            if (r.param(hidden) != null) {
                html.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(Router.html(r.param(hidden))).append("\">\n");
            }
        }
        return html.append("<label>User name <input name=\"username\" value=\"").append(Router.html(r.param("username")))
                .append("\"></label>\n")
                .append("<label>Password <input type=\"password\" name=\"password\"></label>\n")
                .append("<button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"cancel\" value=\"1\">Cancel</button>\n")
                .append("</form></body></html>\n").toString();
    }

    /** Id of the tenant whose "ws.clients" has this accessId, or null. */
    private String tenantOfClient(String accessId) {
        for (JsonNode tenant : data.tenants("ws")) {
            if (accessId != null && tenant.path("ws").path("clients").has(accessId)) {
                return tenant.path("id").asText();
            }
        }
        return null;
    }
}
