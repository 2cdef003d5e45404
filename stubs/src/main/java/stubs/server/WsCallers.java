/*
 * Part of the stand-in for the outside servers that the project's adapters call (see StandIn).
 * Not a copy of any server: tells who calls a role that accepts the identity server's tokens, by
 * checking the Bearer token against the public key the identity server's stand-in (role "ws") serves.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import stubs.server.Router.Request;

final class WsCallers {

    private final String publicKeyUrl;
    private volatile PublicKey wsKey;

    WsCallers(Data data) {
        this.publicKeyUrl = "http://127.0.0.1:" + data.port("ws") + "/SAAS/API/1.0/REST/auth/token?attribute=publicKey";
    }

    /** The claims of the caller's Bearer token when the identity server's stand-in signed it; else null. */
    JsonNode caller(Request r) throws Exception {
        String token = r.token();
        return token == null ? null : Jwt.verify(token, wsKey());
    }

    /** "tid/sub" of the caller's token: one user of one tenant; null when the token is not valid. */
    String user(Request r) throws Exception {
        JsonNode caller = caller(r);
        return caller == null ? null : caller.path("tid").asText() + '/' + caller.path("sub").asText();
    }

    private PublicKey wsKey() throws Exception {
        if (wsKey == null) {
            String pem = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(publicKeyUrl)).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
            wsKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }
        return wsKey;
    }
}
