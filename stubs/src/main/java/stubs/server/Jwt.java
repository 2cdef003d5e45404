/*
 * Part of the stand-in for the outside servers that the project's adapters call (see StandIn).
 * Not a copy of any library: compact RS256 JWTs (header.claims.signature, base64url without
 * padding, SHA256withRSA), as the token format in the project's SuiteToken stand-in
 * (stubs/.../horizon/common/api/token/SuiteToken.java) and the MDM admin JWT checks (jjwt) read them.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

final class Jwt {

    private Jwt() {
    }

    static KeyPair rsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String sign(JsonNode header, JsonNode claims, PrivateKey key) throws GeneralSecurityException {
        String content = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + '.'
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + '.' + b64(signer.sign());
    }

    /** The claims of a token signed RS256 with this key, or null when it is not one. */
    static JsonNode verify(String token, PublicKey key) {
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3 || !"RS256".equals(json(parts[0]).path("alg").asText())) {
                return null;
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(Base64.getUrlDecoder().decode(parts[2])) ? json(parts[1]) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** PEM text, e.g. pem("PUBLIC KEY", key.getEncoded()). */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static JsonNode json(String part) throws java.io.IOException {
        return Router.JSON.readTree(Base64.getUrlDecoder().decode(part));
    }
}
