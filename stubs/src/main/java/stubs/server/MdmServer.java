/*
 * Stand-in for the MDM server's REST API (role "mdm") that the project's MdmAdapter and
 * MdmAuthenticationService call, plus one route of its own that issues MDM admin JWTs such as
 * the MDM console hands to the admin console (checked by AirWatchSigningKeyResolver and
 * MdmAuthenticationService.isValidAdminToken). Written only from those callers; every answer
 * comes from the data file (section "mdm" of each tenant).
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
 *   GET /api/mdm/devices/udid/{udid}/deviceenrollmentstatus -> the device's {DeviceManagedBy, EnrollmentStatus,
 *                                                    Username, Domain}; 404 for an unknown udid
 *   GET /api/mdm/devices/user?searchby=udid&id={udid} and GET /api/mdm/devices/udid/{udid}/user
 *                                                 -> {"DeviceUser": the device's "DeviceUser"}; 404 unknown udid
 *   GET /api/system/groups/{Id}                   -> the group with that "Id"; 404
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
import java.util.Set;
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
                .add("GET", "(?i)/api/mdm/devices/udid/([^/]+)/deviceenrollmentstatus", r -> withTenant(r, mdm -> enrollmentStatus(r, mdm)))
                .add("GET", "(?i)/api/mdm/devices/user", r -> withTenant(r, mdm -> deviceUser(mdm, r.param("id"))))
                .add("GET", "(?i)/api/mdm/devices/udid/([^/]+)/user", r -> withTenant(r, mdm -> deviceUser(mdm, r.match.group(1))))
                .add("GET", "(?i)/api/system/groups/(\\d+)", r -> withTenant(r, mdm -> group(r, mdm)))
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

    private static JsonNode device(JsonNode mdm, String udid) {
        return Data.find(mdm.path("devices"), "Udid", udid);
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

    private Response deviceUser(JsonNode mdm, String udid) {
        JsonNode device = device(mdm, udid);
        if (!device.has("DeviceUser")) {
            return Response.json(404, Router.error("unknown device " + udid));
        }
        ObjectNode body = Router.JSON.createObjectNode();
        body.set("DeviceUser", device.get("DeviceUser"));
        return Response.json(200, body);
    }

    private Response group(Request r, JsonNode mdm) {
        JsonNode group = Data.find(mdm.path("groups"), "Id", r.match.group(1));
        return group.isMissingNode() ? Response.json(404, Router.error("unknown group " + r.match.group(1))) : Response.json(200, group);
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
}
