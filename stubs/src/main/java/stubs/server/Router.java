/*
 * Part of the stand-in for the outside servers that the project's adapters call (see StandIn).
 * Not a copy of any server: a small router on the JDK's built-in HTTP server. A route is an HTTP
 * method plus a regular expression that must match the whole (decoded) request path; the first
 * matching route answers. No matching path gives 404, a matching path with another method 405,
 * an exception in a handler 500. Every request is logged to stdout as "<role> METHOD path -> status".
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Router implements HttpHandler {

    static final ObjectMapper JSON = new ObjectMapper();

    interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final String role;
    private final List<Route> routes = new ArrayList<>();

    Router(String role) {
        this.role = role;
    }

    Router add(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = Response.json(404, error("no route for " + request.path));
            for (Route route : routes) {
                Matcher m = route.path.matcher(request.path);
                if (!m.matches()) {
                    continue;
                }
                if (!route.method.equalsIgnoreCase(request.method)) {
                    response = Response.json(405, error("method not allowed"));
                    continue;
                }
                request.match = m;
                response = route.handler.handle(request);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.json(500, error(String.valueOf(e)));
        }
        System.out.println(role + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.status);
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static ObjectNode error(String error) {
        return JSON.createObjectNode().put("error", error);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One request: method, decoded path, query and form parameters (first value wins), headers, body. */
    static final class Request {
        final String method;
        final String path;
        final String body;
        final Map<String, String> params = new HashMap<>();
        final HttpExchange exchange;
        Matcher match;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(name, value);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** "http://" + the Host header the caller sent (so URLs in answers use the caller's name for us). */
        String baseUrl() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }

        /** {user, password} from "Authorization: Basic base64(user:password)", or null. */
        String[] basic() {
            String value = header("Authorization");
            if (value == null || !value.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            try {
                String pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** The token from "Authorization: HZN <token>" or "Authorization: Bearer <token>", or null. */
        String token() {
            String value = header("Authorization");
            if (value == null) {
                return null;
            }
            for (String scheme : new String[] { "HZN ", "Bearer " }) {
                if (value.regionMatches(true, 0, scheme, 0, scheme.length())) {
                    return value.substring(scheme.length()).trim();
                }
            }
            return null;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, String body) {
            this(status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, JsonNode body) {
            return new Response(status, "application/json", body.toString());
        }

        static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body);
        }

        static Response html(int status, String body) {
            return new Response(status, "text/html; charset=utf-8", body);
        }

        static Response empty(int status) {
            return new Response(status, null, (String) null);
        }

        static Response redirect(String location) {
            Response r = empty(302);
            r.headers.put("Location", location);
            return r;
        }
    }
}
