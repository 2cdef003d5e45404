/*
 * Stand-in for the identity server's token library (com.vmware.horizon.common.api.token), not
 * available from any registry. Written only from this repo's caller, WorkspaceAuthService. The
 * token format below is this stand-in's own; a stand-in identity server issues tokens in exactly
 * this format.
 *
 * TOKEN FORMAT: a compact JWS (JWT), header {"alg":"RS256","typ":"JWT"} ("alg" must be RS256;
 * any other value is rejected), signed with SHA256withRSA; the three parts are base64url without
 * padding. Claims (all strings unless noted):
 *   sub       subject: the user's (or service client's) id; required
 *   prn       principal, e.g. "user1@tenant1"
 *   prn_type  principal type: "USER" or "SERVICE"
 *   user_name user name
 *   domain    the user's domain
 *   tid       tenant id
 *   aud       audience: a URL, e.g. "https://tenant1.example.com/SAAS/auth/oauthtoken"
 *   scp       scopes, space-separated, e.g. "user admin"
 *   did       device id
 *   wid       workspace id
 *   exp       expiry, a JSON number: seconds since the epoch; required
 *   jti       token id, used by the revocation check
 *
 * PUBLIC KEY: decodeSuiteToken sends GET SuiteTokenConfiguration.getPublicKeyUrl() (HTTP/1.1, no
 * credentials, accepting application/x-pem-file, text/plain or any type). The server answers 200 with
 * the RSA public key as PEM text: "-----BEGIN PUBLIC KEY-----", the Base64 of the X.509
 * SubjectPublicKeyInfo, "-----END PUBLIC KEY-----". The key is cached per URL. When a signature
 * does not verify with the cached key, the key is fetched again (at most once a minute per URL),
 * so that a new server key is picked up.
 *
 * REVOCATION: isRevoked sends GET {revokeCheckUrl}&jti=<jti>, plus &tenant=<tid> when
 * includeTenantInRevokeRequest is set (values URL-encoded; "?" instead of the first "&" when the
 * URL has no query). A 2xx answer whose body is "true" or "false" (case and surrounding white
 * space ignored) gives that value; anything else, a missing jti or URL, or a failed call gives
 * null.
 *
 * VALIDITY: isValid(false) requires a subject and an expiry in the future; isValid(true) also
 * requires isRevoked() to be FALSE. WorkspaceAuthService passes false only where it checks
 * revocation itself right after, and true where it does not.
 */
package com.vmware.horizon.common.api.token;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SuiteToken {

    public enum PrincipalType {
        USER, SERVICE
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final long KEY_REFRESH_INTERVAL_MILLIS = 60_000L;
    private static final String PEM_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PEM_END = "-----END PUBLIC KEY-----";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private static final ConcurrentMap<String, CachedKey> PUBLIC_KEYS = new ConcurrentHashMap<>();

    private final String subject;
    private final String principal;
    private final String principalType;
    private final String userName;
    private final String domain;
    private final String tenantId;
    private final String audience;
    private final String scope;
    private final String deviceId;
    private final String workspaceId;
    private final long expires;
    private final String tokenId;

    private SuiteToken(JsonNode claims) {
        subject = text(claims, "sub");
        principal = text(claims, "prn");
        principalType = text(claims, "prn_type");
        userName = text(claims, "user_name");
        domain = text(claims, "domain");
        tenantId = text(claims, "tid");
        audience = text(claims, "aud");
        String scopes = text(claims, "scp");
        scope = scopes == null ? "" : scopes;
        deviceId = text(claims, "did");
        workspaceId = text(claims, "wid");
        expires = claims.path("exp").asLong(0L);
        tokenId = text(claims, "jti");
    }

    /** Verifies the token's signature with the configured public key and reads its claims. */
    public static SuiteToken decodeSuiteToken(String token) throws SuiteTokenException {
        if (token == null || token.trim().isEmpty()) {
            throw new SuiteTokenException("Suite token is null or empty");
        }
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3) {
            throw new SuiteTokenException("Suite token is not a signed JWT");
        }
        JsonNode header = json(parts[0], "header");
        if (!"RS256".equals(header.path("alg").asText())) {
            throw new SuiteTokenException("Suite token is not signed with RS256");
        }
        byte[] signedContent = (parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII);
        byte[] signature = base64Url(parts[2], "signature");

        String keyUrl = SuiteTokenConfiguration.getPublicKeyUrl();
        if (keyUrl == null || keyUrl.trim().isEmpty()) {
            throw new SuiteTokenException("No suite token public key URL is configured");
        }
        CachedKey cached = PUBLIC_KEYS.get(keyUrl);
        if (cached == null) {
            cached = refreshKey(keyUrl);
        }
        if (!verifies(cached.key, signedContent, signature)) {
            if (System.currentTimeMillis() - cached.fetchedAtMillis < KEY_REFRESH_INTERVAL_MILLIS
                    || !verifies(refreshKey(keyUrl).key, signedContent, signature)) {
                throw new SuiteTokenException("Suite token signature does not verify");
            }
        }

        JsonNode claims = json(parts[1], "claims");
        if (!claims.isObject()) {
            throw new SuiteTokenException("Suite token claims are not a JSON object");
        }
        return new SuiteToken(claims);
    }

    /**
     * @param checkRevocation whether to also require that the server reports the token as not
     *            revoked
     */
    public boolean isValid(boolean checkRevocation) {
        if (subject == null || subject.trim().isEmpty() || expires <= Instant.now().getEpochSecond()) {
            return false;
        }
        return !checkRevocation || Boolean.FALSE.equals(isRevoked());
    }

    /** Asks the revoke-check URL about this token; null when that is not possible. */
    public Boolean isRevoked() {
        String base = SuiteTokenConfiguration.getRevokeCheckUrl();
        if (base == null || base.trim().isEmpty() || tokenId == null || tokenId.isEmpty()) {
            return null;
        }
        StringBuilder url = new StringBuilder(base.trim())
                .append(base.indexOf('?') < 0 ? '?' : '&')
                .append("jti=").append(URLEncoder.encode(tokenId, StandardCharsets.UTF_8));
        if (SuiteTokenConfiguration.isIncludeTenantInRevokeRequest() && tenantId != null) {
            url.append("&tenant=").append(URLEncoder.encode(tenantId, StandardCharsets.UTF_8));
        }
        try {
            HttpResponse<String> response = get(url.toString(), "text/plain, application/json, */*");
            if (response.statusCode() / 100 != 2 || response.body() == null) {
                return null;
            }
            String body = response.body().trim();
            if ("true".equalsIgnoreCase(body)) {
                return Boolean.TRUE;
            }
            return "false".equalsIgnoreCase(body) ? Boolean.FALSE : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Expiry in seconds since the epoch; 0 when the token has none. */
    public long getExpires() {
        return expires;
    }

    public String getAudience() {
        return audience;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDomain() {
        return domain;
    }

    public String getPrincipal() {
        return principal;
    }

    /** The "prn_type" claim as sent, e.g. "SERVICE" (compare with PrincipalType.toString()). */
    public String getPrincipalType() {
        return principalType;
    }

    /** Space-separated scopes; "" when the token has none. */
    public String getScope() {
        return scope;
    }

    public String getSubject() {
        return subject;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    @Override
    public String toString() {
        return "SuiteToken[sub=" + subject + ", prn=" + principal + ", prn_type=" + principalType + ", tid=" + tenantId
                + ", jti=" + tokenId + ", exp=" + expires + "]";
    }

    private static String text(JsonNode claims, String name) {
        JsonNode node = claims.get(name);
        return node == null || node.isNull() ? null : node.asText();
    }

    private static byte[] base64Url(String part, String what) throws SuiteTokenException {
        try {
            return Base64.getUrlDecoder().decode(part);
        } catch (IllegalArgumentException e) {
            throw new SuiteTokenException("Suite token " + what + " is not base64url", e);
        }
    }

    private static JsonNode json(String part, String what) throws SuiteTokenException {
        try {
            JsonNode node = MAPPER.readTree(base64Url(part, what));
            if (node == null) {
                throw new SuiteTokenException("Suite token " + what + " is empty");
            }
            return node;
        } catch (IOException e) {
            throw new SuiteTokenException("Suite token " + what + " is not JSON", e);
        }
    }

    private static boolean verifies(PublicKey key, byte[] content, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(content);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static CachedKey refreshKey(String keyUrl) throws SuiteTokenException {
        CachedKey fetched = new CachedKey(fetchPublicKey(keyUrl), System.currentTimeMillis());
        PUBLIC_KEYS.put(keyUrl, fetched);
        return fetched;
    }

    private static PublicKey fetchPublicKey(String keyUrl) throws SuiteTokenException {
        HttpResponse<String> response;
        try {
            response = get(keyUrl, "application/x-pem-file, text/plain, */*");
        } catch (IOException | IllegalArgumentException e) {
            throw new SuiteTokenException("Unable to fetch the suite token public key from " + keyUrl, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SuiteTokenException("Interrupted while fetching the suite token public key from " + keyUrl, e);
        }
        if (response.statusCode() != 200 || response.body() == null) {
            throw new SuiteTokenException("Suite token public key URL " + keyUrl + " answered " + response.statusCode());
        }
        String pem = response.body();
        int begin = pem.indexOf(PEM_BEGIN);
        int end = pem.indexOf(PEM_END);
        if (begin < 0 || end < begin) {
            throw new SuiteTokenException("Suite token public key from " + keyUrl + " is not a PEM public key");
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(pem.substring(begin + PEM_BEGIN.length(), end).trim());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new SuiteTokenException("Suite token public key from " + keyUrl + " is not an RSA public key", e);
        }
    }

    private static HttpResponse<String> get(String url, String accept) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                .header("Accept", accept)
                .GET()
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static final class CachedKey {
        private final PublicKey key;
        private final long fetchedAtMillis;

        private CachedKey(PublicKey key, long fetchedAtMillis) {
            this.key = key;
            this.fetchedAtMillis = fetchedAtMillis;
        }
    }
}
