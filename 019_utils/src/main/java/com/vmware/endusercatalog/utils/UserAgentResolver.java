/*
 * Classifies user-agent strings as the native "awjade" client or a browser, by platform (Android,
 * iOS, hub) and by client version. resolveUserAgent merges the header with the value of the
 * "AWJADE" cookie, so later checks also recognise clients that identify through the cookie; the
 * request form of isHubApp does this merge itself. Version checks read "awjade/M.N" through one
 * regex and compare either "M.N" as a BigDecimal or the single major digit M as an int. The checks
 * are case-sensitive substring or regex tests, and most throw NullPointerException on a null
 * agent.
 */
package com.vmware.endusercatalog.utils;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;

/**
 * This class provides helper methods for analyzing and extracting information about used user agents.
 */
public final class UserAgentResolver {

    public static final String AWJADE = "awjade";

    // Jade version beginnings
    public static final int JADE_V1_MAJOR = 1;
    public static final int JADE_V1_MINOR = 0;

    // Garnet version beginnings
    public static final int JADE_V2_1_MINOR = 1;
    public static final int JADE_V2_2_MINOR = 2;
    /**
     * These version strings concatenate to "1.0", "2.0", "2.1", "2.2", "3.0", "3.1" and "3.2".
     * They are parsed as BigDecimal thresholds and embedded in the agent constants below, such as
     * "awjade/1.0".
     */
    public static final String JADE_V1 = JADE_V1_MAJOR + "." + JADE_V1_MINOR;
    public static final int JADE_V2_MAJOR = 2;
    public static final int JADE_V2_MINOR = 0;
    public static final int JADE_V3_MAJOR = 3;
    public static final int JADE_V3_0_MINOR = 0;
    public static final int JADE_V3_1_MINOR = 1;
    public static final int JADE_V3_2_MINOR = 2;
    public static final String JADE_V2 = JADE_V2_MAJOR + "." + JADE_V2_MINOR;
    public static final String JADE_V2_1 = JADE_V2_MAJOR + "." + JADE_V2_1_MINOR;
    public static final String JADE_V2_2 = JADE_V2_MAJOR + "." + JADE_V2_2_MINOR;
    public static final String JADE_V3_0 = JADE_V3_MAJOR + "." + JADE_V3_0_MINOR;
    public static final String JADE_V3_1 = JADE_V3_MAJOR + "." + JADE_V3_1_MINOR;
    public static final String JADE_V3_2 = JADE_V3_MAJOR + "." + JADE_V3_2_MINOR;

    public static final String JADE_USER_AGENT = AWJADE + "/" + JADE_V1;
    public static final String GARNET_USER_AGENT = AWJADE + "/" + JADE_V2;
    public static final String AWJADE_2_2_USER_AGENT = AWJADE + "/" + JADE_V2_2;
    public static final String AWJADE_3_0_USER_AGENT = AWJADE + "/" + JADE_V3_0;

    /**
     * The cookie name "AWJADE". WebUtils.getCookie compares cookie names case-insensitively.
     */
    public static final String AWJADE_COOKIE_NAME = AWJADE.toUpperCase();

    public static final String DOCKED_MODE_PATTERN = "docked=true";
    public static final String WS1_USER_AGENT = AWJADE;
    public static final String HUB_USER_AGENT = AWJADE + " (HubApp)";
    public static final String BROWSER_USER_AGENT = "";

    /**
     * Matches "awjade/" followed by one digit, a dot and one digit, bounded by non-word
     * characters. Group 1 is "M.N", group 2 is M and group 3 is N. Two-digit parts fail:
     * "awjade/2.10" and "awjade/10.0" do not match.
     */
    private static final String NATIVE_APP_UA_REGEX = "(?:\\bawjade/((\\d)\\.(\\d))\\b)";
    private static final Pattern NATIVE_APP_UA_PATTERN = Pattern.compile(NATIVE_APP_UA_REGEX);
    /**
     * Used with String.matches, so the whole cookie value must be "Windows10" or start with
     * "awjade". The (?i) flag, scoped to the group, makes both alternatives case-insensitive.
     */
    private static final String WINDOWS_UA_COOKIE_REGEX = "(?:(?i)Windows10|awjade.*)";
    private static final Pattern ANDROID_UA_PATTERN = Pattern.compile("(?i).*" + "Android" + ".*");
    /**
     * Used with find, so "ipad", "ipod" or "iphone" anywhere, in any case, matches.
     */
    private static final Pattern IOS_UA_PATTERN = Pattern.compile("(?i).*" + "ipad|ipod|iphone" + ".*");
    private static final Pattern HUB_UA_PATTERN = Pattern.compile("HubApp", Pattern.CASE_INSENSITIVE);

    private UserAgentResolver() {}

    /**
     * Appends the user-agent information carried in the jade cookie to the user-agent header.
     * @param userAgentHeader user-agent in the request header
     * @param cookieOptional optional cookie from the jade client
     * @return user-agent header, appended with the cookie value if the cookie is Windows10 or awjade
     */
    public static String resolveUserAgent(final String userAgentHeader, final Optional<Cookie> cookieOptional) {
        // An absent cookie returns the header unchanged. An empty or non-matching cookie value
        // maps to null, which also falls back to the header. "Windows10" appends "awjade/1.0", and
        // any other accepted value is appended as is, so "Mozilla/5.0" plus cookie "awjade/2.2"
        // gives "Mozilla/5.0 awjade/2.2".
        return cookieOptional.map(cookie -> {
            String jadeCookie = cookie.getValue();
            if(StringUtils.isEmpty(jadeCookie) || !jadeCookie.matches(WINDOWS_UA_COOKIE_REGEX)) {
                return null;
            }
            if("Windows10".equalsIgnoreCase(jadeCookie)){
                return userAgentHeader + " " + JADE_USER_AGENT;
            }
            return userAgentHeader + " " + jadeCookie;
        }).orElse(userAgentHeader);
    }

    private static boolean contains(final String userAgent, final String substring) {
        return userAgent.contains(substring);
    }

    public static boolean isNativeApp(final String userAgent) {
        return contains(userAgent, AWJADE);
    }

    public static boolean isHubApp(final String userAgent) {
        // hasText rejects null and blank agents before the substring test could throw. Both
        // "awjade" and "HubApp" (in any case) must be present.
        return StringUtils.hasText(userAgent) && isNativeApp(userAgent) && HUB_UA_PATTERN.matcher(userAgent).find();
    }

    public static boolean isHubApp(final HttpServletRequest request) {
        // The cookie is merged first, so a hub client identified only by its cookie value still
        // counts.
        String userAgent = resolveUserAgent(request.getHeader(HttpHeaders.USER_AGENT), WebUtils.getCookie(request, AWJADE_COOKIE_NAME));
        return isHubApp(userAgent);
    }

    public static boolean isBrowser(final String userAgent) {
        return !isNativeApp(userAgent);
    }

    public static boolean isWS1AppV1(final String userAgent) {
        return contains(userAgent, UserAgentResolver.JADE_USER_AGENT);
    }

    public static boolean isNativeAppInDockedMode(final String userAgent) {
        return isNativeApp(userAgent) && contains(userAgent, DOCKED_MODE_PATTERN);
    }

    /**
     * This is an exact substring test for "awjade/2.0", so "awjade/2.1" does not count; use the
     * "AndAbove" checks for ranges.
     */
    public static boolean isWS1AppV2(final String userAgent) {
        return contains(userAgent, UserAgentResolver.GARNET_USER_AGENT);
    }

    public static boolean isAndroidApp(final String userAgent) {
        final Matcher matcher = ANDROID_UA_PATTERN.matcher(userAgent);
        // The platform token alone is not enough; the agent must also contain "awjade".
        if (matcher.find()) {
            return isNativeApp(userAgent);
        }
        return false;
    }

    public static boolean isIosApp(final String userAgent) {
        final Matcher matcher = IOS_UA_PATTERN.matcher(userAgent);
        if (matcher.find()) {
            return isNativeApp(userAgent);
        }
        return false;
    }

    public static boolean isNativeAppVersionIsEqualOrAbove(final String userAgent, final BigDecimal version) {
        final Matcher matcher = NATIVE_APP_UA_PATTERN.matcher(userAgent);
        // The pattern always has three groups, so after a successful find the count check always
        // holds. BigDecimal.compareTo ignores scale, so "awjade/2.2" against 2.1 is true, and
        // "awjade/3.0" against "3.0" is equal and also true.
        if (matcher.find() && matcher.groupCount() >= 2) {
            try {
                BigDecimal userAgentVersion = new BigDecimal(matcher.group(1));
                return userAgentVersion.compareTo(version) >= 0 ;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean isNativeAppVersionIsEqualOrAbove(final String userAgent, final int majorVersion) {
        final Matcher matcher = NATIVE_APP_UA_PATTERN.matcher(userAgent);
        if (matcher.find() && matcher.groupCount() >= 3) {
            int userAgentMajorVersion;
            try {
                // Group 2 is the single major digit, so "awjade/3.1" with majorVersion 1 gives 3
                // >= 1, which is true. When there is no match, the result is false rather than -1.
                userAgentMajorVersion = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                userAgentMajorVersion = -1;
            }
            return userAgentMajorVersion >= majorVersion;
        }
        return false;
    }

    public static boolean isJadeAndAbove(final String userAgent) {
        // True for any matching "awjade/M.N" with M of at least 1, so "awjade/0.9" or an agent
        // without a version is false.
        return isNativeAppVersionIsEqualOrAbove(userAgent, JADE_V1_MAJOR);
    }

    public static boolean isGarnetAndAbove(final String userAgent) {
        return isNativeAppVersionIsEqualOrAbove(userAgent, new BigDecimal(JADE_V2));
    }

    public static boolean isGarnet21AndAbove(final String userAgent) {
        return isNativeAppVersionIsEqualOrAbove(userAgent, new BigDecimal(JADE_V2_1));
    }

    public static boolean isGarnet22AndAbove(final String userAgent) {
        return isNativeAppVersionIsEqualOrAbove(userAgent, new BigDecimal(JADE_V2_2));
    }

    public static boolean isGarnet30AndAbove(final String userAgent) {
        return isNativeAppVersionIsEqualOrAbove(userAgent, new BigDecimal(JADE_V3_0));
    }

    public static boolean isGarnet32AndAbove(final String userAgent) {
        return isNativeAppVersionIsEqualOrAbove(userAgent, new BigDecimal(JADE_V3_2));
    }

}
