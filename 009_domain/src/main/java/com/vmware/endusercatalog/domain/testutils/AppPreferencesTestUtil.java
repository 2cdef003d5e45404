/*
 * Test helper that builds a mutable favorite-order map with a single entry holding the given order
 * under DeviceType.BROWSER; for example, 3 yields {BROWSER=3}.
 */
package com.vmware.endusercatalog.domain.testutils;

import com.vmware.endusercatalog.domain.DeviceType;

import java.util.HashMap;
import java.util.Map;

public final class AppPreferencesTestUtil {

    private AppPreferencesTestUtil() {

    }

    public static Map<DeviceType, Integer> setFavoriteOrder(int favoriteOrder) {
        Map<DeviceType, Integer> favoriteOrderPerPlatform = new HashMap<>();
        favoriteOrderPerPlatform.put(DeviceType.BROWSER, favoriteOrder);
        return favoriteOrderPerPlatform;
    }
}
