/*
 * Stand-in for the identity server (role "ws", the tenant's Workspace server, URL {WS}), with its password
 * vault at {WS}/pwvault (a keeping replacement, see the routes), that the
 * project's WorkspaceAuthService, WorkspaceAdapter (tenant settings, entitlements, catalog items,
 * activation, visibility, password vault) and the UI's OAuth2 code flow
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
 *   GET  /stub/images/{name}   (stand-in only, no auth: an image host for the default-branding URLs the operator
 *        sends to PATCH /services/config/branding/default) -> the bytes of the data file's "images"{name}
 *        {"contentType", "base64"}; 404 unknown name
 *   plus the profile, people search, terms, announcement, modules, OTA, branding and password routes of WsPeople.
 *   POST /SAAS/jersey/manager/api/catalogitems/search?startIndex=&pageSize=  Authorization: HZN <token>,
 *        body {"catalogItemIds":[..]} -> {"items":[the tenant's "catalogItems", those with a listed uuid when
 *        the list is not empty, from startIndex, at most pageSize]}; 401
 *   POST /SAAS/jersey/manager/api/entitlements/search?userId=&startIndex=&pageSize=   HZN token
 *        (here and in activate, userId is the user's "id" or "externalId")
 *        -> {"items":[the user's "entitlements" (catalogItemId -> activationState), each with the fields of its
 *           ws.catalogItems entry but uuid/labels/packageVersion/authInfo, and _links hw-icon, hw-launch],
 *           "_links":{"next":{"href"}} while more pages}; 404 unknown user; 401
 *   POST /SAAS/API/1.0/REST/user/resources/visibility/{catalogItemId}?visibility=   HZN token
 *        -> 204 for an item in ws.catalogItems; 404 otherwise; 401
 *   POST /SAAS/jersey/manager/api/entitlements/catalogitems/{catalogItemId}/users/{userId}/activate   HZN token
 *        -> {"activationState": "ACTIVATION_REQUESTED" when the item has approvalRequired, else "ACTIVATED",
 *           "_links":{"hw-launch"}}; 404 when the user is not entitled to it; 401
 * Password vault (a keeping replacement, not a plain stand-in: it keeps what is PUT, per token subject and item):
 *   GET  /pwvault/resources/api                           -> {"_links":{"hw-pwvault-website":{"href":"websites"}}}
 *   GET  /pwvault/resources/api/websites/{catalogItemId}   Authorization: <token>  -> {"credentials": what was
 *        last PUT (else {}), "actions": the catalog item's "pwvaultActions"}; 404 unknown item; 401
 *   PUT  /pwvault/resources/api/websites/{catalogItemId}   Authorization: <token>, JSON {name: value}  -> 204
 *   GET  /SAAS/jersey/manager/api/scim/Users/{id}   any valid token of the tenant
 *        -> {id, userName, externalId, name, emails, "urn:scim:schemas:extension:workspace:1.0":
 *           {internalUserType, directoryName}} of the user with that "id"; 404 unknown; 401;
 *           403 {"errors":[{"code":"tenant.terms.not.accepted"}]} when the tenant's "termsNotAccepted" is true
 *   GET  /SAAS/API/1.0/REST/user/devices[?catalog_item_type=ThinApp]  HZN user token -> {"devices":[the user's
 *        "devices" (ThinApp: those with "thinApp": true), status as left by an unlink]}; 401
 *   PUT  /SAAS/API/1.0/REST/user/devices/{userDeviceId}  HZN user token -> 204 (status PENDING_DELETE); 404; 401
 *   POST /SAAS/jersey/manager/api/app/launch {resourceUUID[,userPassword]}  -> {"accessURLs": "<the app's accessURLs as a JSON string>"}
 *   GET|POST /SAAS/jersey/manager/api/app/launch/resource/{uuid} [{userPassword}] -> {resourceUUID, accessURLs}
 *        both: 404 unknown app; 401 when the app has "passwordRequired" and no password came
 *   GET  /SAAS/jersey/manager/api/desktop/reset/{uuid}     -> 200 for an app with "desktop": true; 404
 *   PUT  /SAAS/jersey/manager/api/apppassword/{uuid} {password} -> 204 (kept per user and app); 404; 400
 *   GET  /SAAS/jersey/manager/api/viewpodsartifacts?clientipaddress= -> {"items":[each of "viewPods" + a new samlArtifact]}
 *   GET  /SAAS/jersey/manager/api/clientipresolutioninfo  -> {xffHeaderIpList (X-Forwarded-For sent), numberOfLoadBalancers,
 *        configuredIpToIgnoreList (from "clientIpResolution"), clientIpDetermined (last forwarded address, else the peer)}
 *   Storage API (cloudStorage tenants, WorkspaceStorageClient at euc.workspace.root.url), kept in memory:
 *   POST   /SAAS/jersey/manager/api/endusercatalog/storages/              {key,name,value,sensitive} -> 201; 409 exists
 *   GET    /SAAS/jersey/manager/api/endusercatalog/storages/{key}/{name}  -> 200 the entry; 404
 *   PUT    /SAAS/jersey/manager/api/endusercatalog/storages/{key}/{name}  {key,name,value,sensitive} -> 200
 *   DELETE /SAAS/jersey/manager/api/endusercatalog/storages/{key}/{name}  -> 204; 404
 *        all with Authorization: HZN <token> (any token issued here); 401 otherwise
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyPair;
import java.time.Instant;
import java.util.Base64;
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
    private final Map<String, JsonNode> vault = new ConcurrentHashMap<>(); // tenant/subject/item -> credentials
    private final Map<String, String> deviceStatus = new ConcurrentHashMap<>(); // userDeviceId -> status after unlink
    private final Map<String, String> appPasswords = new ConcurrentHashMap<>(); // user sub/app uuid -> password set

    WsServer(Data data) throws Exception {
        this.data = data;
        this.keys = Jwt.rsaKeyPair();
    }

    Router router() {
        return new WsPeople(data, this::validToken).addTo(storages(new Router("ws"))
                .add("POST", "/SAAS/API/1.0/oauth2/token", this::token)
                .add("POST", "/SAAS/auth/oauthtoken", this::token)
                .add("GET", "/SAAS/auth/oauth2/authorize", this::authorizeForm)
                .add("POST", "/SAAS/auth/oauth2/authorize", this::authorizeSubmit)
                .add("GET", "/SAAS/API/1.0/REST/auth/token", this::tokenAttribute)
                .add("DELETE", "/SAAS/API/1.0/REST/auth/logout", this::logout)
                .add("GET", "/SAAS/auth/logout", r -> Response.html(200,
                        "<!DOCTYPE html><html><head><title>Signed out</title></head><body><p>You are signed out.</p></body></html>"))
                .add("GET", "/SAAS/jersey/manager/api/tenants/settings", this::settings)
                .add("GET", "/stub/images/([^/]+)", this::image)
                .add("POST", "/SAAS/jersey/manager/api/entitlements/search", this::entitlementsSearch)
                .add("POST", "/SAAS/jersey/manager/api/catalogitems/search", this::catalogItemsSearch)
                .add("POST", "/SAAS/API/1.0/REST/user/resources/visibility/([^/]+)", this::visibility)
                .add("POST", "/SAAS/jersey/manager/api/entitlements/catalogitems/([^/]+)/users/([^/]+)/activate", this::activate)
                .add("GET", "/pwvault/resources/api", r -> Response.json(200, Router.JSON.readTree(
                        "{\"_links\":{\"hw-pwvault-website\":{\"href\":\"websites\"}}}")))
                .add("GET", "/pwvault/resources/api/websites/([^/]+)", this::vaultCredentials)
                .add("PUT", "/pwvault/resources/api/websites/([^/]+)", this::vaultCredentials)
                .add("GET", "/SAAS/jersey/manager/api/scim/Users/([^/]+)", this::scimUser)
                .add("GET", "/SAAS/API/1.0/REST/user/devices", this::userDevices)
                .add("PUT", "/SAAS/API/1.0/REST/user/devices/([^/]+)", this::unlinkDevice)
                .add("POST", "/SAAS/jersey/manager/api/app/launch", this::launchV1)
                .add("GET", "/SAAS/jersey/manager/api/app/launch/resource/([^/]+)", this::launchV2)
                .add("POST", "/SAAS/jersey/manager/api/app/launch/resource/([^/]+)", this::launchV2)
                .add("GET", "/SAAS/jersey/manager/api/desktop/reset/([^/]+)", this::resetDesktop)
                .add("PUT", "/SAAS/jersey/manager/api/apppassword/([^/]+)", this::appPassword)
                .add("GET", "/SAAS/jersey/manager/api/viewpodsartifacts", this::viewPodArtifacts)
                .add("GET", "/SAAS/jersey/manager/api/clientipresolutioninfo", this::clientIpInfo));
    }

    private Response image(Request r) {
        JsonNode image = data.root.path("images").path(r.match.group(1));
        if (image.isMissingNode()) {
            return Response.json(404, Router.error("unknown image"));
        }
        return new Response(200, image.path("contentType").asText(), Base64.getDecoder().decode(image.path("base64").asText()));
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

    // --- entitlements and catalog items (end-user catalog) ------------------------------------

    private Response entitlementsSearch(Request r) {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode user = userByIdOrExternalId(ws, r.param("userId"));
        if (user.isMissingNode()) {
            return Response.json(404, Router.error("unknown user " + r.param("userId")));
        }
        int start = Integer.parseInt(r.params.getOrDefault("startIndex", "0"));
        int size = Integer.parseInt(r.params.getOrDefault("pageSize", "5000"));
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode items = body.putArray("items");
        int index = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = user.path("entitlements").fields(); it.hasNext(); index++) {
            Map.Entry<String, JsonNode> entitlement = it.next();
            if (index < start || index >= start + size) {
                continue;
            }
            ObjectNode item = items.addObject().put("catalogItemId", entitlement.getKey());
            item.setAll((ObjectNode) Data.find(ws.path("catalogItems"), "uuid", entitlement.getKey()).deepCopy());
            item.remove(java.util.List.of("uuid", "labels", "packageVersion", "authInfo"));
            item.put("activationState", entitlement.getValue().asText());
            ObjectNode links = item.putObject("_links");
            links.putObject("hw-icon").put("href", "/SAAS/jersey/manager/api/catalogitems/" + entitlement.getKey() + "/icon");
            links.putObject("hw-launch").put("href", "/SAAS/API/1.0/GET/apps/launch/app/" + entitlement.getKey());
        }
        if (start + size < index) {
            body.putObject("_links").putObject("next").put("href", "/SAAS/jersey/manager/api/entitlements/search?userId="
                    + Router.enc(r.param("userId")) + "&startIndex=" + (start + size) + "&pageSize=" + size);
        }
        return Response.json(200, body);
    }

    /** The user whose "id" or, for a directory user, "externalId" is the API's authenticated user id. */
    private static JsonNode userByIdOrExternalId(JsonNode ws, String userId) {
        JsonNode user = Data.find(ws.path("users"), "id", userId);
        return user.isMissingNode() ? Data.find(ws.path("users"), "externalId", userId) : user;
    }

    // --- catalog -------------------------------------------------------------------------------

    private Response catalogItemsSearch(Request r) throws Exception {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode ids = r.body.isEmpty() ? Router.JSON.createArrayNode() : Router.JSON.readTree(r.body).path("catalogItemIds");
        ArrayNode found = Router.JSON.createArrayNode();
        for (JsonNode item : ws.path("catalogItems")) {
            if (ids.size() == 0 || containsText(ids, item.path("uuid").asText())) {
                found.add(item);
            }
        }
        int start = r.param("startIndex") == null ? 0 : Integer.parseInt(r.param("startIndex"));
        int size = r.param("pageSize") == null ? found.size() : Integer.parseInt(r.param("pageSize"));
        ArrayNode items = Router.JSON.createArrayNode();
        for (int i = start; i < Math.min(found.size(), start + size); i++) {
            items.add(found.get(i));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("items", items);
        return Response.json(200, body);
    }

    private static boolean containsText(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (item.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private Response visibility(Request r) {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        return Data.find(ws.path("catalogItems"), "uuid", r.match.group(1)).isMissingNode()
                ? Response.json(404, Router.error("unknown catalog item " + r.match.group(1))) : Response.empty(204);
    }

    private Response activate(Request r) {
        JsonNode claims = validToken(r);
        JsonNode ws = claims == null ? null : data.tenant(claims.path("tid").asText(), "ws");
        if (ws == null || ws.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String itemId = r.match.group(1);
        if (!userByIdOrExternalId(ws, r.match.group(2)).path("entitlements").has(itemId)) {
            return Response.json(404, Router.error("user " + r.match.group(2) + " is not entitled to " + itemId));
        }
        boolean approval = Data.find(ws.path("catalogItems"), "uuid", itemId).path("approvalRequired").asBoolean(false);
        ObjectNode body = Router.JSON.createObjectNode().put("activationState", approval ? "ACTIVATION_REQUESTED" : "ACTIVATED");
        body.putObject("_links").putObject("hw-launch").put("href", "/SAAS/API/1.0/GET/apps/launch/app/" + itemId);
        return Response.json(200, body);
    }

    private Response vaultCredentials(Request r) throws Exception {
        String token = r.header("Authorization"); // the vault takes the bare token, without a scheme
        JsonNode claims = token == null ? null : Jwt.verify(token, keys.getPublic());
        if (claims == null || claims.path("exp").asLong() <= Instant.now().getEpochSecond() || revoked.contains(claims.path("jti").asText())) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode item = Data.find(data.tenant(claims.path("tid").asText(), "ws").path("catalogItems"), "uuid", r.match.group(1));
        if (!item.has("pwvaultActions")) {
            return Response.json(404, Router.error("no password vault website " + r.match.group(1)));
        }
        String key = claims.path("tid").asText() + "/" + claims.path("sub").asText() + "/" + r.match.group(1);
        if (r.method.equals("PUT")) {
            vault.put(key, Router.JSON.readTree(r.body));
            return Response.empty(204);
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("credentials", vault.getOrDefault(key, Router.JSON.createObjectNode()));
        body.set("actions", item.get("pwvaultActions"));
        return Response.json(200, body);
    }

    // --- users ---------------------------------------------------------------------------------

    /** The data file's user with this id, for any valid token of the tenant. */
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

    // --- the signed-in user's devices -----------------------------------------------------------

    /** The data file's user named by the HZN token's tid and user_name, or a missing node. */
    private JsonNode tokenUser(Request r) {
        JsonNode claims = validToken(r);
        return claims == null ? MissingNode.getInstance()
                : Data.find(data.tenant(claims.path("tid").asText(), "ws").path("users"), "userName", claims.path("user_name").asText());
    }

    /** The user's "devices" (only those with "thinApp": true for catalog_item_type=ThinApp), with the status they were left in. */
    private Response userDevices(Request r) {
        JsonNode user = tokenUser(r);
        if (user.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        boolean thinApp = "ThinApp".equals(r.param("catalog_item_type"));
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode devices = body.putArray("devices");
        for (JsonNode device : user.path("devices")) {
            if (!thinApp || device.path("thinApp").asBoolean(false)) {
                ObjectNode copy = devices.addObject();
                copy.setAll((ObjectNode) device);
                copy.remove("thinApp");
                copy.put("status", deviceStatus.getOrDefault(device.path("userDeviceId").asText(), device.path("status").asText()));
            }
        }
        return Response.json(200, body);
    }

    /** Unlinking marks the user's device PENDING_DELETE; 404 for a device the user does not have. */
    private Response unlinkDevice(Request r) {
        JsonNode user = tokenUser(r);
        if (user.isMissingNode()) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String userDeviceId = r.match.group(1);
        if (Data.find(user.path("devices"), "userDeviceId", userDeviceId).isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + userDeviceId));
        }
        deviceStatus.put(userDeviceId, "PENDING_DELETE");
        return Response.empty(204);
    }

    // --- virtual apps and desktops ("apps", "viewPods", "clientIpResolution" of the tenant's ws) ----

    /** The tenant's app with this uuid for a valid user token, else null. */
    private JsonNode virtualApp(Request r, String uuid) {
        JsonNode claims = validToken(r);
        JsonNode app = claims == null ? MissingNode.getInstance()
                : Data.find(data.tenant(claims.path("tid").asText(), "ws").path("apps"), "uuid", uuid);
        return app.isMissingNode() ? null : app;
    }

    /** 404 unknown app; 401 when the app needs the user's password ("passwordRequired") and none was sent. */
    private Response launchCheck(JsonNode app, String password) {
        if (app == null) {
            return Response.json(404, Router.error("unknown app"));
        }
        if (app.path("passwordRequired").asBoolean(false) && (password == null || password.isEmpty())) {
            return Response.json(401, Router.error("password.required"));
        }
        return null;
    }

    private Response launchV1(Request r) throws Exception {
        JsonNode sent = Router.JSON.readTree(r.body);
        JsonNode app = virtualApp(r, sent.path("resourceUUID").asText());
        Response bad = launchCheck(app, sent.path("userPassword").asText(null));
        return bad != null ? bad : Response.json(200, Router.JSON.createObjectNode()
                .put("accessURLs", Router.JSON.writeValueAsString(app.path("accessURLs"))));
    }

    private Response launchV2(Request r) throws Exception {
        JsonNode app = virtualApp(r, r.match.group(1));
        String password = r.body == null || r.body.isEmpty() ? null : Router.JSON.readTree(r.body).path("userPassword").asText(null);
        Response bad = launchCheck(app, password);
        if (bad != null) {
            return bad;
        }
        ObjectNode body = Router.JSON.createObjectNode().put("resourceUUID", app.path("uuid").asText());
        body.set("accessURLs", app.path("accessURLs"));
        return Response.json(200, body);
    }

    /** Only apps marked "desktop" can be reset. */
    private Response resetDesktop(Request r) {
        JsonNode app = virtualApp(r, r.match.group(1));
        if (app == null || !app.path("desktop").asBoolean(false)) {
            return Response.json(404, Router.error("unknown desktop"));
        }
        return Response.json(200, Router.JSON.createObjectNode().put("resourceUUID", app.path("uuid").asText()).put("reset", true));
    }

    /** Keeps the password sent for the user and app. */
    private Response appPassword(Request r) throws Exception {
        JsonNode claims = validToken(r);
        JsonNode app = virtualApp(r, r.match.group(1));
        String password = Router.JSON.readTree(r.body).path("password").asText("");
        if (app == null || password.isEmpty()) {
            return Response.json(app == null ? 404 : 400, Router.error(app == null ? "unknown app" : "password required"));
        }
        appPasswords.put(claims.path("sub").asText() + "/" + r.match.group(1), password);
        return Response.empty(204);
    }

    /** One fresh SAML artifact per View pod of the tenant, for the client address sent. */
    private Response viewPodArtifacts(Request r) {
        JsonNode claims = validToken(r);
        if (claims == null || r.param("clientipaddress") == null) {
            return Response.json(claims == null ? 401 : 400, Router.error(claims == null ? "invalid_token" : "clientipaddress required"));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode items = body.putArray("items");
        for (JsonNode pod : data.tenant(claims.path("tid").asText(), "ws").path("viewPods")) {
            ObjectNode item = items.addObject();
            item.setAll((ObjectNode) pod);
            item.put("samlArtifact", UUID.randomUUID().toString());
        }
        return Response.json(200, body);
    }

    /** The tenant's "clientIpResolution" settings and the X-Forwarded-For addresses sent. */
    private Response clientIpInfo(Request r) {
        JsonNode claims = validToken(r);
        if (claims == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode settings = data.tenant(claims.path("tid").asText(), "ws").path("clientIpResolution");
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode xff = body.putArray("xffHeaderIpList");
        String forwarded = r.header("X-Forwarded-For");
        String client = r.exchange.getRemoteAddress().getAddress().getHostAddress();
        if (forwarded != null) {
            for (String ip : forwarded.split(",")) {
                xff.add(ip.trim());
                client = ip.trim();
            }
        }
        return Response.json(200, body.put("numberOfLoadBalancers", settings.path("numberOfLoadBalancers").asInt(0))
                .put("configuredIpToIgnoreList", settings.path("configuredIpToIgnoreList").asText(""))
                .put("clientIpDetermined", client));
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

    // --- storage API (cloudStorage tenants): entries kept as sent, by "key/name" ---------------

    private static final String STORAGES = "/SAAS/jersey/manager/api/endusercatalog/storages/";
    private final Map<String, JsonNode> storages = new ConcurrentHashMap<>();

    private Router storages(Router router) {
        return router
                .add("POST", STORAGES, r -> storageWrite(r, true))
                .add("GET", STORAGES + "([^/]+)/([^/]+)", r -> storageAccess(r, false))
                .add("PUT", STORAGES + "([^/]+)/([^/]+)", r -> storageWrite(r, false))
                .add("DELETE", STORAGES + "([^/]+)/([^/]+)", r -> storageAccess(r, true));
    }

    private Response storageWrite(Request r, boolean create) throws Exception {
        if (validToken(r) == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        JsonNode entry = Router.JSON.readTree(r.body);
        String id = create ? entry.path("key").asText() + "/" + entry.path("name").asText()
                : r.match.group(1) + "/" + r.match.group(2);
        if (create && storages.putIfAbsent(id, entry) != null) {
            return Response.json(409, Router.error("exists"));
        }
        storages.put(id, entry);
        return Response.json(create ? 201 : 200, entry);
    }

    private Response storageAccess(Request r, boolean delete) {
        if (validToken(r) == null) {
            return Response.json(401, Router.error("invalid_token"));
        }
        String id = r.match.group(1) + "/" + r.match.group(2);
        JsonNode entry = delete ? storages.remove(id) : storages.get(id);
        if (entry == null) {
            return Response.json(404, Router.error("no storage " + id));
        }
        return delete ? Response.empty(204) : Response.json(200, entry);
    }
}
