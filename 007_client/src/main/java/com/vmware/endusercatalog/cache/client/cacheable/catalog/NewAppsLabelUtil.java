package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.vmware.endusercatalog.domain.LabelType;
import com.vmware.endusercatalog.domain.PersistableAppMetaData;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This util class contains functionality of determine New Apps.
 *
 */
public final class NewAppsLabelUtil {

  /**
   * Only the class itself logs through this logger; the annotation silences the static analyser
   * for this field alone.
   */
  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(NewAppsLabelUtil.class);

  /**
   * Inclusive age limit, in days, for an app to count as new. 30 days is 2,592,000,000 ms.
   */
  public static final int NEW_APPS_DAYS_CRITERIA = 30;

  private NewAppsLabelUtil() {
  }

  /**
   * This will return filtered new app indexes from the given app indexes.
   *
   * @param appIndexes                      apps to filter
   * @param persistableAppMetaDataOptional  persistable app meta data
   * @param appsByAppIdMap                  app indexes by app id
   * @return filtered new app indexes
   */
  @Nullable
  public static List<Integer> filterNewApps(@Nonnull List<Integer> appIndexes,
                                            @Nonnull
                                            Optional<Map<String, PersistableAppMetaData>> persistableAppMetaDataOptional,
                                            @Nonnull Map<String, Integer> appsByAppIdMap) {
    // Null is returned when the metadata map is absent. This keeps "no metadata" apart from an
    // empty list, which means metadata exists but no app qualified.
    List<Integer> labelTypeAppIndexes = null;
    if (persistableAppMetaDataOptional.isPresent()) {
      // Map of appIndex to appId
      final Map<Integer, String> appIndexToIdMap = appsByAppIdMap.entrySet().stream()
          .filter(entry -> appIndexes.contains(entry.getValue()))
          .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

      // Collectors.toMap throws IllegalStateException if two app ids map to the same index that is
      // in appIndexes, so indexes must be unique per id.
      labelTypeAppIndexes = getQualifiedNewAppsIndexes(appIndexes, appIndexToIdMap,
          persistableAppMetaDataOptional.get());
    } else {
      LOGGER.info("Did not find persistable app meta data for label: {}", LabelType.NEW.getName());
    }

    return labelTypeAppIndexes;

  }

  /**
   * Return qualified new apps indexes which were created within the new app time window,
   * sorted from the most recently created app to the oldest one.
   *
   * @param appIndexes                    input app indexes
   * @param appIndexToIdMap               map of app index to id
   * @param persistableAppMetaDataMap     map of app id to persistable app meta data
   * @return list of new apps
   */
  @Nullable
  static List<Integer> getQualifiedNewAppsIndexes(@Nonnull List<Integer> appIndexes,
                                                  @Nonnull Map<Integer, String> appIndexToIdMap,
                                                  @Nonnull Map<String, PersistableAppMetaData> persistableAppMetaDataMap) {
    final List<Pair<Long, Integer>> newAppIndexesToSort = new ArrayList<>();

    // Read the clock once so every app's window check and sort age use the same instant. Reading
    // it per app would let the ordering drift within one call.
    final long currentTimeInMillis = System.currentTimeMillis();

    // Process all new app indexes
    appIndexes.forEach(appIndex -> {
      final String appId = appIndexToIdMap.get(appIndex);

      // Indexes with no app id are dropped and never reach the result.
      if (Objects.nonNull(appId)) {
        addAppIndexToNewAppIndexesIfNew(appId, appIndex, persistableAppMetaDataMap,
            currentTimeInMillis, newAppIndexesToSort);
      }
    });

    // persistableAppMetaData not null check already performed in addAppIndexToNewAppIndexesIfNew()
    Collections.sort(newAppIndexesToSort, Comparator.comparing(Pair::getLeft));
    // Ages sort ascending, so the newest app comes first. An app created 2 days ago (age
    // 172,800,000) precedes one created 10 days ago (864,000,000). When nothing qualifies this is
    // an empty list, not null.
    return newAppIndexesToSort.stream().map(Pair::getRight).collect(Collectors.toList());
  }

  /**
   * If the persistable app meta data exists and the app is new than add it to the new app indexes
   * else do nothing.
   *
   * @param appId                        to check
   * @param appIndex                     of the given id
   * @param persistableAppMetaDataMap    map of app id to persistable app meta data
   * @param currentTimeInMillis          timestamp of current time in millis
   * @param newAppIndexes                the result set to add the app index to
   */
  static void addAppIndexToNewAppIndexesIfNew(@Nullable String appId,
                                              @Nonnull int appIndex,
                                              @Nonnull Map<String, PersistableAppMetaData> persistableAppMetaDataMap,
                                              long currentTimeInMillis,
                                              @Nonnull List<Pair<Long, Integer>> newAppIndexes) {

    // Repeats the caller's null check because this method is package-visible and may be called
    // directly.
    if (!Objects.isNull(appId) && persistableAppMetaDataMap.containsKey(appId)) {

      final PersistableAppMetaData persistableAppMetaData = persistableAppMetaDataMap.get(appId);

      // Initial apps are never labelled new, however recent their creation time.
      if (persistableAppMetaData != null && !persistableAppMetaData.isInitialApp() &&
          isInNewAppTimeWindow(persistableAppMetaData.getCreationTimeInMillis(),
              currentTimeInMillis)) {

        // The left value is the app's age in ms and is used only as the sort key. A creation time
        // later than now gives a negative age, which sorts first.
        newAppIndexes.add(new ImmutablePair<>(currentTimeInMillis - persistableAppMetaData.getCreationTimeInMillis(),
            appIndex));
      }
    }
  }

  /**
   * Utility function which checks if the actual timestamp lies no more than
   * {@link #NEW_APPS_DAYS_CRITERIA} days before the current time.
   *
   * @param actualTimeInMillis  to check
   * @param currentTimeInMillis to use as reference for check
   * @return true if actual time in millis falls within the new app time window
   */
  static boolean isInNewAppTimeWindow(long actualTimeInMillis, long currentTimeInMillis) {
    // The boundary is inclusive: an app exactly 30 days old still counts as new. A future creation
    // time always passes.
    return (actualTimeInMillis + TimeUnit.DAYS.toMillis(NEW_APPS_DAYS_CRITERIA)) >= currentTimeInMillis;
  }

}
