package com.vmware.endusercatalog.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public final class AdminConsoleLaunchUtils {
    // This is the path from the console to the page to configure IDM integration
    public static final String AIRWATCH_IDM_INTEGRATION_PATH = "/AirWatch/%23/AirWatch/Settings/ExternalDirectoryIntegration";
    public static final String ORIGINATION_URL = "ORIGINATION_URL";

    // Empty static String to return if no match for the origination url against the
    // expected format
    static final String NO_IDM_INTEGRATION_URL = "";

    // Launch from console to the EUC microservice has an origination URL cookie.
    // It has a specific format and we use this here to peel off the origin to form the URL
    // of the IDM integration page in the console.
    private static final Pattern ADMIN_CONSOLE_LAUNCH_FROM_AIRWATCH_URL_PATTERN =
            Pattern.compile("^(?<origin>(http://|https://)[\\w\\.-]*(:[0-9]*)?)/AirWatch/aa/#/hubconfigurations$");

    private static final String AIRWATCH_CONSOLE_URL_GROUP_NAME = "origin";

    private AdminConsoleLaunchUtils() {
    }

    /**
     * Returns the console origin (scheme, host and optional port) followed by the IDM integration
     * path. Blank or non-matching input gives the empty string.
     */
    public static String getAirwatchConsoleIdmIntegrationUrl(final String originationUrl) {
        if (StringUtils.hasText(originationUrl)) {
            final Matcher matcher = ADMIN_CONSOLE_LAUNCH_FROM_AIRWATCH_URL_PATTERN
                    .matcher(originationUrl);
            // The pattern is anchored with ^ and $, so find() succeeds only when the whole value
            // matches. A trailing slash or a query string gives no match.
            if (matcher.find()) {
                return matcher.group(AIRWATCH_CONSOLE_URL_GROUP_NAME) + AIRWATCH_IDM_INTEGRATION_PATH;
            }
        }
        return NO_IDM_INTEGRATION_URL;
    }

    /**
     * A missing cookie gives the same empty result as a cookie that does not match.
     */
    public static String getAirwatchConsoleIdmIntegrationUrl(HttpServletRequest request) {
        return WebUtils.getCookieValue(request, ORIGINATION_URL)
                .map(AdminConsoleLaunchUtils::getAirwatchConsoleIdmIntegrationUrl)
                .orElse(NO_IDM_INTEGRATION_URL);
    }
}
