/*
 * Stand-in for the outside servers that the project's adapters call, for tests on one machine:
 * role "ws" stands in for the identity server (WsServer), role "mdm" for the MDM server's REST API
 * (MdmServer), role "okta" for Okta (OktaServer), role "notifications" for the notifications
 * service (NotificationsServer), role "mobileflows" for the Mobile Flows server
 * (MobileFlowsServer), role "vac" for the metrics collector (VacServer); the preferences service (PreferencesServer) is served on the "ws" role's
 * port under /ws1preferences, where the API looks for it. Written only from the project's callers
 * (the adapters in this repository); every answer comes from the data file or from what was sent
 * before. Each role listens on 127.0.0.1 on its own port. More roles (password vault, ESR,
 * metrics collector) are added as one class with a router() and one line in ROLES below.
 *
 * Run: java -cp <classes>:<deps> stubs.server.StandIn <data.json> [<mdm-trust-pem-out>]
 *
 * DATA FILE (JSON):
 * {
 *   "ports": {"ws": 9001, "mdm": 9002},       optional; these are the defaults (okta: 9003,
 *                                              notifications: 9004, mobileflows: 9005, esr: 9010, vac: 9011)
 *   "tokenSeconds": 3600,                      optional; lifetime of every issued token (expires_in, exp)
 *   "images": {"<name>": {"contentType": "image/png", "base64": ".."}},   optional; served by ws at /stub/images/<name>
 *   "tenants": [ {
 *     "id": "acme",                            tenant id (= "tid" of its ws tokens)
 *     "ws": {                                  present when the tenant has an identity server
 *       "clients":  {"<accessId>": {"secret": "..", "service": true, "admin": true}},
 *                   service: may use grant_type=client_credentials; admin: service token scope "admin"
 *       "settings": {"<name>": <value> | {"value": <value>, "default": <bool>, ..}},
 *       "users": [ {"userName", "password", "id" (token sub), "firstName", "lastName", "email",
 *                   "domain", "admin" (scope "admin"), "internalUserType", "did", "wid" (optional),
 *                   "externalId", "directoryName" (SCIM, optional),
 *                   for WsPeople: "title", "phone", "employeeNumber", "businessUnit", "imageURL",
 *                   "manager" (a user id), "changePassword", "terms" {userId, deviceId, accepted, devicePlatform},
 *                   "devices": [ {"deviceId", "userDeviceId", "lastLoginTime", "machineName", "osFamily", "osName",
 *                                 "osVersion", "status" (ACTIVE|PENDING_DELETE|DELETED), "thinApp" (bool)} ]} ],
 *       users[].entitlements: {"<catalogItemId>": "<activationState>"}    what the user is entitled to
 *       "termsNotAccepted": false              optional; true makes SCIM user lookups answer 403 (terms)
 *       "unavailable": false                   optional; true makes the profile's SCIM lookups (WsPeople) answer 503
 *       "termsOfUse": {"content"}, "announcement": "..", "modules": [{name, enabled}],
 *       "ota": {"<resource url>": "<body>"}, "branding": {..as served}, "passwordPolicy": {..as served},
 *       "apps": [ {"uuid", "name", "desktop" (can be reset), "passwordRequired", "accessURLs": {"BROWSER", "NATIVE", ..}} ],
 *       "viewPods": [ {"viewPodGuid", "clientAccessHostName", "portNumber"} ],
 *       "clientIpResolution": {"numberOfLoadBalancers", "configuredIpToIgnoreList"},
 *       "catalogItems": [ {"uuid", "name", "catalogItemType", "catalogItemSubType", "description", "internal", "cdnIconUrl",
 *                   "approvalRequired", "perDeviceActivationRequired", "labels": [{"name"}], "packageVersion",
 *                   "authInfo", "pwvaultActions" (password-vault website form actions)} ]
 *     },
 *     "mdm": {                                 present when the tenant has an MDM server
 *       "apiKey": "..", "accessId": "..", "secret": "..",      aw-tenant-code and Basic credentials
 *       "certificate": "..",                   or: base64 DER certificate whose key signs CMS Authorization headers
 *       "systemInfo": {"ProductName", "ProductVersion", "Version"},
 *       "siteUrls": {"deviceserviceUrl", "consoleUrl"},
 *       "groups": [ {"GroupId" (the code the API calls organizationGroupId), "Id", "Uuid", "Name"} ],
 *                   groups[].catalogSettings: {"enrollmentMode", "isDirectEnrollment", "mdmEnrollUrl"} (optional),
 *                   groups[].ParentGroupId, groups[].directEnrollment: {"isEnabled", "androidEnrollmentTargetMode",
 *                   "enrollmentOrganizationGroupCode"} (optional)
 *       "audience": "https://acme.x.test/catalog-portal",    "aud" of admin JWTs (host's first label = tenant)
 *       "admins": [ {"userName", "groupId" (a GroupId above), "permissions": [..]} ],
 *       "apps", "purchasedApps": [ {"ApplicationName", "Id": {"Value"}, "AppType", "Platform", "Status",
 *                   "LocationGroupId" (a group's Id), "CategoryList": {"Category": [{"Name"}]},
 *                   "productComponent" (stand-in only: listed under productComponentAppsOnly=true)} ],
 *       "profiles": [ {"ProfileId", "ProfileName", "Platform", "LocationGroupId", "details" (the profile's detail)} ],
 *       "devices": [ {"Udid", "DeviceManagedBy", "EnrollmentStatus", "Username", "Domain" (enrollment status),
 *                     "DeviceUser": {Status, LocationGroupId (a group "Id"), UserName, ExternalId, Uuid,
 *                                    SecurityType, FirstName, LastName, Email},
 *                     "otaTokens": ["one-time tokens the device may exchange once"]}  (device user)
 *                  | {"udid", "deviceType", "DeviceManagedBy", "EnrollmentStatus", "Username", "Domain",
 *                     "apps": [ MDM app entries as the device's catalog lists them (appId.Value, name, type,
 *                               installState, ..., "eulaContentId") ]}                   (device catalog)
 *                  | {"Udid", "Id", "DeviceManagedBy" (1 MDM, 2 container), "EnrollmentStatus" (4 enrolled),
 *                     "Username", "Domain", "GroupId", "profiles": [ {"payloadType", "deviceProfileId": {"Value"},
 *                     "payloadName", "icon", "installState", "installMessageType", "description"} ],
 *                     "registration": {"hmacToken", "mdmUdid", "mdmGroupId", "mdmAuthenticationGroup",
 *                     "mdmDeviceServicesUrl"},
 *                     "DeviceUser": {.., "DeviceStagingEnabled", "StagingMode" (4 multi-user staging)}} ] (device registration)
 *       "users": [ {"Id": {"Value"}, "UserName", "Group" (a group's Name), "ExternalId"} ]   (user search, enrollment user)
 *     },
 *     "okta": {                                present when the tenant's identity server names an Okta org
 *       "apiKey": "..", "users": [ {"id", "login" (what the tenant's userSearchParam gives, e.g. the email), "password",
 *                   "apps": [ {"id", "label", "signOnMode" (e.g. SAML_2_0), "linkUrl", "logoUrl", "hidden"} ]} ],
 *       "passwordPolicies": [ ..as served ]
 *     },
 *     "mobileflows": {                         present when the tenant has Mobile Flows connectors
 *       "connectors": [ {"id", "name", "object_types": {"card": {"pollable": true}},
 *                        "status" (reported for a registered user instead of ENABLED, e.g. AUTH_ERROR)} ]
 *     } } ],
 *   "esr": {                                   releases the ESR download service knows (EsrServer)
 *     "releases": [ {"platform" (e.g. "APPLEOSX"), "oem", "appId", "version", "minOsVersion", "downloadUrl"} ] }
 * }
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIn {

    private interface Role {
        Router router(Data data, Path trustPemOut) throws Exception;
    }

    private static final Map<String, Role> ROLES = new LinkedHashMap<>();

    static {
        ROLES.put("ws", (data, trust) -> new WsServer(data).router());
        ROLES.put("mdm", (data, trust) -> new MdmServer(data, trust).router());
        ROLES.put("okta", (data, trust) -> new OktaServer(data).router());
        ROLES.put("notifications", (data, trust) -> new NotificationsServer(data).router());
        ROLES.put("mobileflows", (data, trust) -> new MobileFlowsServer(data).router());
        ROLES.put("esr", (data, trust) -> new EsrServer(data).router());
        ROLES.put("vac", (data, trust) -> new VacServer().router());
    }

    /** Services that the project reaches under a path of another role's server: role -> context -> router. */
    private static final Map<String, Map<String, Role>> CONTEXTS = Map.of(
            "ws", Map.of("/ws1preferences", (data, trust) -> new PreferencesServer(data).router()));

    private StandIn() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: StandIn <data-file.json> [<mdm-trust-pem-out>]");
            System.exit(2);
        }
        Data data = Data.load(Paths.get(args[0]));
        Path trustPemOut = args.length > 1 ? Paths.get(args[1]) : null;
        for (Map.Entry<String, Role> role : ROLES.entrySet()) {
            int port = data.port(role.getKey());
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", role.getValue().router(data, trustPemOut));
            for (Map.Entry<String, Role> context : CONTEXTS.getOrDefault(role.getKey(), Map.of()).entrySet()) {
                server.createContext(context.getKey(), context.getValue().router(data, trustPemOut));
            }
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println(role.getKey() + " listening on http://127.0.0.1:" + port);
        }
    }
}
