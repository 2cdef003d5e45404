/*
 * Builds and parses the identifier of a catalog app. The constructor joins the adapter type, the
 * adapter's app id, the app type and the subtype with hyphens and URL-encodes the result.
 * createAppKey does the reverse: it URL-decodes a stored id, splits it with a regex and calls the
 * constructor again. Equality, hashing and toString use only that id.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.UrlUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Getter
@ToString(of = { "appId" })
@EqualsAndHashCode(of = { "appId" })
public class AppKey implements Serializable, Comparable<AppKey> {
    public static final char HYPHEN = '-';
    // Group 1 cannot contain a hyphen, but the greedy later groups can. The split therefore falls
    // at the first hyphen and the last two: decoded text A-b-c-d-e gives A, b-c, d and e.
    private static final Pattern APP_ID_PATTERN = Pattern.compile(
            "([\\S&&[^" + HYPHEN + "]]+)([" + HYPHEN + "])([\\S]+)([" + HYPHEN + "])([\\S]+)([" + HYPHEN + "])([\\S]+)");
    private static final long serialVersionUID = 6333481527618764089L;

    private final String appId;

    private final AppType appType;

    private final AppSubType appSubType;

    private final AdapterType adapterType;

    private final String adapterAppId;

    private final String appName;

    public AppKey(AdapterType adapterType, String adapterAppId, AppType appType, AppSubType appSubType, String appName) {
        Preconditions.checkArgument(adapterType != null, "AdapterType is null.");
        Preconditions.checkArgument(adapterAppId != null, "AppId is null.");
        Preconditions.checkArgument(appType != null, "AppType is null.");

        this.adapterAppId = adapterAppId;
        this.adapterType = adapterType;
        this.appType = appType;
        // A null subtype becomes UNKNOWN, so the id always has four hyphen-joined parts and can be
        // parsed back.
        this.appSubType = appSubType != null ? appSubType : AppSubType.UNKNOWN;
        this.appId = createAppId(adapterType, adapterAppId, this.appType.getName(), this.appSubType.getName());
        this.appName = appName;
    }

    public static AppKey createAppKey(String appId, String appName) {
        Preconditions.checkArgument(appId != null, "App Id can't be null");
        try {
            // Ids are stored URL-encoded by createAppId, so they are decoded before matching.
            String decodedAppId = URLDecoder.decode(appId, StandardCharsets.UTF_8.name());
            Matcher matcher = APP_ID_PATTERN.matcher(decodedAppId);
            if (!matcher.matches()) {
                throw new IllegalArgumentException(String.format("AppId %s format is invalid.", appId));
            }

            // AdapterType.valueOf throws IllegalArgumentException when group 1 is not an exact
            // constant name.
            return new AppKey(AdapterType.valueOf(matcher.group(1)), matcher.group(3),
                    AppType.getAppType(matcher.group(5)), AppSubType.getAppSubType(matcher.group(7)), appName);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this path is not expected to
            // run.
            throw new UnsupportedOperationException(e);
        }
    }

    public static AppKey createAppKey(String appId) {
        return createAppKey(appId, null);
    }

    public AppKey(AdapterType adapterType, String adapterAppId, AppType appType, AppSubType appSubType) {
        this(adapterType, adapterAppId, appType, appSubType, null);
    }

    // Adapter type uses its enum name, which createAppKey reads back with valueOf. The two type
    // arguments use getName, which the AppType and AppSubType lookups read back.
    private static String createAppId(AdapterType adapterType, String adapterAppId, String appType, String appSubType) {
        return UrlUtils.urlEncode(
                new StringBuilder(adapterType.name())
                        .append(HYPHEN).append(adapterAppId)
                        .append(HYPHEN).append(appType)
                        .append(HYPHEN).append(appSubType)
                        .toString()
        );
    }

    @Override
    public int compareTo(AppKey o) {
        // Orders by the concatenated string forms of the four parts rather than by appId, and
        // ignores appName.
        return (adapterType + adapterAppId + appType + appSubType)
                .compareTo(o.getAdapterType() + o.getAdapterAppId() + o.getAppType() + o.getAppSubType());
    }

}
