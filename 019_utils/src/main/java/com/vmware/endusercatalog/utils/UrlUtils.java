/*
 * Static helpers that fill "{name}" placeholders in URI templates, build absolute URLs from a
 * servlet request, and encode or decode URL text. The buildUrlWithBaseAndPath overloads all end in
 * the five-argument form. The boolean form parses the request's query string into name/value
 * pairs, and the four-argument form passes a null list. The five-argument form starts from the
 * request's scheme, server name, port and context path, then applies scheme and port overrides
 * last, so a non-null override wins. buildBaseUrl follows the same steps without a path or
 * parameters, and builder failures are rethrown as the unchecked UrlBuilderException.
 */
package com.vmware.endusercatalog.utils;

import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriUtils;

/**
 * This class is a utility for url processing
 */
public final class UrlUtils {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(UrlUtils.class);

    /**
     * The prefix and suffix wrap a parameter name, so "user" is looked up as "{user}" in the
     * template.
     */
    private static final String URL_TEMPLATE_DELIMITER_PREFIX = "{";
    private static final String URL_TEMPLATE_DELIMITER_SUFFIX = "}";

    // stands in for a missing parameter list
    private static final List<NameValuePair> NULL_PARAMETERS = null;

    public static final String SCHEME_FROM_REQUEST = "https";
    /**
     * Passed as urlPort, this null keeps the request's own port, because the builders only
     * override the port when the argument is non-null.
     */
    public static final Integer PORT_FROM_REQUEST = null;
    public static final String URL_PATH_DELIMITER = "/";

    private UrlUtils() {
    }

    /**
     * This method provides replacing URI template with real values
     *
     * @param templateUri match strings e.g.
     *                    {@code /some/template/with/{user}/name/{surname}/path/}
     * @param paramName   parameter name
     * @param paramValue  parameter values
     * @return string {@code /some/template/with/objectUser/name/objectSurname/path/}
     */
    public static String replaceUriTemplateParams(String templateUri, String paramName, String paramValue) {

        // Each failed check throws IllegalArgumentException with its message. Empty strings pass,
        // so an empty paramName looks for the literal "{}".
        Preconditions.checkArgument(templateUri != null, "Template URI can't null");
        Preconditions.checkArgument(paramName != null, "Param name can't null");
        Preconditions.checkArgument(paramValue != null, "Param value can't null");

        final String template = URL_TEMPLATE_DELIMITER_PREFIX + paramName + URL_TEMPLATE_DELIMITER_SUFFIX;

        // String.replace is literal, not regex, and replaces every occurrence: "/a/{id}/b/{id}"
        // with id "7" gives "/a/7/b/7". If the placeholder is absent, the template comes back
        // unchanged.
        return templateUri.replace(template, paramValue);
    }

    /**
     * This method provides replacing URI template with real values
     * If {@code templateUri} is empty or {@code keyValuePairs} is null it throws {@code IllegalArgumentException}
     *
     * @param templateUri   match string e.g.
     *                      /some/template/with/{user}/name/{surname}/path/
     * @param keyValuePairs map of values with keys e.g. user/some-user surname/name
     * @return string /some/template/with/objectUser/name/objectSurname/path/
     */
    public static String replaceUriTemplateParams(String templateUri, Map<String, String> keyValuePairs) {

        // Spring's isEmpty is true for both null and "", so both are rejected. An empty map is
        // allowed and returns the template unchanged.
        Preconditions.checkArgument(!StringUtils.isEmpty(templateUri), "Template URI can't be empty");
        Preconditions.checkArgument(!Objects.isNull(keyValuePairs), "ParamNameValuePairs can't null");

        final StringBuilder response = new StringBuilder(templateUri);
        // Entries are applied one at a time in the map's iteration order, each rewriting the whole
        // buffer. A value that itself contains "{other}" can therefore be replaced by a later
        // entry. A null value makes String.replace throw NullPointerException.
        keyValuePairs.forEach((key, value) -> {
            final String template = URL_TEMPLATE_DELIMITER_PREFIX + key + URL_TEMPLATE_DELIMITER_SUFFIX;
            String out = response.toString().replace(template, value);
            response.delete(0, response.length());
            response.append(out);
        });
        return response.toString();
    }

    public static String buildUrlWithBaseAndPath(HttpServletRequest request,
                                                 final String path,
                                                 final String urlScheme,
                                                 final Integer urlPort) {

        return buildUrlWithBaseAndPath(request, path, urlScheme, urlPort, NULL_PARAMETERS);
    }

    public static String buildUrlWithBaseAndPath(HttpServletRequest request,
                                                 final String path,
                                                 final String urlScheme,
                                                 final Integer urlPort,
                                                 final List<NameValuePair> parameters) {

        // Request values are set first as defaults. The path becomes the context path plus the
        // given path, joined with exactly one added slash when needed.
        final URIBuilder uriBuilder = new URIBuilder()
                .setScheme(request.getScheme())
                .setHost(request.getServerName())
                .setPort(request.getServerPort())
                .setPath(appendPathWithLeadingSlash(request.getContextPath(), path));
        // A null or empty list leaves the URL without a query string.
        if (parameters != null && !parameters.isEmpty()) {
            uriBuilder.setParameters(parameters);
        }

        if (urlScheme != null) {
            uriBuilder.setScheme(urlScheme);
        }
        if (urlPort != null) {
            uriBuilder.setPort(urlPort);
        }

        try {
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw new UrlBuilderException(e);
        }
    }

    public static String buildUrlWithBaseAndPath(HttpServletRequest request,
                                                 final String path,
                                                 final String urlScheme,
                                                 final Integer urlPort,
                                                 boolean includeQueryParams) {

        if (includeQueryParams) {
            // A request without a query string (null) falls through to the form without
            // parameters. Otherwise the raw query is decoded as UTF-8 into pairs, which the
            // builder encodes again.
            String queryStr = request.getQueryString();
            if (Objects.nonNull(queryStr)) {
                return buildUrlWithBaseAndPath(
                        request,
                        path,
                        urlScheme,
                        urlPort,
                        URLEncodedUtils.parse(request.getQueryString(), Charset.forName("UTF-8")));
            }
        }
        return buildUrlWithBaseAndPath(request, path, urlScheme, urlPort);
    }

    public static String buildBaseUrl(HttpServletRequest request,
                                      final String urlScheme, final Integer urlPort) {

        // The path is only the context path, which is "" for an application at the root.
        final URIBuilder uriBuilder = new URIBuilder()
                .setScheme(request.getScheme())
                .setHost(request.getServerName())
                .setPort(request.getServerPort())
                .setPath(request.getContextPath());

        if (urlScheme != null) {
            uriBuilder.setScheme(urlScheme);
        }
        if (urlPort != null) {
            uriBuilder.setPort(urlPort);
        }

        try {
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            throw new UrlBuilderException(e);
        }
    }



    /**
     * A non-empty path is required: charAt(0) throws on "", and a null path throws
     * NullPointerException. With context "/app", both "home" and "/home" give "/app/home".
     */
    private static String appendPathWithLeadingSlash(String contextPath, String path) {
        StringBuilder result = new StringBuilder(contextPath);
        if (path.charAt(0) != URL_PATH_DELIMITER.charAt(0)) {
            result.append(URL_PATH_DELIMITER.charAt(0));
        }
        return result.append(path).toString();
    }



    public static String buildRequestUri(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        // replaceFirst reads the context path as a regex. With "/app", "/app/items/1" becomes
        // "/items/1". A root context ("") matches the empty start, so the URI is returned as is.
        return requestUri.replaceFirst(request.getContextPath(), "");
    }

    public static boolean isAbsoluteUrl(String url) throws URISyntaxException {
        // True only when the URI has a scheme, so "//host/x" and "/x" are not absolute. Malformed
        // input throws URISyntaxException to the caller.
        return new URI(url).isAbsolute();
    }

    public static boolean isValidUrl(String url) {
        String regex = "(http://|https://).*";
        return Pattern.matches(regex, url);
    }

    public static String urlEncode(String param){
        try {
            // This is form encoding: a space becomes "+" and reserved characters such as "/" and
            // "&" are percent-encoded. UTF-8 is always available, so the fallback that logs and
            // returns the input unchanged should not be reached in practice.
            return URLEncoder.encode(param, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            return param;
        }
    }

    public static String urlDecode(String param){
        try {
            // This form decoding turns "+" back into a space, which matches what urlEncode
            // produces.
            return URLDecoder.decode(param, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(), e);
            return param;
        }
    }

    public static String encodeQuery(String query){
        // Spring's encodeQuery percent-encodes only the characters not allowed in a URI query,
        // keeping "&" and "=" and encoding a space as "%20". urlEncode, by contrast, also encodes
        // the separators.
        return UriUtils.encodeQuery(query, StandardCharsets.UTF_8);
    }

    public static String decode(String query){
        // Spring's decode resolves %XX sequences but leaves "+" as is. A malformed escape throws
        // IllegalArgumentException.
        return UriUtils.decode(query, StandardCharsets.UTF_8);
    }
}
