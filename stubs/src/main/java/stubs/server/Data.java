/*
 * Part of the stand-in for the outside servers that the project's adapters call (see StandIn).
 * Not a copy of any server: read-only access to the tester's data file (schema in StandIn).
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Data {

    /** Port of each role when the data file's "ports" does not name it. */
    static final Map<String, Integer> DEFAULT_PORTS = Map.of("ws", 9001, "mdm", 9002, "okta", 9003, "notifications", 9004,
            "mobileflows", 9005, "esr", 9010, "vac", 9011);

    final JsonNode root;

    private Data(JsonNode root) {
        this.root = root;
    }

    static Data load(Path file) throws IOException {
        return new Data(Router.JSON.readTree(file.toFile()));
    }

    int port(String role) {
        return root.path("ports").path(role).asInt(DEFAULT_PORTS.getOrDefault(role, 0));
    }

    /** Lifetime of issued tokens, "tokenSeconds" (default 3600). */
    long tokenSeconds() {
        return root.path("tokenSeconds").asLong(3600);
    }

    /** The section for a role ("ws", "mdm", ...) of the tenant with this id (case ignored); missing node if none. */
    JsonNode tenant(String id, String role) {
        for (JsonNode tenant : root.path("tenants")) {
            if (tenant.path("id").asText().equalsIgnoreCase(id) && tenant.has(role)) {
                return tenant.get(role);
            }
        }
        return MissingNode.getInstance();
    }

    /** Tenants that have a section for this role. */
    List<JsonNode> tenants(String role) {
        List<JsonNode> list = new ArrayList<>();
        root.path("tenants").forEach(t -> {
            if (t.has(role)) {
                list.add(t);
            }
        });
        return list;
    }

    /** The first element of an array whose field equals the value (case ignored); missing node if none. */
    static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode item : array) {
            if (value != null && item.path(field).asText().equalsIgnoreCase(value)) {
                return item;
            }
        }
        return MissingNode.getInstance();
    }
}
