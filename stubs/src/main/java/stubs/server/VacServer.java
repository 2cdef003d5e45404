/*
 * Stand-in for the metrics collector (role "vac", URL euc.greenbox.telemetry.analytics.url) that the
 * project's VacMetricsClient posts session metrics to. Written only from that caller. It keeps what
 * it is sent, per collector id, in memory, and returns it.
 *
 * Routes:
 *   POST /api/hyper/send?_c={collectorId}     body: JSON array of data points -> 200 {"received": n}; 400 not an array
 *   GET  /api/hyper/received?_c={collectorId} -> 200 JSON array of every data point sent for that id, in order
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class VacServer {

    private final Map<String, ArrayNode> received = new ConcurrentHashMap<>();

    Router router() {
        return new Router("vac")
                .add("POST", "/api/hyper/send", this::send)
                .add("GET", "/api/hyper/received", r -> Response.json(200, points(r.param("_c"))));
    }

    private Response send(Request r) throws Exception {
        JsonNode body = Router.JSON.readTree(r.body);
        if (body == null || !body.isArray()) {
            return Response.json(400, Router.error("a JSON array of data points is expected"));
        }
        ArrayNode points = points(r.param("_c"));
        synchronized (points) {
            points.addAll((ArrayNode) body);
        }
        return Response.json(200, Router.JSON.createObjectNode().put("received", body.size()));
    }

    private ArrayNode points(String collectorId) {
        return received.computeIfAbsent(String.valueOf(collectorId), id -> Router.JSON.createArrayNode());
    }
}
