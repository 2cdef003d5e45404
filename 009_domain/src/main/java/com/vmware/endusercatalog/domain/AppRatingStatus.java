/*
 * Maps each rating status to a signed int (LIKE 1, DISLIKE -1, NONE 0) and back again through a
 * lookup table that is filled once at class load.
 */
package com.vmware.endusercatalog.domain;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/** Enumeration of Application rating status.
 */
public enum AppRatingStatus {
    LIKE(1),
    DISLIKE(-1),
    NONE(0);

    final private int value;

    AppRatingStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, AppRatingStatus> APP_RATING_STATUSES = new HashMap<>();

    static {
        EnumSet<AppRatingStatus> appRatingStatuses  = EnumSet.allOf(AppRatingStatus.class);
        appRatingStatuses.forEach(appRatingStatus -> APP_RATING_STATUSES.put(appRatingStatus.value, appRatingStatus));
    }

    /**
     * Returns null, not NONE, for any int other than -1, 0 and 1, for example 2.
     */
    public static AppRatingStatus getAppRatingStatus(int value) {
        return APP_RATING_STATUSES.get(value);
    }
}
