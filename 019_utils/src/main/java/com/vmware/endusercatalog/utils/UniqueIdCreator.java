/*
 * Derives a cache id by hashing tenant code, user identifier, device UDID and device type with
 * SHA-512, then Base64-encoding the 64-byte digest and URL-encoding the result through UrlUtils.
 */
package com.vmware.endusercatalog.utils;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

public final class UniqueIdCreator {
    private static final String EMPTY_STRING = "";

    private UniqueIdCreator() { }

    public static String createCacheId(final String tenantCode, final String userIdentifier,
                                       final String deviceUdid, final String deviceType) {
        // Tenant code and user identifier are required; a null throws IllegalArgumentException.
        Preconditions.checkArgument(tenantCode != null, "Tenant code is null.");
        Preconditions.checkArgument(userIdentifier != null, "User identifier  is null.");

        final Hasher hasher = Hashing.sha512().newHasher();
        hasher.putBytes(tenantCode.getBytes(StandardCharsets.UTF_8));
        hasher.putBytes(userIdentifier.getBytes(StandardCharsets.UTF_8));
        // A null, empty or blank UDID or device type adds no bytes, so all of those cases give the
        // same id.
        hasher.putBytes(StringUtils.defaultIfBlank(deviceUdid, EMPTY_STRING).getBytes(StandardCharsets.UTF_8));
        hasher.putBytes(StringUtils.defaultIfBlank(deviceType, EMPTY_STRING).getBytes(StandardCharsets.UTF_8));

        return UrlUtils.urlEncode(Base64.getEncoder().encodeToString(hasher.hash().asBytes()));
    }
}
