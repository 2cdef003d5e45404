/*
 * Holds constants shared by the app rating code: a data delimiter, a prefix for rating lock names,
 * fixed concurrency limits for purging and for report generation, and the CSV content type.
 */
package com.vmware.endusercatalog.api.service;

/**
 * Static constants useful for usage in app rating functionality.
 */
public final class AppRatingConstants {

    private AppRatingConstants() {

    }

    public static final String APP_RATING_DATA_DELIMITER = ":";
    public static final String LOCK_NAME_PREFIX = "appRating:";
    public static final int APP_RATING_DATA_PURGE_CONCURRENCY = 2;
    public static final int APP_RATING_REPORT_GENERATION_MAX_CONCURRENCY = 2;
    public static final String TEXT_CSV_CONTENT_TYPE = "text/csv";
}
