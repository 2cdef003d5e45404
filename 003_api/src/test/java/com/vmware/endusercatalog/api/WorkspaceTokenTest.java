package com.vmware.endusercatalog.api;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The identity server's tokens, checked by WorkspaceAuthService against the key the stand-in
 * serves: a user's toggles are given for a token the stand-in issued, and refused for one
 * signed with another key or altered after signing.
 */
public class WorkspaceTokenTest extends ApiTestSupport {

    @Test
    public void togglesNeedATokenSignedByTheIdentityServer() throws Exception {
        putTenant(ACME);
        String token = standInToken();
        assertEquals(HttpStatus.OK, toggles(token).getStatusCode());

        // A JWT is header.claims.signature, each part base64url-encoded, so decoding parts[1] lets
        // one claim be edited as plain text.
        String[] parts = token.split("\\.");
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        // Only the claims change, so the original signature, made over the old header.claims, no
        // longer matches.
        String altered = parts[0] + '.' + b64(claims.replace("acme-svc", "bob").getBytes(StandardCharsets.UTF_8)) + '.' + parts[2];
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        // The signing input is the ASCII bytes of the encoded header.claims, so this is a
        // well-formed SHA256withRSA signature, but made with a key that was just generated.
        signer.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
        String otherKey = parts[0] + '.' + parts[1] + '.' + b64(signer.sign());
        for (String refused : new String[] {altered, otherKey}) {
            ResponseEntity<String> response = toggles(refused);
            assertEquals(HttpStatus.UNAUTHORIZED, response.getStatusCode());
            // Both forgeries get the same error code and message, so the response does not tell a
            // changed claim from a wrong key.
            assertEquals("{\"code\":\"suitetoken.deserialization.error\",\"message\":\"The token could not be read.\"}",
                    response.getBody());
        }
    }

    private ResponseEntity<String> toggles(String token) {
        HttpHeaders headers = new HttpHeaders();
        // The token goes in the HZN cookie, not in an Authorization header.
        headers.add(HttpHeaders.COOKIE, "HZN=" + token);
        return call(HttpMethod.GET, "acme", "/services/api/toggles", headers, null);
    }

    /** A service token from the stand-in identity server, for the acme tenant's client. */
    @SuppressWarnings("rawtypes")
    private static String standInToken() {
        ResponseEntity<Map> response = new TestRestTemplate("acme-svc", "acme-svc-secret").postForEntity(
                "http://127.0.0.1:19001/SAAS/API/1.0/oauth2/token?grant_type=client_credentials", null, Map.class);
        return (String) response.getBody().get("access_token");
    }

    private static String b64(byte[] bytes) {
        // Uses base64url without padding, the encoding of a JWT's parts, so a re-encoded part fits
        // the token format.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
