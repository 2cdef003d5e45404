/*
 * Stand-in for the MDM server's REST API (role "mdm") that the project's MdmAdapter and
 * MdmAuthenticationService call, plus one route of its own that issues MDM admin JWTs such as
 * the MDM console hands to the admin console (checked by AirWatchSigningKeyResolver and
 * MdmAuthenticationService.isValidAdminToken). Written only from those callers; every answer
 * comes from the data file (section "mdm" of each tenant) or from what was sent before (device
 * registration and unenrollment).
 *
 * Tenant: by the "aw-tenant-code" header (= "apiKey"); the request must also carry
 * "Authorization: Basic base64(accessId:secret)" of that tenant, or "CMSURL`1 base64(CMS signature
 * of the request path, detached)" signed with the key of the tenant's "certificate", else 401. Paths are matched
 * ignoring case (the callers use both /API and /api).
 *
 * Routes:
 *   GET /api/system/info                          -> the tenant's "systemInfo" {ProductName, ProductVersion, Version}
 *   GET /api/system/groups/search?groupId=<code>  -> {"OrganizationGroups":[groups whose GroupId = code]}
 *   GET /api/system/systemcode/siteurls[?organizationgroupUuid=<uuid>] -> the tenant's "siteUrls"
 *                                                    {deviceserviceUrl, consoleUrl}; 404 for an unknown uuid
 *   GET /api/mdm/devices/user?searchby=udid&id={udid} and GET /api/mdm/devices/udid/{udid}/user
 *                                                 -> {"DeviceUser": the device's "DeviceUser"}; 404 unknown udid
 *   GET /api/mam/apps/search?locationgroupid=<Id>&productComponentAppsOnly=<bool>&pagesize=<n>
 *        -> {"Application":[apps of "apps" whose LocationGroupId = Id and whose "productComponent" (default
 *           false) equals productComponentAppsOnly], "Total"}; at most pagesize of them
 *   GET /api/mam/apps/purchased/search?locationgroupid=<Id>&pagesize=<n>  -> the same over "purchasedApps"
 *   GET /api/mdm/profiles/search?organizationgroupid=<Id>&pagesize=<n>
 *        -> {"ProfileList":[profiles of "profiles" whose LocationGroupId = Id, without their "details"], "Total"}
 *   GET /api/mdm/profiles/<ProfileId>      -> that profile's "details" (e.g. {"WebClips":[..]}); 404 if unknown
 *   GET /API/mdm/devices/udid/{udid}/deviceenrollmentstatus -> {DeviceManagedBy, EnrollmentStatus, Username, Domain}
 *        of the device in "devices" (with what registration and unenrollment changed); 404 unknown device
 *   GET /API/mam/apps/udid/{udid}/{deviceType}     -> {"awCatalogItems": the device's "apps"}; 404 unknown
 *        device or another "deviceType"
 *   GET /API/mam/apps/{udid}/{appId}/{appType}/{deviceType}[/appDetails] -> {"appDetails": {Name, Type, Description,
 *        InstallState, Screenshots, Size, Version} from that device app's name, type, description, installState,
 *        screenshots, size, version}; 404 unknown device, app, or another type
 *   GET /api/mdm/profiles/{id}  (no such ProfileId) -> {"General": {Name, Description}} of a device app of type "Web"
 *        with that appId; 404 otherwise
 *   POST /API/mam/apps/{udid}/{appId}/{appType}/{deviceType}/install   header userName
 *        -> {"installSuccessful": true} for an app of the device whose Username is userName; 404 unknown device or app;
 *           403 another user
 *   PATCH /API/mam/apps/udid/{udid}/{platform}  {"appModelList":[{id, appType, status}]}
 *        -> 204 when every id is an app of the device; 404 unknown device; 400 unknown app id
 *   POST /API/mam/apps/udid/{udid}/deviceType/{deviceType}/eulaContentId/{id}/acceptEula
 *        -> 204 when an app of the device has that "eulaContentId"; 404 otherwise
 *   GET /api/mdm/catalog/settings?deviceType=&userName=&groupId=<GroupId>
 *        -> {"enrollmentSettings": {"groupId", and the group's "catalogSettings" (enrollmentMode, isDirectEnrollment,
 *           mdmEnrollUrl)}}; 404 for a group without them or a userName no device of the tenant has
 *   GET /api/mdm/devices/{udid}/{type}/profileTypes/{payloadType} -> {"deviceProfilePayloadTypeResults":
 *                                                    [the device's "profiles" of that payloadType]}
 *   GET /api/mdm/directenrollment/devices/{udid}/platform/{platformId} -> the device's "registration"; 404 without one
 *   GET /api/mdm/devices/users/organizationgrouphierarchy/username/{user}/[?groupId=] -> {"locationGroups":
 *        [{locationGroupId, locationGroupName} of the groups whose "ParentGroupId" is groupId, else the user's group]}
 *   POST /api/mdm/devices/udid/unenroll {"BulkValues":{"Value":[udid]}} -> {TotalItems, AcceptedItems, FailedItems};
 *        the devices' EnrollmentStatus becomes 8 (unenrolled) from then on; 404 when none is known
 *   POST /api/system/users/registerContainerDevice {udid, userId, groupId | domainGroupId, ..} -> {deviceHmac, groupId,
 *        authenticationGroup, deviceServicesUrl}; the device is container managed (2) and registered (2) from then on
 *   PATCH /api/mdm/groups/directenrollment/devices/settings [{op, path: ../groupCode, value}, ..] -> the group's
 *        "directEnrollment" {isEnabled, androidEnrollmentTargetMode, enrollmentOrganizationGroupCode}; {"isEnabled": false}
 *   POST /api/mdm/directenrollment/devices/{udid}/token {devicePlatform, groupCode, userId} -> {"mdmEnrollmentUrl":
 *        "<siteUrls.deviceserviceUrl>/enroll?token=<new token>"}; the token is kept with the device
 *   GET /api/system/groups/{Id}                   -> the group with that "Id"; 404
 *   GET /API/mdm/devices?searchby=udid&id={udid}  -> {"Id": {"Value": the device's "Id"}, "LocationGroupId": {"Id": {"Value":
 *        its group's "Id"}, "Name": its group's "Name"}}; 404 unknown device
 *   GET /api/system/users/search?username=<name>  -> {"Users": [the tenant's "users" {Id: {Value}, UserName, Group} of that UserName]}
 *   PATCH /api/mdm/devices/{Id}/enrollmentuser/{user Id} -> 204; from then on the device's DeviceUser has that user's UserName
 *        and ExternalId and staging off, and its Username is that user's; 404 unknown device or user
 *   POST /api/system/authorizationtokens/action/verify?tokenType=DeviceOta  {udid, token}
 *        -> {"status":"Authorized"} once per token in the device's "otaTokens", else {"status":"NotAuthorized"}
 *   GET /stub/adminToken?tenant=<id>&user=<admin userName>[&permission=<one>]   (stand-in only, no auth)
 *        -> text/plain JWT, RS256, header x5c = [signing cert, intermediate cert]; claims: iss, sub,
 *           aud (the tenant's "audience"), permission (the admin's "permissions" as an array, or the
 *           one asked for as a string), og_id (admin's "groupId"), og_uuid (that group's "Uuid"),
 *           origination_url (siteUrls.consoleUrl), iat, exp.
 *
 * Trust: at start a root CA, an intermediate CA signed by it and a signing certificate signed by
 * the intermediate are made. The trust file (second command-line argument) gets the intermediate
 * then the root as PEM, the order AirWatchSigningKeyResolver reads (mdm.jwt.truststore.path).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class MdmServer {

    private final Data data;
    private final KeyPair signingKeys;
    private final X509Certificate signingCert;
    private final X509Certificate intermediate;
    private final Map<String, ObjectNode> deviceState = new ConcurrentHashMap<>(); // udid -> fields changed by what was sent
    private final Set<String> usedOtaTokens = ConcurrentHashMap.newKeySet();

    MdmServer(Data data, Path trustPemOut) throws Exception {
        this.data = data;
        KeyPair rootKeys = Jwt.rsaKeyPair();
        KeyPair intermediateKeys = Jwt.rsaKeyPair();
        signingKeys = Jwt.rsaKeyPair();
        X509Certificate root = cert("Stand-in MDM root CA", "Stand-in MDM root CA", rootKeys.getPublic(), rootKeys.getPrivate(), true);
        intermediate = cert("Stand-in MDM intermediate CA", "Stand-in MDM root CA", intermediateKeys.getPublic(), rootKeys.getPrivate(), true);
        signingCert = cert("Stand-in MDM token signer", "Stand-in MDM intermediate CA", signingKeys.getPublic(), intermediateKeys.getPrivate(), false);
        if (trustPemOut != null) {
            Files.write(trustPemOut, (Jwt.pem("CERTIFICATE", intermediate.getEncoded()) + Jwt.pem("CERTIFICATE", root.getEncoded()))
                    .getBytes(StandardCharsets.US_ASCII));
            System.out.println("mdm trust PEM (intermediate, root) written to " + trustPemOut.toAbsolutePath());
        }
    }

    Router router() {
        return new Router("mdm")
                .add("GET", "(?i)/api/system/info", r -> withTenant(r, mdm -> Response.json(200, mdm.path("systemInfo"))))
                .add("GET", "(?i)/api/system/groups/search", r -> withTenant(r, mdm -> groupSearch(r, mdm)))
                .add("GET", "(?i)/api/system/systemcode/siteurls", r -> withTenant(r, mdm -> siteUrls(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices/user", r -> withTenant(r, mdm -> deviceUser(mdm, r.param("id"))))
                .add("GET", "(?i)/api/mdm/devices/udid/([^/]+)/user", r -> withTenant(r, mdm -> deviceUser(mdm, r.match.group(1))))
                .add("GET", "(?i)/api/mam/apps/search", r -> withTenant(r, mdm -> appSearch(r, mdm.path("apps"), true)))
                .add("GET", "(?i)/api/mam/apps/purchased/search", r -> withTenant(r, mdm -> appSearch(r, mdm.path("purchasedApps"), false)))
                .add("GET", "(?i)/api/mdm/profiles/search", r -> withTenant(r, mdm -> profileSearch(r, mdm)))
                .add("GET", "(?i)/api/mdm/profiles/([^/]+)", r -> withTenant(r, mdm -> profile(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices/udid/([^/]+)/deviceenrollmentstatus", r -> withTenant(r, mdm -> enrollmentStatus(r, mdm)))
                .add("GET", "(?i)/api/mam/apps/([^/]+)/([^/]+)/([^/]+)/([^/]+)(?:/appDetails)?", r -> withTenant(r, mdm -> appDetails(r, mdm)))
                .add("POST", "(?i)/api/mam/apps/([^/]+)/([^/]+)/([^/]+)/([^/]+)/install", r -> withTenant(r, mdm -> install(r, mdm)))
                .add("PATCH", "(?i)/api/mam/apps/udid/([^/]+)/([^/]+)", r -> withTenant(r, mdm -> rejectApps(r, mdm)))
                .add("GET", "(?i)/api/mam/apps/udid/([^/]+)/([^/]+)", r -> withTenant(r, mdm -> deviceApps(r, mdm)))
                .add("POST", "(?i)/api/mam/apps/udid/([^/]+)/deviceType/([^/]+)/eulaContentId/([^/]+)/acceptEula",
                        r -> withTenant(r, mdm -> acceptEula(r, mdm)))
                .add("GET", "(?i)/api/mdm/catalog/settings", r -> withTenant(r, mdm -> catalogSettings(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices/([^/]+)/([^/]+)/profileTypes/([^/]+)", r -> withTenant(r, mdm -> profiles(r, mdm)))
                .add("GET", "(?i)/api/mdm/directenrollment/devices/([^/]+)/platform/([^/]+)", r -> withTenant(r, mdm -> directEnrollmentDevice(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices/users/organizationgrouphierarchy/username/([^/]+)/?", r -> withTenant(r, mdm -> childGroups(r, mdm)))
                .add("POST", "(?i)/api/mdm/devices/udid/unenroll", r -> withTenant(r, mdm -> unenroll(r, mdm)))
                .add("POST", "(?i)/api/system/users/registerContainerDevice", r -> withTenant(r, mdm -> registerContainerDevice(r, mdm)))
                .add("PATCH", "(?i)/api/mdm/groups/directenrollment/devices/settings", r -> withTenant(r, mdm -> directEnrollmentSettings(r, mdm)))
                .add("POST", "(?i)/api/mdm/directenrollment/devices/([^/]+)/token", r -> withTenant(r, mdm -> directEnrollmentToken(r, mdm)))
                .add("GET", "(?i)/api/system/groups/(\\d+)", r -> withTenant(r, mdm -> group(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices", r -> withTenant(r, mdm -> deviceInfo(r, mdm)))
                .add("GET", "(?i)/api/system/users/search", r -> withTenant(r, mdm -> userSearch(r, mdm)))
                .add("PATCH", "(?i)/api/mdm/devices/(\\d+)/enrollmentuser/(\\d+)", r -> withTenant(r, mdm -> switchEnrollmentUser(r, mdm)))
                .add("POST", "(?i)/api/system/authorizationtokens/action/verify", r -> withTenant(r, mdm -> verifyOta(r, mdm)))
                .add("GET", "/stub/adminToken", this::adminToken);
    }

    private interface TenantHandler {
        Response handle(JsonNode mdm) throws Exception;
    }

    /** Runs the handler with the "mdm" section of the tenant named by aw-tenant-code and Basic credentials; 401 otherwise. */
    private Response withTenant(Request r, TenantHandler handler) throws Exception {
        String apiKey = r.header("aw-tenant-code");
        String[] basic = r.basic();
        for (JsonNode tenant : data.tenants("mdm")) {
            JsonNode mdm = tenant.get("mdm");
            if (apiKey != null && apiKey.equals(mdm.path("apiKey").asText())) {
                if (basic != null && basic[0].equals(mdm.path("accessId").asText()) && basic[1].equals(mdm.path("secret").asText())
                        || cmsSigned(r, mdm)) {
                    return handler.handle(mdm);
                }
                break;
            }
        }
        return Response.json(401, Router.error("unauthorized"));
    }

    /** True when Authorization is "CMSURL`1 <CMS>" signing the request path with the tenant's "certificate". */
    private static boolean cmsSigned(Request r, JsonNode mdm) {
        String value = r.header("Authorization");
        if (value == null || !value.startsWith("CMSURL`1 ") || !mdm.path("certificate").isTextual()) {
            return false;
        }
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(r.path.getBytes(StandardCharsets.UTF_8)),
                    Base64.getDecoder().decode(value.substring(9).trim()));
            byte[] expected = Base64.getMimeDecoder().decode(mdm.path("certificate").asText());
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                for (Object holder : signed.getCertificates().getMatches(signer.getSID())) {
                    X509CertificateHolder cert = (X509CertificateHolder) holder;
                    if (Arrays.equals(cert.getEncoded(), expected)
                            && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private Response group(Request r, JsonNode mdm) {
        JsonNode group = Data.find(mdm.path("groups"), "Id", r.match.group(1));
        return group.isMissingNode() ? Response.json(404, Router.error("unknown group " + r.match.group(1))) : Response.json(200, group);
    }

    /** The device searched by udid: its "Id" and its group's "Id" and "Name". */
    private Response deviceInfo(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, String.valueOf(r.param("id")));
        if (!"udid".equalsIgnoreCase(r.param("searchby")) || device.isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + r.param("id")));
        }
        JsonNode group = Data.find(mdm.path("groups"), "GroupId", device.path("GroupId").asText());
        ObjectNode body = Router.JSON.createObjectNode();
        body.putObject("Id").set("Value", device.path("Id"));
        ObjectNode locationGroup = body.putObject("LocationGroupId");
        locationGroup.putObject("Id").set("Value", group.path("Id"));
        locationGroup.set("Name", group.path("Name"));
        return Response.json(200, body);
    }

    private Response userSearch(Request r, JsonNode mdm) {
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode users = body.putArray("Users");
        for (JsonNode user : mdm.path("users")) {
            if (user.path("UserName").asText().equalsIgnoreCase(r.param("username"))) {
                users.add(user);
            }
        }
        return Response.json(200, body);
    }

    /** Makes the user with that Id the enrollment user of the device with that Id. */
    private Response switchEnrollmentUser(Request r, JsonNode mdm) {
        JsonNode listed = Data.find(mdm.path("devices"), "Id", r.match.group(1));
        JsonNode user = MissingNode.getInstance();
        for (JsonNode candidate : mdm.path("users")) {
            user = candidate.path("Id").path("Value").asText().equals(r.match.group(2)) ? candidate : user;
        }
        if (listed.isMissingNode() || user.isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + r.match.group(1) + " or user " + r.match.group(2)));
        }
        String udid = listed.path("Udid").asText();
        ObjectNode deviceUser = device(mdm, udid).path("DeviceUser").isObject()
                ? ((ObjectNode) device(mdm, udid).get("DeviceUser")).deepCopy() : Router.JSON.createObjectNode();
        deviceUser.put("UserName", user.path("UserName").asText()).put("ExternalId", user.path("ExternalId").asText())
                .put("DeviceStagingEnabled", false);
        ObjectNode change = Router.JSON.createObjectNode().put("Username", user.path("UserName").asText());
        changeDevice(mdm, udid, (ObjectNode) change.set("DeviceUser", deviceUser));
        return Response.empty(204);
    }

    private Response verifyOta(Request r, JsonNode mdm) throws Exception {
        JsonNode sent = Router.JSON.readTree(r.body);
        String token = sent.path("token").asText();
        boolean known = false;
        for (JsonNode ota : device(mdm, sent.path("udid").asText()).path("otaTokens")) {
            known |= ota.asText().equals(token);
        }
        boolean authorized = "DeviceOta".equals(r.param("tokenType")) && known && usedOtaTokens.add(token);
        return Response.json(200, Router.JSON.createObjectNode().put("status", authorized ? "Authorized" : "NotAuthorized"));
    }

    private Response groupSearch(Request r, JsonNode mdm) {
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode groups = body.putArray("OrganizationGroups");
        for (JsonNode group : mdm.path("groups")) {
            if (group.path("GroupId").asText().equals(r.param("groupId"))) {
                groups.add(group);
            }
        }
        return Response.json(200, body);
    }

    private Response siteUrls(Request r, JsonNode mdm) {
        String uuid = r.param("organizationgroupUuid");
        if (uuid != null && Data.find(mdm.path("groups"), "Uuid", uuid).isMissingNode()) {
            return Response.json(404, Router.error("unknown organization group " + uuid));
        }
        return Response.json(200, mdm.path("siteUrls"));
    }

    /** Apps of the group named by locationgroupid, as "Application"; product-component apps only when asked for. */
    private Response appSearch(Request r, JsonNode apps, boolean byProductComponent) {
        ArrayNode found = Router.JSON.createArrayNode();
        boolean productOnly = Boolean.parseBoolean(r.param("productComponentAppsOnly"));
        for (JsonNode app : apps) {
            if (app.path("LocationGroupId").asText().equals(r.param("locationgroupid"))
                    && (!byProductComponent || app.path("productComponent").asBoolean(false) == productOnly)) {
                found.add(app);
            }
        }
        return Response.json(200, page(r, "Application", found));
    }

    private Response profileSearch(Request r, JsonNode mdm) {
        ArrayNode found = Router.JSON.createArrayNode();
        for (JsonNode profile : mdm.path("profiles")) {
            if (profile.path("LocationGroupId").asText().equals(r.param("organizationgroupid"))) {
                found.add(((ObjectNode) profile.deepCopy()).without("details"));
            }
        }
        return Response.json(200, page(r, "ProfileList", found));
    }

    /** A profile of "profiles", else the web-clip profile of a device app of type "Web". */
    private Response profile(Request r, JsonNode mdm) {
        JsonNode profile = Data.find(mdm.path("profiles"), "ProfileId", r.match.group(1));
        return profile.isMissingNode() ? webProfile(r, mdm) : Response.json(200, profile.path("details"));
    }

    /** The first "pagesize" items (all when absent) under the name, with "Total" = all found. */
    private static ObjectNode page(Request r, String name, ArrayNode found) {
        int size = r.param("pagesize") == null ? found.size() : Integer.parseInt(r.param("pagesize"));
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode items = body.putArray(name);
        for (int i = 0; i < Math.min(size, found.size()); i++) {
            items.add(found.get(i));
        }
        return body.put("Total", found.size());
    }

    // --- devices (data file "devices": [{Udid, DeviceManagedBy, EnrollmentStatus, Username, Domain, profiles}]) --

    /** The device as the data file has it, with what was sent since (registration, unenrollment); missing if neither. */
    private JsonNode device(JsonNode mdm, String udid) {
        JsonNode listed = Data.find(mdm.path("devices"), "Udid", udid);
        listed = listed.isMissingNode() ? Data.find(mdm.path("devices"), "udid", udid) : listed;
        ObjectNode changed = deviceState.get(mdm.path("apiKey").asText() + "/" + udid.toLowerCase());
        if (changed == null) {
            return listed;
        }
        ObjectNode device = listed.isObject() ? ((ObjectNode) listed).deepCopy() : Router.JSON.createObjectNode().put("Udid", udid);
        device.setAll(changed);
        return device;
    }

    private void changeDevice(JsonNode mdm, String udid, ObjectNode fields) {
        deviceState.merge(mdm.path("apiKey").asText() + "/" + udid.toLowerCase(), fields, (old, add) -> (ObjectNode) old.setAll(add));
    }

    private Response enrollmentStatus(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, r.match.group(1));
        if (device.isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + r.match.group(1)));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        for (String field : new String[] { "DeviceManagedBy", "EnrollmentStatus", "Username", "Domain" }) {
            if (device.has(field)) {
                body.set(field, device.get(field));
            }
        }
        return Response.json(200, body);
    }

    private Response deviceApps(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, r.match.group(1));
        if (device.isMissingNode() || !device.path("deviceType").asText().equalsIgnoreCase(r.match.group(2))) {
            return Response.json(404, Router.error("unknown device " + r.match.group(1) + " of type " + r.match.group(2)));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("awCatalogItems", device.path("apps"));
        return Response.json(200, body);
    }

    private Response appDetails(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, r.match.group(1));
        JsonNode app = appOf(device, r.match.group(2));
        if (app.isMissingNode() || !app.path("type").asText().equalsIgnoreCase(r.match.group(3))
                || !device.path("deviceType").asText().equalsIgnoreCase(r.match.group(4))) {
            return Response.json(404, Router.error("no app " + r.match.group(2) + " on device " + r.match.group(1)));
        }
        ObjectNode details = Router.JSON.createObjectNode();
        details.putObject("appDetails").put("Name", app.path("name").asText()).put("Type", app.path("type").asText()).put("Description", app.path("description").asText())
                .put("InstallState", app.path("installState").asText()).put("Size", app.path("size").asLong())
                .set("Screenshots", app.path("screenshots").isArray() ? app.get("screenshots") : Router.JSON.createArrayNode());
        if (app.has("version")) {
            ((ObjectNode) details.get("appDetails")).set("Version", app.get("version"));
        }
        return Response.json(200, details);
    }

    private Response webProfile(Request r, JsonNode mdm) {
        for (JsonNode device : mdm.path("devices")) {
            for (JsonNode app : device.path("apps")) {
                if (app.path("appId").path("Value").asText().equals(r.match.group(1)) && app.path("type").asText().equals("Web")) {
                    ObjectNode body = Router.JSON.createObjectNode();
                    body.putObject("General").put("Name", app.path("name").asText()).put("Description", app.path("description").asText());
                    return Response.json(200, body);
                }
            }
        }
        return Response.json(404, Router.error("no profile " + r.match.group(1)));
    }

    private Response install(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, r.match.group(1));
        if (appOf(device, r.match.group(2)).isMissingNode() || !device.path("deviceType").asText().equalsIgnoreCase(r.match.group(4))) {
            return Response.json(404, Router.error("no app " + r.match.group(2) + " on device " + r.match.group(1)));
        }
        if (!device.path("Username").asText().equalsIgnoreCase(String.valueOf(r.header("userName")))) {
            return Response.json(403, Router.error("device " + r.match.group(1) + " is not " + r.header("userName") + "'s"));
        }
        return Response.json(200, Router.JSON.createObjectNode().put("installSuccessful", true));
    }

    private Response rejectApps(Request r, JsonNode mdm) throws Exception {
        JsonNode device = device(mdm, r.match.group(1));
        if (device.isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + r.match.group(1)));
        }
        for (JsonNode app : Router.JSON.readTree(r.body).path("appModelList")) {
            if (appOf(device, app.path("id").asText()).isMissingNode()) {
                return Response.json(400, Router.error("no app " + app.path("id").asText() + " on device " + r.match.group(1)));
            }
        }
        return Response.empty(204);
    }

    private Response acceptEula(Request r, JsonNode mdm) {
        JsonNode device = device(mdm, r.match.group(1));
        if (device.path("deviceType").asText().equalsIgnoreCase(r.match.group(2))
                && !Data.find(device.path("apps"), "eulaContentId", r.match.group(3)).isMissingNode()) {
            return Response.empty(204);
        }
        return Response.json(404, Router.error("no EULA " + r.match.group(3) + " on device " + r.match.group(1)));
    }

    private Response catalogSettings(Request r, JsonNode mdm) {
        JsonNode group = Data.find(mdm.path("groups"), "GroupId", r.param("groupId"));
        if (!group.path("catalogSettings").isObject() || Data.find(mdm.path("devices"), "Username", r.param("userName")).isMissingNode()) {
            return Response.json(404, Router.error("no catalog settings for " + r.param("userName") + " in group " + r.param("groupId")));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.putObject("enrollmentSettings").put("groupId", group.path("GroupId").asText()).setAll((ObjectNode) group.get("catalogSettings"));
        return Response.json(200, body);
    }

    private static JsonNode appOf(JsonNode device, String appId) {
        for (JsonNode app : device.path("apps")) {
            if (app.path("appId").path("Value").asText().equals(appId)) {
                return app;
            }
        }
        return MissingNode.getInstance();
    }

    /** The device's "profiles" whose payloadType is the one asked for. */
    private Response profiles(Request r, JsonNode mdm) {
        JsonNode device = Data.find(mdm.path("devices"), "Udid", r.match.group(1));
        if (device.isMissingNode()) {
            return Response.json(404, Router.error("unknown device " + r.match.group(1)));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode results = body.putArray("deviceProfilePayloadTypeResults");
        for (JsonNode profile : device.path("profiles")) {
            if (profile.path("payloadType").asText().equals(r.match.group(3))) {
                results.add(profile);
            }
        }
        return Response.json(200, body);
    }

    /** The device's "registration" {hmacToken, mdmUdid, mdmGroupId, mdmAuthenticationGroup, mdmDeviceServicesUrl}; 404 without one. */
    private Response directEnrollmentDevice(Request r, JsonNode mdm) {
        JsonNode device = Data.find(mdm.path("devices"), "Udid", r.match.group(1));
        if (!device.path("registration").isObject()) {
            return Response.json(404, Router.error("no registration for device " + r.match.group(1)));
        }
        return Response.json(200, device.path("registration"));
    }

    /**
     * {"locationGroups": [{locationGroupId, locationGroupName}]} of the groups whose "ParentGroupId" is the groupId
     * asked for, else the group of the user (a device's "Username" and "GroupId"); 404 for an unknown user or group.
     */
    private Response childGroups(Request r, JsonNode mdm) {
        String userName = r.match.group(1);
        JsonNode device = Data.find(mdm.path("devices"), "Username", userName);
        String parent = r.param("groupId") != null ? r.param("groupId") : device.path("GroupId").asText(null);
        if (device.isMissingNode() || Data.find(mdm.path("groups"), "GroupId", parent).isMissingNode()) {
            return Response.json(404, Router.error(device.isMissingNode() ? "unknown user " + userName : "unknown group " + parent));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        ArrayNode groups = body.putArray("locationGroups");
        for (JsonNode group : mdm.path("groups")) {
            if (group.path("ParentGroupId").asText().equals(parent)) {
                groups.addObject().put("locationGroupId", group.path("GroupId").asText()).put("locationGroupName", group.path("Name").asText());
            }
        }
        return Response.json(200, body);
    }

    /** Unenrolls the devices sent ({"BulkValues":{"Value":[udid..]}}): their EnrollmentStatus becomes 8; 404 if none is known. */
    private Response unenroll(Request r, JsonNode mdm) throws Exception {
        int total = 0;
        int accepted = 0;
        for (JsonNode udid : Router.JSON.readTree(r.body).path("BulkValues").path("Value")) {
            total++;
            if (!device(mdm, udid.asText()).isMissingNode()) {
                changeDevice(mdm, udid.asText(), Router.JSON.createObjectNode().put("EnrollmentStatus", 8));
                accepted++;
            }
        }
        if (accepted == 0) {
            return Response.json(404, Router.error("unknown device"));
        }
        return Response.json(200, Router.JSON.createObjectNode().put("TotalItems", total).put("AcceptedItems", accepted)
                .put("FailedItems", total - accepted));
    }

    /**
     * Registers the device sent for the user sent ({udid, userId, groupId | domainGroupId, ...}) as container managed
     * (DeviceManagedBy 2, EnrollmentStatus 2) in that group, else the device's or the tenant's first group; answers
     * {deviceHmac (new), groupId, authenticationGroup, deviceServicesUrl}. 400 for an unknown group.
     */
    private Response registerContainerDevice(Request r, JsonNode mdm) throws Exception {
        JsonNode sent = Router.JSON.readTree(r.body);
        String udid = sent.path("udid").asText();
        String groupId = sent.path("groupId").asText(sent.path("domainGroupId").asText(
                device(mdm, udid).path("GroupId").asText(mdm.path("groups").path(0).path("GroupId").asText())));
        if (udid.isEmpty() || Data.find(mdm.path("groups"), "GroupId", groupId).isMissingNode()) {
            return Response.json(400, Router.error("unknown device or group " + groupId));
        }
        changeDevice(mdm, udid, Router.JSON.createObjectNode().put("DeviceManagedBy", 2).put("EnrollmentStatus", 2)
                .put("Username", sent.path("userId").asText()).put("GroupId", groupId));
        return Response.json(200, Router.JSON.createObjectNode().put("deviceHmac", UUID.randomUUID().toString())
                .put("groupId", groupId).put("authenticationGroup", groupId)
                .put("deviceServicesUrl", mdm.path("siteUrls").path("deviceserviceUrl").asText()));
    }

    /** The "directEnrollment" settings of the group named by the "test" op on .../groupCode; {"isEnabled": false} without any; 404 unknown group. */
    private Response directEnrollmentSettings(Request r, JsonNode mdm) throws Exception {
        String groupCode = null;
        for (JsonNode op : Router.JSON.readTree(r.body)) {
            if (op.path("path").asText().endsWith("/groupCode")) {
                groupCode = op.path("value").asText();
            }
        }
        JsonNode group = Data.find(mdm.path("groups"), "GroupId", groupCode);
        if (group.isMissingNode()) {
            return Response.json(404, Router.error("unknown group " + groupCode));
        }
        JsonNode settings = group.path("directEnrollment");
        return Response.json(200, settings.isObject() ? settings : Router.JSON.createObjectNode().put("isEnabled", false));
    }

    /** Issues an enrollment token for the device, user and group sent: {"mdmEnrollmentUrl": "<deviceserviceUrl>/enroll?token=.."}. */
    private Response directEnrollmentToken(Request r, JsonNode mdm) throws Exception {
        JsonNode sent = Router.JSON.readTree(r.body);
        if (Data.find(mdm.path("groups"), "GroupId", sent.path("groupCode").asText()).isMissingNode()) {
            return Response.json(404, Router.error("unknown group " + sent.path("groupCode").asText()));
        }
        String token = UUID.randomUUID().toString();
        changeDevice(mdm, r.match.group(1), Router.JSON.createObjectNode().put("EnrollmentToken", token)
                .put("EnrollmentUser", sent.path("userId").asText()).put("GroupId", sent.path("groupCode").asText()));
        return Response.json(200, Router.JSON.createObjectNode()
                .put("mdmEnrollmentUrl", mdm.path("siteUrls").path("deviceserviceUrl").asText() + "/enroll?token=" + token));
    }

    private Response adminToken(Request r) throws Exception {
        JsonNode mdm = data.tenant(String.valueOf(r.param("tenant")), "mdm");
        JsonNode admin = Data.find(mdm.path("admins"), "userName", r.param("user"));
        if (admin.isMissingNode()) {
            return Response.text(404, "no admin " + r.param("user") + " in mdm tenant " + r.param("tenant"));
        }
        JsonNode group = Data.find(mdm.path("groups"), "GroupId", admin.path("groupId").asText());
        if (group.isMissingNode() || !mdm.path("audience").isTextual()) {
            return Response.text(400, "the data file needs the admin's groupId in mdm.groups and mdm.audience");
        }
        ObjectNode claims = Router.JSON.createObjectNode()
                .put("iss", r.baseUrl())
                .put("sub", admin.path("userName").asText())
                .put("aud", mdm.path("audience").asText());
        String permission = r.param("permission");
        if (permission == null) {
            claims.set("permission", admin.path("permissions"));
        } else if (!contains(admin.path("permissions"), permission)) {
            return Response.text(403, "admin " + r.param("user") + " lacks permission " + permission);
        } else {
            claims.put("permission", permission);
        }
        long now = Instant.now().getEpochSecond();
        claims.put("og_id", group.path("GroupId").asText())
                .put("og_uuid", group.path("Uuid").asText());
        if (mdm.path("siteUrls").path("consoleUrl").isTextual()) {
            claims.put("origination_url", mdm.path("siteUrls").path("consoleUrl").asText());
        }
        claims.put("iat", now).put("exp", now + data.tokenSeconds());
        ObjectNode header = Router.JSON.createObjectNode().put("alg", "RS256").put("typ", "JWT");
        header.putArray("x5c")
                .add(Base64.getEncoder().encodeToString(signingCert.getEncoded()))
                .add(Base64.getEncoder().encodeToString(intermediate.getEncoded()));
        return Response.text(200, Jwt.sign(header, claims, signingKeys.getPrivate()));
    }

    private static boolean contains(JsonNode array, String value) {
        for (JsonNode item : array) {
            if (item.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate cert(String subject, String issuer, PublicKey key, PrivateKey issuerKey, boolean ca) throws Exception {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(365, ChronoUnit.DAYS)), new X500Name("CN=" + subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private Response deviceUser(JsonNode mdm, String udid) {
        JsonNode device = device(mdm, udid);
        if (!device.has("DeviceUser")) {
            return Response.json(404, Router.error("unknown device " + udid));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("DeviceUser", device.get("DeviceUser"));
        return Response.json(200, body);
    }
}
