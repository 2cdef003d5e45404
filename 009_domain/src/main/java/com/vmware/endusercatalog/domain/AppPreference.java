package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Preferences of a user for a single app, including the bookmark order per platform.
 */
@Data
@NoArgsConstructor
public class AppPreference implements Serializable {
    /**
     * Passing the negation of this flag to filterByBookmarkStatus selects the non-bookmarked
     * preferences instead.
     */
    private static final boolean INCLUDE_BOOKMARKED_PREFERENCES = true;
    private static final long serialVersionUID = 7117481069872942714L;
    private static final String INVALID_APP_PREFERENCES_STRING = "App-preferences input is mandatory";
    private static final String INVALID_DEVICE_TYPE_STRING = "Device Type input is mandatory";
    private static final String INVALID_APP_PREFERENCE_STRING = "The app-preference to be bookmarked is mandatory";
    /**
     * Marks a platform with no bookmark order. Real orders start at 0, so a "> ORDER_UNDEFINED"
     * test means "has an order".
     */
    public static final int ORDER_UNDEFINED = -1;

    private boolean favorite = false;
    private boolean launched = false;

    private boolean visible = true;

    /**
     * A null map means no order on any platform. setFavoriteOrderForPlatform creates the map on
     * first use.
     */
    private Map<DeviceType, Integer> favoriteOrderPerPlatform = null;

    // The set of platforms (device types) this app preference applies to.
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<DeviceType> applicableDeviceTypesForFavorite = null;

    /**
     * The given map and set are stored as passed. Later order updates therefore write into the
     * caller's map when it is non-null.
     */
    public AppPreference(boolean isFavorite, boolean isLaunched,
            boolean isVisible, Map<DeviceType, Integer> favoriteOrderPerPlatform,
            Set<DeviceType> applicableDeviceTypes) {
        this.favorite = isFavorite;
        this.launched = isLaunched;
        this.visible = isVisible;
        this.favoriteOrderPerPlatform = favoriteOrderPerPlatform;
        this.applicableDeviceTypesForFavorite = applicableDeviceTypes;
    }

    /**
     * @return the favorite order for the device type, or ORDER_UNDEFINED if none is set
     */
    public int getFavoriteOrderForPlatform(DeviceType deviceType) {
        // A null map and a missing platform entry both give ORDER_UNDEFINED, so callers cannot
        // tell them apart.
        if (nonNull(favoriteOrderPerPlatform) && nonNull(favoriteOrderPerPlatform.get(deviceType))) {
            return favoriteOrderPerPlatform.get(deviceType);
        }
        return ORDER_UNDEFINED;
    }

    public void resetFavoriteOrderForAllPlatforms() {
        favoriteOrderPerPlatform = null;
    }

    /**
     * An empty or null map is normalised to null. Otherwise only this platform is removed, which
     * can still leave an empty map.
     */
    public void resetFavoriteOrderForPlatform(DeviceType deviceType) {
        if (nonNull(favoriteOrderPerPlatform) && !favoriteOrderPerPlatform.isEmpty()) {
            favoriteOrderPerPlatform.remove(deviceType);
        } else {
            favoriteOrderPerPlatform = null;
        }
    }

    /**
     * Overwrites any existing order for the platform.
     */
    public void setFavoriteOrderForPlatform(DeviceType deviceType, int favoriteOrder) {
        if (Objects.isNull(favoriteOrderPerPlatform)) {
            favoriteOrderPerPlatform = new HashMap<>();
        }
        favoriteOrderPerPlatform.put(deviceType, favoriteOrder);
    }

    public Set<DeviceType> getApplicableDeviceTypes() {
        return applicableDeviceTypesForFavorite;
    }

    public void setApplicableDeviceTypes(Set<DeviceType> deviceTypes) {
        this.applicableDeviceTypesForFavorite = deviceTypes;
    }

    public void resetApplicableDeviceTypes() {
        this.applicableDeviceTypesForFavorite = null;
    }

    /**
     * @return a map of all bookmarked app preferences, keyed as in the input map
     */
    public static Map<String, AppPreference> getBookmarkedAppPreferences(Map<String, AppPreference> appPreferences) {
        return filterByBookmarkStatus(appPreferences, INCLUDE_BOOKMARKED_PREFERENCES);
    }

    /**
     * @param appPreferences  the app preferences to filter
     * @param deviceType      the deviceType
     * @return a map of all bookmarked app preferences for a device type, keyed as in the input map
     */
    public static Map<String, AppPreference> getBookmarkedAppPreferencesForDeviceType(
            Map<String, AppPreference> appPreferences, DeviceType deviceType) {
        Preconditions.checkArgument(nonNull(appPreferences), INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(deviceType), INVALID_DEVICE_TYPE_STRING);

        // Only bookmarks whose applicable device types include deviceType are kept. Null values
        // are already dropped by filterByBookmarkStatus.
        return filterByBookmarkStatus(appPreferences, INCLUDE_BOOKMARKED_PREFERENCES)
                .entrySet()
                .stream()
                .filter(appPreferenceEntry -> nonNull(appPreferenceEntry.getValue())
                        && nonNull(appPreferenceEntry.getValue().getApplicableDeviceTypes())
                        && appPreferenceEntry.getValue().getApplicableDeviceTypes().contains(deviceType))
                .collect(toMap(Entry::getKey, Entry::getValue));
    }

    /**
     * @return a map of all non-bookmarked app preferences, keyed as in the input map
     */
    public static Map<String, AppPreference> getNonBookmarkedAppPreferences(Map<String, AppPreference> appPreferences) {
        return filterByBookmarkStatus(appPreferences, !INCLUDE_BOOKMARKED_PREFERENCES);
    }

    public static List<String> getBookmarkIdsSortedByOrderForADevice(Map<String, AppPreference> appPreferences,
            DeviceType deviceType) {
        Preconditions.checkArgument(nonNull(appPreferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(deviceType),
                INVALID_DEVICE_TYPE_STRING);
        // Threshold ORDER_UNDEFINED keeps only bookmarks that have an order on this platform.
        // Unordered bookmarks are left out of the returned list.
        Map<String, AppPreference> bookmarkedApps = getBookmarkedAppsWithHigherOrderForDeviceType(appPreferences,
                deviceType, ORDER_UNDEFINED);
        // Ascending by order: orders A=2, B=0, C=1 give [B, C, A]. Entries with equal orders come
        // out in no fixed order, because the source map is a HashMap.
        return bookmarkedApps.entrySet()
                .stream()
                .sorted((entry1, entry2) -> entry1.getValue()
                        .getFavoriteOrderForPlatform(deviceType) - entry2.getValue().getFavoriteOrderForPlatform(
                        deviceType))
                .map(Entry::getKey)
                .collect(toList());
    }

    /**
     * @param appPreferences AppPreferences for the device
     * @param deviceType     the device type
     * @return the max favorite order for the deviceType
     */
    public static int getMaxBookmarkOrderForDeviceType(Map<String, AppPreference> appPreferences,
            DeviceType deviceType) {
        Preconditions.checkArgument(nonNull(appPreferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(deviceType),
                INVALID_DEVICE_TYPE_STRING);

        // Bookmarks without an order on the platform count as -1. If there are no bookmarks for
        // the platform, the result is ORDER_UNDEFINED.
        Map<String, AppPreference> bookmarkedApps = getBookmarkedAppPreferencesForDeviceType(appPreferences, deviceType);
        return bookmarkedApps.values()
                .stream()
                .max(Comparator.comparingInt(appPreference -> appPreference.getFavoriteOrderForPlatform(deviceType)))
                .map(appPreference -> appPreference.getFavoriteOrderForPlatform(deviceType))
                .orElse(ORDER_UNDEFINED);
    }

    private static Map<String, AppPreference> getBookmarkedAppsWithHigherOrderForDeviceType(
            Map<String, AppPreference> appPreferences, DeviceType deviceType, int threshold) {
        return appPreferences.entrySet().stream()
                .filter(appPreference -> isAppPreferenceBookmarkedAndOrderAboveThreshold(appPreference.getValue(),
                        deviceType, threshold))
                .collect(toMap(Entry::getKey, Entry::getValue));
    }

    private static boolean isAppPreferenceBookmarkedAndOrderAboveThreshold(AppPreference appPreference,
            DeviceType deviceType, int threshold) {
        // The order must be strictly greater than the threshold, so an entry whose order equals
        // the threshold is excluded. Null values never match.
        return nonNull(appPreference) && appPreference.isFavorite() && appPreference.getFavoriteOrderForPlatform(
                deviceType) > threshold;
    }

    /**
     * Logic to maintain the ordering. Starting value of ordering is '0'.
     * Does the following steps if the existing bookmarks are ordered for BROWSER.
     * - increase the ordering of all currently bookmarked applications.
     * - set the ordering of newly bookmarked application to '0'.
     *
     * @param allAppPreferences      All the app preferences associated with the user
     * @param preferenceToBookmark   AppPreference corresponding to newly bookmarked application
     */
    public static void updateOrdersForAddingBookmark(Map<String, AppPreference> allAppPreferences,
            AppPreference preferenceToBookmark) {
        Preconditions.checkArgument(nonNull(allAppPreferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(preferenceToBookmark),
                INVALID_APP_PREFERENCE_STRING);

        // Orders are maintained only when at least one bookmark already has a BROWSER order. Other
        // platforms are not considered here.
        if(AppPreference.isBookmarkPreferencesOrdered(allAppPreferences, DeviceType.BROWSER)) {
            // Shifts every BROWSER-ordered bookmark up by one to free slot 0. For example, 0, 1, 2
            // become 1, 2, 3, and the new bookmark then takes 0.
            incrementExistingBookmarksOrder(allAppPreferences);
            preferenceToBookmark.setFavoriteOrderForPlatform(DeviceType.BROWSER, 0);
        } else {
            // Reset all the sequence IDs if ordering is not relevant.
            preferenceToBookmark.resetFavoriteOrderForAllPlatforms();
        }
    }

    /**
     * Logic to maintain the ordering per platform.
     * Starting value of ordering is '0'.
     * Retrieves the Max Bookmark for each platform.
     * updates the newly bookmarked app's order to Max Bookmark + 1 on each platform that has an order,
     * and sets the applicable device types.
     *
     * @param allAppPreferences      All the app preferences associated with the user
     * @param newBookmarkedPreference   AppPreference corresponding to newly bookmarked application
     */
    public static void updateOrdersForPlatformsForAddingBookmark(
            Map<String, AppPreference> allAppPreferences,
            AppPreference newBookmarkedPreference, Set<DeviceType> deviceTypes) {
        Preconditions.checkArgument(nonNull(allAppPreferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(newBookmarkedPreference),
                INVALID_APP_PREFERENCE_STRING);
        Preconditions.checkArgument(nonNull(deviceTypes), INVALID_DEVICE_TYPE_STRING);

        // The new bookmark is appended after the current last one on each platform. A max of 4
        // gives the new bookmark order 5. Platforms with no ordered bookmark (max -1) get no
        // order.
        Map<DeviceType, Integer> maxAppOrder = getMaxBookmarkOrderInAllPlatforms(allAppPreferences, deviceTypes);
        updateAppOrderingForNewAppPreferenceToBeBookmarked(newBookmarkedPreference, maxAppOrder);
        // Replaces any previous applicable set rather than merging with it.
        newBookmarkedPreference.setApplicableDeviceTypes(deviceTypes);
    }

    /**
     * Logic to iterate over the 'maxOrder' map and update the new bookmark order.
     * Sets the order to the max order value + 1. Platforms whose max order is undefined are skipped.
     *
     * @param appPreference   AppPreference corresponding to newly bookmarked application
     * @param maxOrder       Max order map
     */
    private static void updateAppOrderingForNewAppPreferenceToBeBookmarked(
            AppPreference appPreference,
            Map<DeviceType, Integer> maxOrder) {
        // Orders the preference already has on platforms not in maxOrder are left unchanged.
        maxOrder
                .entrySet()
                .stream()
                .filter(maxOrderEntry -> maxOrderEntry.getValue() > ORDER_UNDEFINED)
                .forEach(maxOrderEntry -> appPreference.setFavoriteOrderForPlatform(
                        maxOrderEntry.getKey(), maxOrderEntry.getValue() + 1));
    }

    /**
     * @param allAppPreferences All the app preferences associated with the user
     * @param deviceTypes       Set of device types
     * @return max Bookmark Order for each device associated with the user
     */
    private static Map<DeviceType, Integer> getMaxBookmarkOrderInAllPlatforms(
            Map<String, AppPreference> allAppPreferences, Set<DeviceType> deviceTypes) {
        Map<DeviceType, Integer> maxAppOrder = new HashMap<>();
        // Seeding with -1 restricts tracking to the requested platforms. Orders on other platforms
        // never enter the result.
        deviceTypes.stream().forEach(deviceType -> maxAppOrder.put(deviceType, ORDER_UNDEFINED));
        allAppPreferences.values()
                .stream()
                .forEach(app -> updateMaxOrdersFromPreference(app, maxAppOrder));
        return maxAppOrder;
    }

    /**
     * Updates the max order value for the platform of the given entry, if that platform is tracked
     * in 'maxAppOrder' and the entry's order is not lower than the current max.
     *
     * @param appOrder    Each entry corresponds to an app preference order (map) for a particular platform
     * @param maxAppOrder Max appOrder max value for a given platform
     */
    private static void updateMaxOrderForPlatform(
            Entry<DeviceType, Integer> appOrder, Map<DeviceType, Integer> maxAppOrder) {
        // get returns null for untracked platforms, so those are skipped. replace never adds keys,
        // so the map keeps exactly the seeded platforms.
        Optional
                .ofNullable(maxAppOrder.get(appOrder.getKey()))
                .filter(order -> order <= appOrder.getValue())
                .ifPresent(order -> maxAppOrder.replace(appOrder.getKey(), appOrder.getValue()));
    }

    /**
     * Iterate over the app order map for a given AppPreference. Only bookmarked AppPreferences
     * with an order map are considered.
     *
     * @param appPreference App Preference for a given user and applicationId
     * @param maxAppOrder   Max appOrder per platform
     */
    private static void updateMaxOrdersFromPreference(AppPreference appPreference,
            Map<DeviceType, Integer> maxAppOrder) {
        Map<DeviceType, Integer> appOrder = appPreference.getFavoriteOrderPerPlatform();
        // Non-favorites are skipped even if they still carry orders.
        if (!appPreference.isFavorite() || Objects.isNull(appOrder)) {
            return;
        }
        appOrder.entrySet().stream()
                .forEach(appOrderEntry -> updateMaxOrderForPlatform(appOrderEntry, maxAppOrder));
    }

    /**
     * Updating the orders of all AppPreferences during removal of bookmark
     *
     * @param allAppPreferences    Map containing all AppPreferences for a given user
     * @param appPreference Reference to the app that is no longer bookmarked
     */
    public static void removeBookmark(Map<String, AppPreference> allAppPreferences,
            AppPreference appPreference) {
        Preconditions.checkArgument(nonNull(allAppPreferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(appPreference),
                INVALID_APP_PREFERENCE_STRING);

        // The removed preference's orders are read before they are reset, because they are the
        // thresholds for the decrement.
        Map<DeviceType, Integer> favoriteOrderForAllPlatforms = appPreference.getFavoriteOrderPerPlatform();
        // the order map may be null
        if (nonNull(favoriteOrderForAllPlatforms)) {
            // Closes the gap on each platform. Removing order 2 from 0, 1, 2, 3, 4 leaves the
            // others as 0, 1, 2, 3.
            decrementFavoriteOrderForFavoriteApps(allAppPreferences, favoriteOrderForAllPlatforms);
        }

        // Runs after the decrement. The removed preference's own order equals the threshold, so
        // the decrement never changed it.
        appPreference.setFavorite(false);
        appPreference.resetFavoriteOrderForAllPlatforms();
        appPreference.resetApplicableDeviceTypes();
    }

    private static void decrementFavoriteOrderForFavoriteApps(Map<String, AppPreference> allAppPreferences,
            Map<DeviceType, Integer> favoriteOrders) {
        favoriteOrders
                .entrySet()
                .stream()
                .filter(favoriteOrderEntry -> favoriteOrderEntry.getValue() > ORDER_UNDEFINED)
                .forEach(favoriteOrderEntry -> {
                    // Only bookmarks ordered strictly after the removed one on this platform are
                    // decremented.
                    Map<String, AppPreference> orderedAppPreferences = getBookmarkedAppsWithHigherOrderForDeviceType(
                            allAppPreferences,
                            favoriteOrderEntry.getKey(),
                            favoriteOrderEntry.getValue());
                    reduceFavoriteOrderOfApp(orderedAppPreferences, favoriteOrderEntry.getKey());
                });
    }

    private static void reduceFavoriteOrderOfApp(Map<String, AppPreference> appPreferences,
            DeviceType deviceType) {
        appPreferences
                .values()
                .stream()
                .forEach(appPreference ->
                        appPreference.setFavoriteOrderForPlatform(deviceType,
                                appPreference.getFavoriteOrderForPlatform(
                                        deviceType) - 1));
    }

    private static Map<String, AppPreference> filterByBookmarkStatus(Map<String, AppPreference> appPreferences,
            boolean includeBookmarks) {
        Preconditions.checkArgument(nonNull(appPreferences),
                INVALID_APP_PREFERENCES_STRING);
        // Entries with null values are excluded from both the bookmarked and the non-bookmarked
        // result.
        return appPreferences.entrySet().stream()
                .filter(appPreferenceEntry -> appPreferenceEntry.getValue() != null &&
                        appPreferenceEntry.getValue().isFavorite() == includeBookmarks)
                .collect(toMap(Entry::getKey, Entry::getValue));
    }


    /**
     * @param appPreferences All the app preferences associated with the user
     * @return true if bookmarks on the platform has a sequence
     */
    public static boolean isBookmarkPreferencesOrdered(Map<String, AppPreference> appPreferences, DeviceType deviceType) {
        // Returns false for an empty map, or when no bookmark has an order on the platform.
        return getBookmarkedAppPreferences(appPreferences).values().stream()
                .anyMatch(preference -> preference.getFavoriteOrderForPlatform(deviceType) > ORDER_UNDEFINED);
    }

    public static Map<String, AppPreference> getBookmarksWithoutOrder(
            Map<String, AppPreference> preferences,
            DeviceType deviceType) {
        Preconditions.checkArgument(nonNull(preferences),
                INVALID_APP_PREFERENCES_STRING);
        Preconditions.checkArgument(nonNull(deviceType),
                INVALID_DEVICE_TYPE_STRING);
        // Keeps bookmarks applicable to the device type that have no order on it.
        return AppPreference.getBookmarkedAppPreferencesForDeviceType(preferences, deviceType)
                .entrySet()
                .stream()
                .filter(preference -> nonNull(preference) &&
                        preference.getValue().getApplicableDeviceTypes().contains(deviceType) &&
                        preference.getValue().getFavoriteOrderForPlatform(
                                deviceType) == ORDER_UNDEFINED)
                .collect(toMap(Entry::getKey, Entry::getValue));
    }

    /**
     * Increments the sequence value associated with the bookmarks.
     * This is used only for bookmarks associated with BROWSER devices only.
     */
    private static void incrementExistingBookmarksOrder(Map<String, AppPreference> appPreferences) {
        // Only the BROWSER order changes, and only for bookmarks already ordered there. Unordered
        // bookmarks stay unordered.
        getBookmarkedAppPreferencesOfHigherOrder(appPreferences, ORDER_UNDEFINED)
                .values()
                .forEach(bookmark ->
                        bookmark
                                .setFavoriteOrderForPlatform(
                                        DeviceType.BROWSER,
                                        bookmark.getFavoriteOrderForPlatform(DeviceType.BROWSER) + 1));
    }

    /**
     * @param appPreferences map from which we need to pick bookmarked apps with higher order
     * @param order threshold order above which the match should qualify
     * @return Bookmarked Preferences whose BROWSER order is higher than the threshold.
     * Handled in the use-case when no order is present.
     * For example, if N bookmarks have no sequence, and one has order value "1", we increment the order value of that single
     * one to "2" during the nth bookmark creation.
     */
    private static Map<String, AppPreference> getBookmarkedAppPreferencesOfHigherOrder(
            Map<String, AppPreference> appPreferences, int order) {
        // Thresholds below -1 are rejected with IllegalArgumentException.
        Preconditions.checkArgument(order >= ORDER_UNDEFINED, "Order threshold of " + order + " is not supported");
        return AppPreference.getBookmarkedAppPreferences(appPreferences)
                .entrySet()
                .stream()
                .filter(appPreferenceEntry -> appPreferenceEntry.getValue().getFavoriteOrderForPlatform(DeviceType.BROWSER) > order)
                .collect(toMap(Entry::getKey, Entry::getValue));
    }

}
