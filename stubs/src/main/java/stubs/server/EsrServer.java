/*
 * Stand-in for the ESR download service (role "esr", URL euc.esr.root.url) that the project's
 * EsrServiceImpl calls for the download link of an app's latest release. Written only from that
 * caller; every answer comes from the releases in the data file's "esr" section.
 *
 * Routes:
 *   GET /esr/services/api/platforms/{platform}/oems/{oem}/apps/{appId}/latest?osVersion=[&appVersion=]
 *       -> 302 Location: the "downloadUrl" of the highest "version" among the releases of that platform,
 *          oem and app whose "minOsVersion" is at most osVersion (and, with appVersion, whose version is
 *          above it); 404 when there is none, 400 without osVersion.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;

import stubs.server.Router.Request;
import stubs.server.Router.Response;

final class EsrServer {

    private final Data data;

    EsrServer(Data data) {
        this.data = data;
    }

    Router router() {
        return new Router("esr")
                .add("GET", "/esr/services/api/platforms/([^/]+)/oems/([^/]+)/apps/([^/]+)/latest", this::latest);
    }

    private Response latest(Request r) {
        String osVersion = r.param("osVersion");
        if (osVersion == null || osVersion.isEmpty()) {
            return Response.json(400, Router.error("osVersion required"));
        }
        String appVersion = r.param("appVersion");
        JsonNode latest = null;
        for (JsonNode release : data.root.path("esr").path("releases")) {
            if (release.path("platform").asText().equalsIgnoreCase(r.match.group(1))
                    && release.path("oem").asText().equalsIgnoreCase(r.match.group(2))
                    && release.path("appId").asText().equals(r.match.group(3))
                    && compare(release.path("minOsVersion").asText("0"), osVersion) <= 0
                    && (appVersion == null || compare(release.path("version").asText(), appVersion) > 0)
                    && (latest == null || compare(release.path("version").asText(), latest.path("version").asText()) > 0)) {
                latest = release;
            }
        }
        if (latest == null) {
            return Response.json(404, Router.error("no release"));
        }
        return Response.redirect(latest.path("downloadUrl").asText());
    }

    /** Compares dotted version numbers part by part ("10.2" > "9.12"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
