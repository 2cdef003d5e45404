/*
 * Holds one app's rating summary and writes it as a row of a CSV report through an Apache Commons
 * CSVPrinter. The static printCsvHeaders writes the header row from localized message keys, and
 * printCsvRecord writes one record's values. The order of the header keys matches the order of the
 * record values. Both methods go through one shared helper, which turns a write failure into
 * AppRatingCsvReportException.
 */
package com.vmware.endusercatalog.domain.apprating;

import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.exception.AppRatingCsvReportException;
import com.vmware.endusercatalog.localization.Messages;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVPrinter;

@lombok.Builder(builderClassName = "Builder")
@lombok.Getter
@lombok.ToString
public class ConsolidatedAppRatingRecord {
    
    public static final String APP_NAME_KEY = "appRating.app.name";
    public static final String APP_ID_KEY = "appRating.app.id";
    public static final String APP_PLATFORM_KEY = "appRating.platform";
    public static final String APP_VERSION_KEY = "appRating.app.version";
    public static final String APP_TYPE_KEY = "appRating.app.type";
    public static final String APP_CATALOG_PROVIDER_KEY = "appRating.catalog.provider";
    public static final String APP_LIKES_KEY = "appRating.likes";
    public static final String APP_DISLIKES_KEY = "appRating.dislikes";
    
    /**
     * Columns are positional, so this key order must stay in step with the value list in
     * printCsvRecord; reordering only one side would put values under the wrong headers.
     */
    private static final List<String> CONSOLIDATE_APP_RATING_REPORT_HEADER_KEYS = Arrays.asList(
            APP_NAME_KEY, 
            APP_ID_KEY, 
            APP_PLATFORM_KEY, 
            APP_VERSION_KEY, 
            APP_TYPE_KEY, 
            APP_CATALOG_PROVIDER_KEY, 
            APP_LIKES_KEY, 
            APP_DISLIKES_KEY);
    
    /**
     * The display string returned by getName, not the constant name, is what fills the catalog
     * provider column, so IDM is written as its longer name.
     */
    public enum CatalogSource {
        UEM("UEM"), IDM("VMware Identity Manager");
        
        private String name;
        
        private CatalogSource(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
    }
    
    private String appId;
    private String appName;
    private String appVersion;
    private String appType;
    private DevicePlatformType devicePlatformType;
    private CatalogSource catalogSource;
    private AppRatingStatisticsData appRatingStatisticsData;
    
    public static void printCsvHeaders(final CSVPrinter csvPrinter, final Messages messages) {
        // Each key is resolved through messages in list order, so the header row always has eight
        // cells in the same order as a record row.
        final List<String> localizedCsvHeaders = CONSOLIDATE_APP_RATING_REPORT_HEADER_KEYS.stream()
                .map(key -> messages.getLocalizedMessage(key))
                .collect(Collectors.toList());
        printCsvRecordValues(csvPrinter, localizedCsvHeaders);
    }
    
    public void printCsvRecord(final CSVPrinter csvPrinter) {
        final AppRatingStatisticsData statsData = getAppRatingStatisticsData();
        // A record with no platform gets a null cell here instead of failing; a set platform is
        // written as its enum constant name and is not localized.
        final String devicePlatformTypeName = Optional.ofNullable(getDevicePlatformType())
                .map(DevicePlatformType::name)
                .orElse(null);
        
        // catalogSource and appRatingStatisticsData are read without a null check, so both must be
        // set on the builder or this line throws NullPointerException.
        final List<String> csvRecordValues = Arrays.asList(
                getAppName(),
                getAppId(),
                devicePlatformTypeName,
                getAppVersion(),
                getAppType(),
                getCatalogSource().getName(),
                String.valueOf(statsData.getLikes()),
                String.valueOf(statsData.getDislikes()));
        printCsvRecordValues(csvPrinter, csvRecordValues);
    }
    
    /**
     * printRecord declares IOException, and this method declares nothing, so the wrapping
     * exception must be unchecked; callers see AppRatingCsvReportException, not IOException.
     */
    private static void printCsvRecordValues(final CSVPrinter csvPrinter, final List<String> values) {
        try {
            csvPrinter.printRecord(values);
        } catch (final IOException ioe) {
            throw new AppRatingCsvReportException(ioe);
        }
    }
}
