/*
 * Stand-in for the outside servers that the project's adapters call, for tests on one machine:
 * role "ws" stands in for the identity server (WsServer), role "mdm" for the MDM server's REST API
 * (MdmServer). Written only from the project's callers (the adapters in this repository); every
 * answer comes from the data file or from what was sent before. Each role listens on 127.0.0.1 on
 * its own port. More roles (okta, notifications, preferences, password vault, Mobile Flows, ESR,
 * metrics collector) are added as one class with a router() and one line in ROLES below.
 *
 * Run: java -cp <classes>:<deps> stubs.server.StandIn <data.json> [<mdm-trust-pem-out>]
 *
 * DATA FILE (JSON):
 * {
 *   "ports": {"ws": 9001, "mdm": 9002},       optional; these are the defaults (okta: 9003)
 *   "tokenSeconds": 3600,                      optional; lifetime of every issued token (expires_in, exp)
 *   "tenants": [ {
 *     "id": "acme",                            tenant id (= "tid" of its ws tokens)
 *     "ws": {                                  present when the tenant has an identity server
 *       "clients":  {"<accessId>": {"secret": "..", "service": true, "admin": true}},
 *                   service: may use grant_type=client_credentials; admin: service token scope "admin"
 *       "settings": {"<name>": <value> | {"value": <value>, "default": <bool>, ..}},
 *       "users": [ {"userName", "password", "id" (token sub), "firstName", "lastName", "email",
 *                   "domain", "admin" (scope "admin"), "internalUserType", "did", "wid" (optional),
 *                   "externalId", "directoryName" (SCIM, optional)} ],
 *       "termsNotAccepted": false              optional; true makes SCIM user lookups answer 403 (terms)
 *     },
 *     "mdm": {                                 present when the tenant has an MDM server
 *       "apiKey": "..", "accessId": "..", "secret": "..",      aw-tenant-code and Basic credentials
 *       "certificate": "..",                   or: base64 DER certificate whose key signs CMS Authorization headers
 *       "systemInfo": {"ProductName", "ProductVersion", "Version"},
 *       "siteUrls": {"deviceserviceUrl", "consoleUrl"},
 *       "groups": [ {"GroupId" (the code the API calls organizationGroupId), "Id", "Uuid", "Name"} ],
 *       "audience": "https://acme.x.test/catalog-portal",    "aud" of admin JWTs (host's first label = tenant)
 *       "admins": [ {"userName", "groupId" (a GroupId above), "permissions": [..]} ],
 *       "devices": [ {"Udid", "DeviceManagedBy", "EnrollmentStatus", "Username", "Domain" (enrollment status),
 *                     "DeviceUser": {Status, LocationGroupId (a group "Id"), UserName, ExternalId, Uuid,
 *                                    SecurityType, FirstName, LastName, Email},
 *                     "otaTokens": ["one-time tokens the device may exchange once"]} ]
 *     } } ]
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
    }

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
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.out.println(role.getKey() + " listening on http://127.0.0.1:" + port);
        }
    }
}
