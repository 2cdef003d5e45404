/*
 * Builds an in-memory index over one user's cached entitlements and answers search, category and
 * bookmark queries from it. The Builder gathers entitlements either through direct calls or from
 * Jackson-deserialized short-named properties, and build() passes them to the constructor. The
 * constructor gives each entitlement a position and fills the JSON-ignored maps and sets, keyed by
 * category, name initial, description token and app kind, with those positions. getEntitlements
 * chains filter functions over sets of positions and maps the positions that survive to
 * UserEntitlement objects. Mutators find an entitlement by app id, change its state in place and
 * replace the cache version with a fresh random UUID.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.vmware.endusercatalog.cache.client.transformers.CacheEntitlementToUserEntitlementTransformer;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.EntitlementsCatalogCategory;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.LabelType;
import com.vmware.endusercatalog.domain.PersistableAppMetaData;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.devices.DeviceInfo;
import com.vmware.endusercatalog.domain.devices.DeviceStatus;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceActivationState;
import com.vmware.endusercatalog.utils.SearchUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Jackson deserializes through the Builder, so every deserialized instance goes through the
 * constructor, which rebuilds all the JSON-ignored indexes from the "e" list.
 */
@JsonDeserialize(builder = UserEntitlementsCacheData.Builder.class)
public class UserEntitlementsCacheData {
	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(UserEntitlementsCacheData.class);

	/**
	 * Name tokens are split on single spaces only, so a name like "Photo-Editor" stays one token
	 * and is indexed only under its first character.
	 */
	private static final String SPACE = " ";
	/**
	 * Matches runs of characters that are not Unicode letters, ASCII digits or apostrophes; for
	 * example "Photo-editor's tool" splits into "Photo", "editor's" and "tool".
	 */
	private static final String REGEX = "[^\\p{IsAlphabetic}0-9']+";

	/**
	 * An entitlement whose metadata bundle id is in this set is recorded in hubAppIndexes and can
	 * be hidden by the hide-hub-app filter.
	 */
	public static final Set<String> HUB_APP_BUNDLE_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays
					.asList("com.air-watch.agent", "com.airwatch.androidagent", "com.air-watch.mdm.agent.qa",
									"com.vmware.hub.mac")));

	/**
	 * Omitted from JSON when empty; when it is absent on read, the constructor creates a new
	 * random version.
	 */
	@JsonProperty("v")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private String entitlementCacheVersion;

	/**
	 * Position in this list is the app index used by every index map below; the constructor fills
	 * it in the Builder's TreeSet order.
	 */
	@JsonProperty("e")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final List<CacheableEntitlementInfo> entitlements = new ArrayList<>();

	@JsonProperty("d")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final String deviceStatus;

	@JsonProperty("el")
	private final boolean allEntitlementsLoaded;

	@JsonProperty("ld")
	private boolean loadFromDbFailed;

	@JsonProperty("pl")
	private final boolean allProfilesLoaded;

	@JsonProperty("tc")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final Map<String, Boolean> tenantCustomizationsDetails = new HashMap<>();

	@JsonProperty("ob")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	private final List<String> orderedBookmarkIds = new ArrayList<>();

	/**
	 * Highest bookmark order handed out so far, or -1 when there are no ordered bookmarks; kept in
	 * step with orderedBookmarkIds by the bookmark methods.
	 */
	@JsonProperty("mo")
	private int maxFavoriteOrder;

	/**
	 * App id to position in entitlements; the only way mutators and getAppData find an entry.
	 */
	@JsonIgnore
	private final Map<String, Integer> appsByAppId = new HashMap<>();

	/**
	 * Lowercased category name to the positions of all apps in that category.
	 */
	@JsonIgnore
	private final Map<String, Set<Integer>> catalogAppsByCategory = new HashMap<>();

	/**
	 * Category names as AppCategory reports them, not lowercased; lookups into the by-category
	 * maps lowercase them first.
	 */
	@JsonIgnore
	private final Set<String> catalogCategories = new HashSet<>();

	/**
	 * Lowercased first character of each space-separated name token to the positions of apps whose
	 * name has such a token.
	 */
	@JsonIgnore
	private final Map<Character, Set<Integer>> catalogEntitlementsBySearchIndex = new HashMap<>();

	/**
	 * Same as catalogAppsByCategory but limited to launcher apps, thin apps included.
	 */
	@JsonIgnore
	private final Map<String, Set<Integer>> launcherAppsByCategory = new HashMap<>();

	@JsonIgnore
	private final Set<String> launcherCategories = new HashSet<>();

	//This data structure is to be used while fetching launcher apps without thin apps
	@JsonIgnore
	private final Set<String> launcherCategoriesWithoutThinAppCategories = new HashSet<>();

	@JsonIgnore
	private final Map<String, Set<Integer>> launcherAppsByCategoryWithoutThinApps = new HashMap<>();

	/**
	 * Launcher-only counterpart of catalogEntitlementsBySearchIndex.
	 */
	@JsonIgnore
	private final Map<Character, Set<Integer>> launcherEntitlementsBySearchIndex = new HashMap<>();

	@JsonIgnore
	private final Set<Integer> mdmManagedAutoDeployedEntitlementIndexes = new HashSet<>();

	/**
	 * Holds every position, because the constructor adds each entitlement here unconditionally.
	 */
	@JsonIgnore
	private final Set<Integer> catalogAppsIndexes = new HashSet<>();

	@JsonIgnore
	private final Set<Integer> launcherAppsIndexes = new HashSet<>();

	/**
	 * Filled for both web apps and Okta apps, so the WEB app-type filter returns both.
	 */
	@JsonIgnore
	private final Set<Integer> webAppsIndexes = new HashSet<>();

	@JsonIgnore
	private final Set<Integer> virtualAppsIndexes = new HashSet<>();
	
	@JsonIgnore
	private final Set<Integer> hubAppIndexes = new HashSet<>();

	@JsonIgnore
	private final Set<Integer> nativeAppsIndexes = new HashSet<>();

	/**
	 * Lowercased description token to the positions of launcher apps whose description contains
	 * it.
	 */
	@JsonIgnore
	private final Map<String, Set<Integer>> launcherEntitlementsBySearchToken = new HashMap<>();

	@JsonIgnore
	private final Map<String, Set<Integer>> catalogEntitlementsBySearchToken = new HashMap<>();

	/**
	 * Running position counter during construction; after the constructor it equals the number of
	 * entitlements.
	 */
	@JsonIgnore
	private int appCount;

	@JsonIgnore
	private long cacheExpiryTime;

	/**
	 * Defaults to true and changes only through the setter.
	 */
	@JsonIgnore
	private boolean entitlementsLoadedFromCache = true;

	/**
	 * Rebuilt on each getEntitlements call and shared by all calls on this instance; the functions
	 * run in the order they were added.
	 */
	@JsonIgnore
	private final List<BiFunction<SearchFilter, Set<Integer>, Set<Integer>>> searchFiltersList = new ArrayList<>();

	@JsonIgnore
	// Not to be stored in cache
	private Optional<Map<String, PersistableAppMetaData>> persistableAppMetaDataOptional = Optional.empty();

	/**
	 * searchBy must be present and non-empty. Returns the index set itself, not a copy, or null
	 * when no name token starts with that character.
	 */
	private final Function<SearchFilter, Set<Integer>> appIndexesBySearchIndex = searchFilter -> {
		char searchFirstChar = searchFilter.getSearchBy().get().toLowerCase().charAt(0);
		return searchFilter.isLauncherApps() ? launcherEntitlementsBySearchIndex.get(searchFirstChar)
						: catalogEntitlementsBySearchIndex.get(searchFirstChar);
	};

	/**
	 * Intersects the position sets of all tokens. Example: "photo" maps to {1,3} and "editor" to
	 * {3,4}, so "photo editor" gives {3}. If the first token is not indexed, or there are no
	 * tokens, the result is empty. A later token that is not indexed becomes an empty set and
	 * empties the result.
	 */
	private final BiFunction<Supplier<Stream<String>>, Map<String, Set<Integer>>, Set<Integer>>
					appIndexesBySearchToken = (tokenStreamSupplier, appIndexesByTokenMap) -> {
		Map<String, Set<Integer>> localAppIndexesByTokenMap = new HashMap<>(appIndexesByTokenMap);
		// The supplier is called twice because a stream can be consumed only once: first to find
		// the starting set, then to intersect the remaining tokens.
		Optional<Set<Integer>> optionalFirstSet = tokenStreamSupplier
						.get()
						.map(token -> Optional.ofNullable(localAppIndexesByTokenMap.get(token)))
						.findFirst()
						.orElseGet(Optional::empty);

		// The collector starts from a copy of the first set, so the index sets in the map are
		// never modified.
		return optionalFirstSet.map(firstSet -> tokenStreamSupplier
						.get()
						.map(localAppIndexesByTokenMap::get)
						.map(appIndexes -> Objects.nonNull(appIndexes) ? appIndexes : new HashSet<Integer>())
						.skip(1)
						.collect(() -> new HashSet<>(firstSet),
										Set::retainAll, Set::retainAll))
						.orElseGet(HashSet::new);
	};

	/**
	 * Splits the search text with the same REGEX used to index descriptions and lowercases each
	 * token, so query tokens line up with the stored keys.
	 */
	private final Function<SearchFilter, Set<Integer>> filterAppIndexesBySearchDescription = searchFilter -> {
		String searchByDesc = searchFilter.getSearchBy().get();
		Supplier<Stream<String>> tokenStreamSupplier = () -> Arrays
						.stream(searchByDesc.split(REGEX))
						.map(String::toLowerCase);

		return appIndexesBySearchToken.apply(tokenStreamSupplier,
						searchFilter.isLauncherApps() ? launcherEntitlementsBySearchToken : catalogEntitlementsBySearchToken);
	};

	/**
	 * Collects the positions of every app in any category whose name matches the search text.
	 * Launcher searches use the thin-app-free category set unless thin apps are requested.
	 */
	private final Function<SearchFilter, Set<Integer>> appIndexesOfSearchableCategory = searchFilter -> {
		boolean catalogSearch = !searchFilter.isLauncherApps();

		Set<String> searchableCategory;
		if (catalogSearch) {
			searchableCategory = catalogCategories;
		} else if (searchFilter.isThinApps()) {
			searchableCategory = launcherCategories;
		} else {
			searchableCategory = launcherCategoriesWithoutThinAppCategories;
		}

		return searchableCategory.stream()
						.filter(category -> SearchUtils.isValueMatchingSearchKey(category, searchFilter.getSearchBy().get()))
						.flatMap(category -> {
							// Category sets hold names as reported, while the maps are keyed in
							// lowercase, so the name must be lowercased before lookup.
							category = category.toLowerCase();
							Set<Integer> appIndexesByCategory;
							if (catalogSearch) {
								appIndexesByCategory = catalogAppsByCategory.get(category);
							} else if (searchFilter.isThinApps()) {
								appIndexesByCategory = launcherAppsByCategory.get(category);
							} else {
								appIndexesByCategory = launcherAppsByCategoryWithoutThinApps.get(category);
							}
							return appIndexesByCategory.stream();
						})
						.collect(Collectors.toSet());
	};

	/**
	 * A null set, meaning no name token has the search text's first character, yields an empty
	 * set. Otherwise it keeps the positions whose full app name matches the search text.
	 */
	private final BiFunction<String, Set<Integer>, Set<Integer>> appIndexesBySearchText = (searchText, appIndexes) -> {
		if (Objects.isNull(appIndexes)) {
			return new HashSet<>();
		}
		// The collect makes a new set, so callers can add to the result without changing the
		// search-index maps.
		return appIndexes.stream()
						.filter(appIndex -> SearchUtils.isValueMatchingSearchKey(entitlements.get(appIndex).getAppMetadata().getName(), searchText))
						.collect(Collectors.toSet());
	};

	/**
	 * The candidates are apps narrowed by name initial and then by name match, plus the apps of
	 * matching categories unless skipCategoryApps is set. The incoming positions are then cut down
	 * to those candidates and returned.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesBySearchText =
					(searchFilter, appIndexes) -> {

						Set<Integer> appIndexesBySI = appIndexesBySearchIndex.apply(searchFilter);
						Set<Integer> filteredAppIndexes = appIndexesBySearchText.apply(searchFilter.getSearchBy().get(), appIndexesBySI);

						if (Objects.isNull(filteredAppIndexes)) {
							filteredAppIndexes = new HashSet<>();
						}

						if (Objects.isNull(appIndexes)) {
							appIndexes = new TreeSet<>();
						}

						// Category matches are added after the name matches, so an app whose name
						// does not match still survives if one of its categories does.
						if (!searchFilter.skipCategoryApps()) {
							filteredAppIndexes.addAll(appIndexesOfSearchableCategory.apply(searchFilter));
						}

						if (Objects.isNull(filteredAppIndexes)) {
							filteredAppIndexes = new HashSet<>();
						}

						// The incoming set is changed in place and returned. A null incoming set
						// becomes an empty TreeSet, so the result is empty.
						appIndexes.retainAll(filteredAppIndexes);
						return appIndexes;
					};

	/**
	 * Keeps the order of the given positions; each position must be a valid index into
	 * entitlements.
	 */
	private final Function<List<Integer>, List<UserEntitlement>> mapAppIndexesToUserEntitlements = appIndexes -> appIndexes.stream()
					.map(entitlements::get)
					.map(CacheEntitlementToUserEntitlementTransformer::createUserEntitlement)
					.collect(Collectors.toList());

	/**
	 * Builds one EntitlementsCatalogCategory for each catalog category whose name matches the
	 * search text.
	 */
	private final Function<SearchFilter, List<EntitlementsCatalogCategory>>
					filterCatalogCategoriesBySearchText = searchFilter -> catalogCategories.stream()

					.filter(categoryName -> SearchUtils.isValueMatchingSearchKey(categoryName,
					                                                             searchFilter.getSearchBy().get()))
					.map(category -> {
												 String categoryInLowerCase = category.toLowerCase();
												 // Copied so that removing virtual or hub apps below
												 // does not alter the shared category index.
												 Set<Integer> appIndexesByCategory = new HashSet<>(catalogAppsByCategory.get(categoryInLowerCase));
												 // Stays null only when the category has no apps;
												 // after virtual or hub apps are removed, the list
												 // can be empty but not null.
												 List<UserEntitlement> userEntitlements = null;

												 if (!appIndexesByCategory.isEmpty()) {
													 if (searchFilter.isExcludeVirtualApps()) {
														 appIndexesByCategory.removeAll(virtualAppsIndexes);
													 }
													 if (searchFilter.isHideHubApp()) {
													   appIndexesByCategory.removeAll(hubAppIndexes);
													 }
													 userEntitlements = mapAppIndexesToUserEntitlements.apply(Lists
																	 .newArrayList(appIndexesByCategory));
												 }
												 return new EntitlementsCatalogCategory(category, userEntitlements);
											 }

					)
					.collect(Collectors.toList());

	/**
	 * Keeps only the positions in the requested category, which is matched case-insensitively
	 * through the lowercased key. Launcher searches use the launcher map, which includes thin
	 * apps. An unknown category gives an empty result.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesByCategory = (searchFilter, appIndexes) -> {
		String category = searchFilter.getCategory().get().toLowerCase();
		Set<Integer> categoryAppIndexes;
		if (searchFilter.isLauncherApps()) {
			categoryAppIndexes = launcherAppsByCategory.get(category);
		} else {
			categoryAppIndexes = catalogAppsByCategory.get(category);
		}

		if (Objects.isNull(appIndexes)) {
			appIndexes = new TreeSet<>();
		}

		if (Objects.isNull(categoryAppIndexes)) {
			categoryAppIndexes = new HashSet<>();
		}
		appIndexes.retainAll(categoryAppIndexes);
		return appIndexes;
	};

	/**
	 * Maps the app type string to the matching precomputed set. A string that AppType does not
	 * resolve, or a type other than WEB, VIRTUAL or NATIVE, gives an empty set, so the result is
	 * empty.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesByAppType = (searchFilter, appIndexes) -> {
		String appTypeString = searchFilter.getAppType().get();
		Optional<AppType> appType = Optional.ofNullable(AppType.getAppType(appTypeString));
		Set<Integer> appTypeAppIndexes = appType
						.map(type -> {
							switch (type) {
								case WEB:
									return webAppsIndexes;
								case VIRTUAL:
									return virtualAppsIndexes;
                case NATIVE:
                  return nativeAppsIndexes;
								default:
									return null;
							}
						})
						.orElse(null);

		if (Objects.isNull(appIndexes)) {
			appIndexes = new TreeSet<>();
		}

		if (Objects.isNull(appTypeAppIndexes)) {
			appTypeAppIndexes = new HashSet<>();
		}
		appIndexes.retainAll(appTypeAppIndexes);
		return appIndexes;
	};

	/**
	 * Removes all virtual-app positions from the incoming set in place. A null incoming set yields
	 * an empty TreeSet.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesByExcludingVirtualApps = (searchFilter, appIndexes) -> {
		if (Objects.isNull(appIndexes)) {
			return new TreeSet<>();
		}
		if (!CollectionUtils.isEmpty(virtualAppsIndexes)) {
			appIndexes.removeAll(virtualAppsIndexes);
		}
		return appIndexes;
	};

	/**
	 * Only the NEW label produces results, through NewAppsLabelUtil. An unknown label, or any
	 * other label, makes the map return null; the Optional is then empty and an empty list is
	 * returned.
	 */
	private final BiFunction<SearchFilter, List<Integer>, List<Integer>> filterAppIndexesByLabel = (searchFilter, appIndexes) -> {
		if (Objects.isNull(appIndexes)) {
			return Collections.emptyList();
		}

		String label = searchFilter.getLabel().orElse("");
		return Optional.ofNullable(LabelType.getLabelType(label))
						.map(labelType -> {
							LOGGER.info("Processing search results for label: {}", labelType.getName());
							if (LabelType.NEW == labelType) {
								return NewAppsLabelUtil.filterNewApps(appIndexes, persistableAppMetaDataOptional, appsByAppId);
							}
							return null;
						}).orElseGet(Collections::emptyList);
	};

	/**
	 * Builds a new TreeSet without the positions whose bundle id is in HUB_APP_BUNDLE_IDS, so
	 * ascending position order is kept.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesIfNotHubApp = (searchFilter, appIndexes) ->
					appIndexes.stream().filter(appIndex -> {
						CacheableEntitlementInfo cacheableEntitlementInfo = entitlements.get(appIndex);
						return !HUB_APP_BUNDLE_IDS.contains(cacheableEntitlementInfo.getAppMetadata().getBundleId());
					}).collect(Collectors.toCollection(TreeSet::new));

	/**
	 * Changes the incoming set in place, keeping only apps marked as MDM-managed auto-deployed.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesByMdmManagedAutoDeployed =
					(searchFilter, appIndexes) -> {
						appIndexes.retainAll(mdmManagedAutoDeployedEntitlementIndexes);
						return appIndexes;
					};

	/**
	 * Applies the per-app launcher or catalog rules to each position and returns a new ascending
	 * TreeSet.
	 */
	private final BiFunction<SearchFilter, Set<Integer>, Set<Integer>> filterAppIndexesByValidationCriteria = (searchFilter, appIndexes) ->
					appIndexes.stream().filter(appIndex -> {
						if (searchFilter.isLauncherApps()) {
							return validateLauncherAppCriteria(entitlements.get(appIndex), searchFilter);
						}

						return validateCatalogAppCriteria(entitlements.get(appIndex), searchFilter);
					}).collect(Collectors.toCollection(TreeSet::new));

	/**
	 * Constructor that copies the Builder's settings, then indexes each entitlement in the
	 * Builder's TreeSet order, so its position equals its order in that set.
	 */
	public UserEntitlementsCacheData(Builder builder) {
		Preconditions.checkArgument(builder != null, "Builder cannot be null");

		tenantCustomizationsDetails.putAll(builder.tenantCustomizations);
		allEntitlementsLoaded = builder.allEntitlementsLoaded;
		allProfilesLoaded = builder.allProfilesLoaded;
		orderedBookmarkIds.addAll(builder.orderedBookmarkIds);
		maxFavoriteOrder = builder.maxFavoriteOrder;

		// Normalises the bookmark maximum. With no bookmarks it becomes -1. If it is 0 while
		// bookmarks exist, it is set from the count; for example, three bookmarks give 2.
		if (orderedBookmarkIds.isEmpty()) {
			maxFavoriteOrder = -1;
		} else if (maxFavoriteOrder == 0 && !orderedBookmarkIds.isEmpty()) {
			maxFavoriteOrder = builder.orderedBookmarkIds.size() - 1;
		}

		deviceStatus = builder.deviceStatus;
		loadFromDbFailed = builder.loadFromDbFailed;

		builder.entitlementInfoTreeSet.forEach(entitlement -> {
			final CacheableAppState cacheableAppState = entitlement.getAppState();
			final CacheableAppMetadata cacheableAppMetadata = entitlement.getAppMetadata();
			final boolean launcherApp = entitlement.isLauncherApp();
			// Thin apps and thin app packages are both left out of the launcher-without-thin-apps
			// category indexes.
			final boolean isThinAppType = isThinAppType(cacheableAppState);
			final boolean mdmManagedAutoPushed = cacheableAppState.isMdmManagedAutoDeployed();
			final boolean isWebApp = entitlement.isWebApp();
			final boolean isVirtualApp = entitlement.isVirtualApp();
			final boolean isMdmNativeApp = entitlement.isMdmNativeApp();
			final boolean isOktaApp = entitlement.isOktaApp();
			final boolean isHubNativeApp = HUB_APP_BUNDLE_IDS.contains(cacheableAppMetadata.getBundleId());
			if (launcherApp) {
				launcherAppsIndexes.add(appCount);
			}

			if (isWebApp || isOktaApp) {
				webAppsIndexes.add(appCount);
			}

			if (isVirtualApp) {
				virtualAppsIndexes.add(appCount);
			}

      if (isMdmNativeApp) {
				nativeAppsIndexes.add(appCount);
      }

			if(isHubNativeApp) {
			  hubAppIndexes.add(appCount);
      }

			// Every entitlement counts as a catalog app, whatever its kind.
			catalogAppsIndexes.add(appCount);

			// The AppKey's app id keys appsByAppId. Two entitlements with the same app id leave
			// the map pointing at the later position.
			AppKey appKey = new AppKey(
							entitlement.getAdapterType(),
							cacheableAppMetadata.getCatalogId(),
							cacheableAppMetadata.getType(),
							cacheableAppMetadata.getSubType());

			// Null categories are treated as none; blank category names are skipped by the hasText
			// filter below.
			Set<String> appCategories = (entitlement.getAppMetadata().getCategories() == null) ? Collections.emptySet()
							: entitlement.getAppMetadata().getCategories();

			appCategories
							.stream()
							.filter(StringUtils::hasText)
							.forEach(category -> {
								String categoryLowerCase = category.toLowerCase();
								AppCategory appCategory = new AppCategory(category);
								// cache categories for app catalog
								catalogAppsByCategory.putIfAbsent(categoryLowerCase, new HashSet<>());
								catalogAppsByCategory.get(categoryLowerCase).add(appCount);
								catalogCategories.add(appCategory.getCategoryName());

								if (launcherApp) {
									launcherAppsByCategory.putIfAbsent(categoryLowerCase, new HashSet<>());
									launcherAppsByCategory.get(categoryLowerCase).add(appCount);
									launcherCategories.add(appCategory.getCategoryName());

									if (!isThinAppType) {
										launcherAppsByCategoryWithoutThinApps.putIfAbsent(categoryLowerCase, new HashSet<>());
										launcherAppsByCategoryWithoutThinApps.get(categoryLowerCase).add(appCount);
										launcherCategoriesWithoutThinAppCategories.add(appCategory.getCategoryName());
									}
								}
							});

			// For each non-blank space-separated name token, the app is indexed under the token's
			// lowercased first character. For example, "Mail Client" is indexed under 'm' and 'c'.
			Arrays.asList(entitlement.getAppMetadata().getName().split(SPACE))
							.stream()
							.filter(StringUtils::hasText)
							.forEach(token -> {
								char firstCharacter = token.trim().toLowerCase().charAt(0);
								catalogEntitlementsBySearchIndex.putIfAbsent(firstCharacter, new HashSet<>());
								catalogEntitlementsBySearchIndex.get(firstCharacter).add(appCount);
								if (launcherApp) {
									launcherEntitlementsBySearchIndex.putIfAbsent(firstCharacter, new HashSet<>());
									launcherEntitlementsBySearchIndex.get(firstCharacter).add(appCount);
								}
							});

			// Description tokens are indexed whole and lowercased, which is what
			// filterAppIndexesBySearchDescription looks up.
			Arrays.asList(entitlement.getAppMetadata().getDescription().split(REGEX))
							.stream()
							.filter(StringUtils::hasText)
							.forEach(token -> {
								String lowerCaseToken = token.trim().toLowerCase();
								catalogEntitlementsBySearchToken.putIfAbsent(lowerCaseToken, new HashSet<>());
								catalogEntitlementsBySearchToken.get(lowerCaseToken).add(appCount);
								if (launcherApp) {
									launcherEntitlementsBySearchToken.putIfAbsent(lowerCaseToken, new HashSet<>());
									launcherEntitlementsBySearchToken.get(lowerCaseToken).add(appCount);
								}
							});

			if (mdmManagedAutoPushed) {
				mdmManagedAutoDeployedEntitlementIndexes.add(appCount);
			}

			// The list append, the id map entry and the counter increment must stay together so
			// that appCount stays equal to the entry's position.
			entitlements.add(entitlement);
			appsByAppId.put(appKey.getAppId(), appCount);
			++appCount;
		});

		// A version supplied by the Builder, for example read from JSON, is kept; otherwise a new
		// random UUID marks this as a fresh cache state.
		entitlementCacheVersion = Objects.isNull(builder.entitlementCacheVersion) ? createCacheVersion()
						: builder.entitlementCacheVersion;
	}

	public String getEntitlementCacheVersion() {
		return entitlementCacheVersion;
	}

	public long getCacheExpiryTime() {
		return cacheExpiryTime;
	}

	public void setCacheExpiryTime(long cacheExpiryTime) {
		this.cacheExpiryTime = cacheExpiryTime;
	}

	public Optional<Map<String, PersistableAppMetaData>> getPersistableAppMetaData() {
		return persistableAppMetaDataOptional;
	}

	public void setPersistableAppMetaData(Optional<Map<String, PersistableAppMetaData>> persistableAppMetaDataOptional) {
		this.persistableAppMetaDataOptional = persistableAppMetaDataOptional;
	}

	public void setEntitlementsLoadedFromCache(boolean entitlementsLoadedFromCache) {
		this.entitlementsLoadedFromCache = entitlementsLoadedFromCache;
	}

	/**
	 * Rebuilds each entitlement's app id from its AppKey, in list position order.
	 */
	public List<String> getAppIdsOfEntitlements() {
		return entitlements
						.stream()
						.map(entitlementInfo -> new AppKey(entitlementInfo.getAdapterType(), entitlementInfo
										.getAppMetadata()
										.getCatalogId(),
										entitlementInfo.getAppMetadata().getType(),
										entitlementInfo.getAppMetadata().getSubType()).getAppId())
						.collect(Collectors.toList());
	}

	/**
	 * Starts from all launcher or all catalog positions, plus native apps when requested, and runs
	 * the filter chain over them. It then adds description matches, removes hub apps, applies the
	 * label filter, maps the positions to UserEntitlements and, for launcher favorites, reorders
	 * them by bookmark order.
	 */
	public List<UserEntitlement> getEntitlements(SearchFilter searchFilter) {
		Preconditions.checkArgument(searchFilter != null, "search filter cannot be null");

		// The filter chain is rebuilt for each call, in a fixed order: search text, category, app
		// type, MDM auto-deploy, virtual exclusion and, always last, validation.
		searchFiltersList.clear();
		searchFilter.getSearchBy().ifPresent(o -> searchFiltersList.add(filterAppIndexesBySearchText));
		searchFilter.getCategory().ifPresent(o -> searchFiltersList.add(filterAppIndexesByCategory));
		searchFilter.getAppType().ifPresent(o -> searchFiltersList.add(filterAppIndexesByAppType));

		if (searchFilter.isMdmManagedAutoDeployed()) {
			searchFiltersList.add(filterAppIndexesByMdmManagedAutoDeployed);
		}

		if (searchFilter.isExcludeVirtualApps()) {
			searchFiltersList.add(filterAppIndexesByExcludingVirtualApps);
		}

		searchFiltersList.add(filterAppIndexesByValidationCriteria);

		// A TreeSet keeps positions ascending, so results come back in entitlement order unless
		// reordered later.
		Set<Integer> filteredAppIndexes = new TreeSet<>();
		filteredAppIndexes.addAll(searchFilter.isLauncherApps() ? launcherAppsIndexes : catalogAppsIndexes);
		if (searchFilter.isNativeApps()) {
		  filteredAppIndexes.addAll(nativeAppsIndexes);
    }
		for (BiFunction<SearchFilter, Set<Integer>, Set<Integer>> searchFunction : searchFiltersList) {
			filteredAppIndexes = searchFunction.apply(searchFilter, filteredAppIndexes);
		}

		// Description matches are added after the whole filter chain, so they skip the category,
		// type and validation filters. Only the hub-app and label filters below still apply to
		// them.
		Set<Integer> searchBydescAppIndexes = new HashSet<>();
		if (searchFilter.isSearchByDescription() && searchFilter.getSearchBy().isPresent()) {
			searchBydescAppIndexes = filterAppIndexesBySearchDescription.apply(searchFilter);
		}

		filteredAppIndexes.addAll(searchBydescAppIndexes);

		if (searchFilter.isHideHubApp()) {
			filteredAppIndexes = filterAppIndexesIfNotHubApp.apply(searchFilter, filteredAppIndexes);
		}

		// The label filter works on a list, so the set is turned into a list, keeping its
		// ascending order.
		List<Integer> filteredAppIndexesList = Lists.newArrayList(filteredAppIndexes);

		if (searchFilter.getLabel().isPresent()) {
			filteredAppIndexesList = filterAppIndexesByLabel.apply(searchFilter, filteredAppIndexesList);
		}

		List<UserEntitlement> userEntitlements = mapAppIndexesToUserEntitlements.apply(filteredAppIndexesList);
		if (isEntitlementReorderingAllowed(searchFilter)) {
			userEntitlements = reorderUserEntitlements(userEntitlements);
		}
		return userEntitlements;
	}

	/**
	 * Without search text this returns an empty list rather than every category.
	 */
	public List<EntitlementsCatalogCategory> getCatalogCategories(SearchFilter searchFilter) {
		return searchFilter
						.getSearchBy()
						.map(searchBy -> filterCatalogCategoriesBySearchText.apply(searchFilter))
						.orElseGet(ArrayList::new);
	}

	/**
	 * For searchFilter passed, this method will return the App Categories that will be considered based on searchFilter values passed
	 * In addition, the categories for the virtual apps and hub app that do not hold any other app will be eliminated.
	 */
	public Set<AppCategory> getCategories(SearchFilter searchFilter) {
		// Uses the launcher category sets for launcher searches. For the catalog it may drop
		// categories that hold only virtual apps, and it may drop categories that hold only hub
		// apps. The result is a TreeSet of AppCategory.
		Preconditions.checkArgument(Objects.nonNull(searchFilter), "search filter cannot be null");

		Set<String> categories;
		if (searchFilter.isLauncherApps()) {
			categories = searchFilter.isThinApps()? launcherCategories: launcherCategoriesWithoutThinAppCategories;
		} else if (searchFilter.isExcludeVirtualApps()) {
			categories = catalogCategories.stream().filter(category -> !doesCategoryContainsVirtualAppsOnly(category))
							.collect(Collectors.toSet());
		} else {
			categories = catalogCategories;
		}
		
		if (searchFilter.isHideHubApp()) {
		  categories = categories.stream().filter(category -> !doesCategoryOnlyContainHubApp(category))
              .collect(Collectors.toSet());
    }

		return createAppCategoriesFromFilteredCategories(categories);
	}

	/**
	 * Copies the category's positions, removes virtual ones and reports true if nothing is left;
	 * an unknown category also reports true.
	 */
	private boolean doesCategoryContainsVirtualAppsOnly(final String category) {
		Set<Integer> appIndexesByCategory = new HashSet<>(catalogAppsByCategory.getOrDefault(
						org.apache.commons.lang3.StringUtils.lowerCase(category), Collections.emptySet()));
		appIndexesByCategory.removeAll(virtualAppsIndexes);
		return CollectionUtils.isEmpty(appIndexesByCategory);
	}
	
	/**
	 * True only when hub apps exist, the category has apps and every app in the category is a hub
	 * app.
	 */
	private boolean  doesCategoryOnlyContainHubApp(final String category) {
	  Set<Integer> hubAppIndexesForCategory = catalogAppsByCategory.getOrDefault(org.apache.commons.lang3.StringUtils.lowerCase(category), 
    Collections.emptySet());
	  return !CollectionUtils.isEmpty(hubAppIndexes) && !CollectionUtils.isEmpty(hubAppIndexesForCategory) &&
    hubAppIndexes.containsAll(hubAppIndexesForCategory);
  }
	

	/**
	 * Rebuilds TenantCustomizations from the flat map. Platform entries are keyed by PlatformType
	 * name, and two more flags use fixed keys. A missing key leaves that setting at the object's
	 * default.
	 */
	@JsonIgnore
	public TenantCustomizations getTenantCustomizations() {
		TenantCustomizations tenantCustomizations = new TenantCustomizations();
		Arrays.stream(TenantCustomizations.PlatformType.values()).forEach(platformType -> {
			Boolean value = tenantCustomizationsDetails.get(platformType.name());
			if (Objects.nonNull(value)) {
				tenantCustomizations.addSuppressLaunchDialogForPlatform(platformType, value);
			}
		});

		Boolean value = tenantCustomizationsDetails.get("useNonNPAPIForCitrixLaunch");
		Boolean isTouEnabled = tenantCustomizationsDetails.get("isTermsOfUseEnabled");

		if (value != null) {
			tenantCustomizations.setUseNonNPAPIForCitrixLaunch(value);
		}

		if (isTouEnabled != null) {
			tenantCustomizations.setTermsOfUseApplicable(isTouEnabled);
		}

		return tenantCustomizations;
	}


	/**
	 * Returns null when there is no device status. A status string that is not a DeviceStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	@JsonIgnore
	public DeviceInfo getDeviceInfo() {
		return deviceStatus == null ? null : new DeviceInfo(DeviceStatus.valueOf(deviceStatus));
	}

	public boolean areAllEntitlementsLoaded() {
		return allEntitlementsLoaded;
	}

	public boolean isLoadFromDbFailed() {
		return loadFromDbFailed;
	}

	public void setLoadFailedFromDb(boolean loadFromDbFailed) {
		this.loadFromDbFailed = loadFromDbFailed;
	}

	public boolean isEntitlementsLoadedFromCache() {
		return entitlementsLoadedFromCache;
	}

	public boolean areAllProfilesLoaded() {
		return allProfilesLoaded;
	}

	/**
	 * Throws AppDataNotFoundInCacheException for an unknown app. The favorite flag is set before
	 * bookmark ordering runs, so an app being unfavorited is no longer matched when higher
	 * bookmarks are shifted down.
	 */
	public void toggleFavoriteStatus(AppKey appKey, boolean favoriteStatus, UserContext userContext) {
		Integer appIndex = getAppIndex(appKey);
		CacheableEntitlementInfo cacheableEntitlementInfo = entitlements.get(appIndex);
		CacheableAppState appState = cacheableEntitlementInfo.getAppState();
		appState.setFavorite(favoriteStatus);
		updateBookmarkOrdering(appKey.getAppId(), appState, favoriteStatus, userContext);
		resetCacheVersion();
	}

	/**
	 * Replaces the bookmark order wholesale. Each listed id gets its position as its favorite
	 * order, and every other app gets -1. Every id must be in the cache, or getAppIndex throws
	 * partway through.
	 */
	public void cacheReorderedBookmarks(List<String> reorderedBookmarkIds) {
		orderedBookmarkIds.clear();
		orderedBookmarkIds.addAll(reorderedBookmarkIds);
		maxFavoriteOrder = orderedBookmarkIds.size() - 1;

		reorderBookmarkedEntitlements(reorderedBookmarkIds);

		// Reset favorite order for non-bookmarked entitlements to -1.
		resetOrderForNonBookmarkedEntitlements(reorderedBookmarkIds);
		resetCacheVersion();
	}

	/**
	 * Changes the entry in place, then issues a new cache version.
	 */
	public void changeAppDisplayStatus(AppKey appKey, AppDisplayStatus displayStatus) {
		Preconditions.checkArgument(Objects.nonNull(displayStatus), "display status cannot be null");
		Integer appIndex = getAppIndex(appKey);
		CacheableEntitlementInfo cacheableEntitlementInfo = entitlements.get(appIndex);
		cacheableEntitlementInfo.getAppState().setDisplayStatus(displayStatus);
		resetCacheVersion();
	}

	/**
	 * Does nothing, and keeps the version, when the activation map is null. Otherwise it marks the
	 * given device's entry in the caller's map as awaiting activation. It then converts the whole
	 * map and stores it on the app's optional state.
	 */
	public void updateThinAppDeviceActivationState(AppKey appKey, String thinAppActivationDeviceId,
					Map<String, ThinappDeviceActivationState> thinAppDeviceActivationStates) {
		Preconditions.checkArgument(Objects.nonNull(thinAppActivationDeviceId), "thinAppActivationDeviceId cannot be null");
		if (Objects.nonNull(thinAppDeviceActivationStates)) {
			// Looked up before the map is changed, so an unknown app throws before the caller's
			// map is modified.
			int appIndex = getAppIndex(appKey);

			ThinappDeviceActivationState deviceActivationState = thinAppDeviceActivationStates.get(thinAppActivationDeviceId);
			if (Objects.nonNull(deviceActivationState)) {
				deviceActivationState.setActivationState("awaitingActivation");
			}

			CacheableEntitlementInfo cacheAppData = entitlements.get(appIndex);
			Map<String, CacheableThinAppDeviceRegistrationState> cacheableThinAppDeviceRegistrationState = CacheableEntitlementInfoCreator
							.createCacheableThinAppDeviceRegistrationState(thinAppDeviceActivationStates);

			CacheableAppOptionalState cachedOptionalState = cacheAppData.getOptionalState();
			cachedOptionalState.setThinAppDeviceActivations(cacheableThinAppDeviceRegistrationState);
			resetCacheVersion();
		}
	}

	/**
	 * Finds the slot by the app id rebuilt from the new info and replaces it. The category, search
	 * and type indexes built in the constructor still hold the values of the entry that was
	 * replaced.
	 */
	public void updateAppDetails(CacheableEntitlementInfo entitlementInfo) {
		Preconditions.checkArgument(Objects.nonNull(entitlementInfo), "Entitlement info cannot be null");

		CacheableAppMetadata appMetadata = entitlementInfo.getAppMetadata();
		AppKey appKey = new AppKey(
						entitlementInfo.getAdapterType(),
						appMetadata.getCatalogId(),
						appMetadata.getType(),
						appMetadata.getSubType());

		Integer appIndex = getAppIndex(appKey);
		entitlements.set(appIndex, entitlementInfo);
		resetCacheVersion();
	}

	/**
	 * Sets the install status and makes the app visible. Workspace apps also take the launch URL.
	 * For a thin app package, each contained thin app gets the same status and visibility and,
	 * when a URL is given, a URL of the form "<launchUrl>?af=<appFileName>&".
	 */
	public void updateInstallStatus(AppKey appKey, InstallStatus installStatus, String launchUrl) {
		Preconditions.checkArgument(Objects.nonNull(installStatus), "InstallStatus cannot be null");

		int appIndex = getAppIndex(appKey);

		CacheableEntitlementInfo cachedAppData = entitlements.get(appIndex);
		CacheableAppState cachedAppState = cachedAppData.getAppState().setInstallStatus(installStatus).setVisible(true);
		if (AdapterType.WORKSPACE == cachedAppData.getAdapterType()) {
			cachedAppData.getAppMetadata().setLaunchUrl(launchUrl);
		}

		if (cachedAppState.isThinAppPackage()) {
			Set<String> cachedThinAppIds = cachedAppData.getOptionalState().getCachedThinAppState().get()
							.getThinAppIds();
			cachedThinAppIds.stream().forEach(thinAppId -> {
				int thinAppIdIndex = getAppIndex(thinAppId);
				CacheableEntitlementInfo cachedThinAppData = entitlements.get(thinAppIdIndex);
				cachedThinAppData.getAppState().setInstallStatus(installStatus).setVisible(true);
				if (launchUrl != null) {
					CacheableAppMetadata cachedThinAppMetadata = cachedThinAppData.getAppMetadata();
					String appFileName = cachedThinAppData.getOptionalState().getCachedThinAppState().get()
									.getAppFileName();
					cachedThinAppMetadata.setLaunchUrl(launchUrl + "?af=" + appFileName + "&");
				}
			});
		}
		resetCacheVersion();
	}

	/**
	 * Visibility spreads both ways between a thin app and its package. Changing a thin app also
	 * changes its package, and changing a package also changes every thin app it contains. Each
	 * linked id must be in the cache, or getAppIndex throws.
	 */
	public void updateAppVisibility(AppKey appKey, boolean visible) {
		int appIndex = getAppIndex(appKey);

		CacheableEntitlementInfo cachedAppData = entitlements.get(appIndex);
		CacheableAppState cachedAppState = cachedAppData.getAppState().setVisible(visible);

		if (cachedAppState.isThinApp()) {
			// thinAppIds in cachedAppData does not contain info for itself
			// , need to update that separately
			int thinAppIdIndex = getAppIndex(cachedAppData.getOptionalState().getCachedThinAppState()
							.get().getPackageAppId());
			CacheableEntitlementInfo cachedThinAppPackageData = entitlements.get(thinAppIdIndex);
			cachedThinAppPackageData.getAppState().setVisible(visible);
		} else if (cachedAppState.isThinAppPackage()) {
			Set<String> cachedThinAppIds = cachedAppData.getOptionalState().getCachedThinAppState().get()
							.getThinAppIds();
			cachedThinAppIds.stream().forEach(thinAppId -> {
				int thinAppIdIndex = getAppIndex(thinAppId);
				CacheableEntitlementInfo cachedThinAppData = entitlements.get(thinAppIdIndex);
				cachedThinAppData.getAppState().setVisible(visible);
			});
		}
		resetCacheVersion();
	}

	/**
	 * Returns an empty list when the app is not a thin app package.
	 */
	public List<UserEntitlement> getAppsInThinappPackage(AppKey appKey) {
		int appIndex = getAppIndex(appKey);
		CacheableEntitlementInfo cachedAppData = entitlements.get(appIndex);
		CacheableAppState cachedAppState = cachedAppData.getAppState();
		List<UserEntitlement> usrEnts = new ArrayList<>();
		if (cachedAppState.isThinAppPackage()) {
			Set<String> cachedThinAppIds = cachedAppData.getOptionalState().getCachedThinAppState().get()
							.getThinAppIds();
			cachedThinAppIds.stream().forEach(thinAppId -> {
				int thinAppIdIndex = getAppIndex(thinAppId);
				CacheableEntitlementInfo cachedThinAppData = entitlements.get(thinAppIdIndex);
				usrEnts.add(CacheEntitlementToUserEntitlementTransformer.createUserEntitlement(cachedThinAppData));
			});
		}
		return usrEnts;
	}

	public CacheableEntitlementInfo getAppData(AppKey appKey) {
		return entitlements.get(getAppIndex(appKey));
	}

	public CacheableEntitlementInfo getAppData(String appId) {
		return entitlements.get(getAppIndex(appId));
	}

	/**
	 * Throws AppDataNotFoundInCacheException instead of returning null, so callers can use the
	 * result directly as a list index.
	 */
	private int getAppIndex(AppKey appKey) {
		Preconditions.checkArgument(Objects.nonNull(appKey), "app key cannot be null");
		Integer appIndex = appsByAppId.get(appKey.getAppId());

		if (Objects.isNull(appIndex)) {
			throw new AppDataNotFoundInCacheException(appKey.getAppId());
		}

		return appIndex;
	}

	private int getAppIndex(String appId) {
		Preconditions.checkArgument(Objects.nonNull(appId), "app Id cannot be null");
		Integer appIndex = appsByAppId.get(appId);

		if (Objects.isNull(appIndex)) {
			throw new AppDataNotFoundInCacheException(appId);
		}

		return appIndex;
	}

	private Set<AppCategory> createAppCategoriesFromFilteredCategories(Set<String> filteredCategories) {
		return filteredCategories.stream().map(AppCategory::new).collect(Collectors.toCollection(TreeSet::new));
	}

	private static boolean isThinAppType(CacheableAppState appState) {
		return isThinApp(appState) || isThinAppPackage(appState);
	}

	private static boolean isThinApp(CacheableAppState appState) {
		return appState.isThinApp();
	}

	private static boolean isThinAppPackage(CacheableAppState appState) {
		return appState.isThinAppPackage();
	}

	/**
	 * Launcher rule: if favorites are requested the app must be a favorite. Thin apps and thin app
	 * packages are dropped unless thin apps are requested.
	 */
	private static boolean validateLauncherAppCriteria(CacheableEntitlementInfo entitlementInfo, SearchFilter searchFilter) {
		CacheableAppState appState = entitlementInfo.getAppState();
		boolean validApp = true;
		if (searchFilter.isFavoriteApps()) {
			validApp = appState.isFavorite();
		}

		return validApp && canAppShownOnLauncher(appState, searchFilter);
	}

	private static boolean canAppShownOnLauncher(CacheableAppState appState, SearchFilter searchFilter) {
		boolean validApp = true;
		if ((isThinAppPackage(appState) || isThinApp(appState)) && !searchFilter.isThinApps()) {
			validApp = false;
		}
		return validApp;
	}

	/**
	 * Catalog rule: thin apps are always dropped, and thin app packages are dropped unless
	 * packages are requested.
	 */
	private static boolean validateCatalogAppCriteria(CacheableEntitlementInfo entitlementInfo, SearchFilter searchFilter) {
		CacheableAppState appState = entitlementInfo.getAppState();
		return !appState.isThinApp() && canAppShownOnCatalog(appState, searchFilter);
	}

	private static boolean canAppShownOnCatalog(CacheableAppState appState, SearchFilter searchFilter) {
		boolean validApp = true;
		if (isThinAppPackage(appState) && !searchFilter.isThinAppPackages()) {
			validApp = false;
		}
		return validApp;
	}

	private void resetCacheVersion() {
		entitlementCacheVersion = createCacheVersion();
	}

	/**
	 * Each bookmark's favorite order becomes its position in the list, starting at 0.
	 */
	private void reorderBookmarkedEntitlements(List<String> reorderedBookmarkIds) {
		IntStream.range(0, reorderedBookmarkIds.size()).forEach(order -> {
			String bookmarkId = reorderedBookmarkIds.get(order);
			Integer bookmarkAppIndex = getAppIndex(AppKey.createAppKey(bookmarkId));
			CacheableEntitlementInfo cacheableEntitlementInfo = entitlements.get(bookmarkAppIndex);
			cacheableEntitlementInfo.getAppState().setFavoriteOrder(order);
		});
	}

	/**
	 * Scans every cached app id and sets -1 on those not in the new bookmark list.
	 */
	private void resetOrderForNonBookmarkedEntitlements(List<String> reorderedBookmarkIds) {
		appsByAppId.entrySet().stream().filter(appIdIndexEntry -> !reorderedBookmarkIds.contains(appIdIndexEntry.getKey()))
						.forEach(nonBookmarkedAppIdIndexEntry -> {
							CacheableEntitlementInfo cacheableEntitlementInfo = entitlements
											.get(nonBookmarkedAppIdIndexEntry.getValue());
							cacheableEntitlementInfo.getAppState().setFavoriteOrder(-1);
						});
	}

	/**
	 * Reordering applies only to launcher favorite searches, and only when a bookmark order
	 * exists.
	 */
	private boolean isEntitlementReorderingAllowed(SearchFilter searchFilter) {
		return searchFilter.isLauncherApps() && searchFilter.isFavoriteApps() && isBookmarkOrderSet();
	}

	/**
	 * Returns only the entitlements found in the bookmark order, in that order, and renumbers them
	 * from 0. For example, bookmarks [B,A,C] and results {A,B,D} give [B,A] with orders 0 and 1,
	 * and D is dropped. Collectors.toMap throws on duplicate app ids.
	 */
	private List<UserEntitlement> reorderUserEntitlements(List<UserEntitlement> userEntitlements) {
		Map<String, UserEntitlement> userEntitlementMap = userEntitlements.stream()
						.collect(Collectors.toMap(UserEntitlement::getAppId, Function.identity()));
		List<String> orderedIds = new ArrayList<>(orderedBookmarkIds);
		orderedIds.retainAll(userEntitlementMap.keySet());
		List<UserEntitlement> reorderedEntitlements = orderedIds.stream().map(userEntitlementMap::get)
						.collect(Collectors.toList());
		IntStream.range(0, reorderedEntitlements.size())
						.forEach(order -> reorderedEntitlements.get(order).setFavoriteAppOrder(order));
		return reorderedEntitlements;
	}

	/**
	 * Ordering is kept only once a bookmark order exists; otherwise the app's order is always set
	 * to -1. Favoriting a new id raises the maximum. With the favorite-native-apps toggle the id
	 * is added at the end; without it, existing orders shift up and the id goes to position 0.
	 */
	private void updateBookmarkOrdering(String appId, CacheableAppState appState,
					boolean favoriteStatus, UserContext userContext) {
		if (isBookmarkOrderSet()) {
			if (favoriteStatus) {
				if (!orderedBookmarkIds.contains(appId)) {
					maxFavoriteOrder++;
					if (userContext.isToggleEnabled(FeatureType.FAVORITE_NATIVE_APPS)) {
						appState.setFavoriteOrder(maxFavoriteOrder);
						orderedBookmarkIds.add(appId);
					} else {
						incrementExistingBookmarksOrder();
						appState.setFavoriteOrder(0);
						orderedBookmarkIds.add(0, appId);
					}

				}
			} else {
				// Unfavoriting closes the gap. For example, with orders A0, B1 and C2, removing B
				// sets C to 1 and lowers the maximum from 2 to 1.
				orderedBookmarkIds.remove(appId);
				int bookmarkOrder = appState.getFavoriteOrder();
				if (bookmarkOrder > -1) {
					maxFavoriteOrder--;
					decrementHigherOrderedBookmarks(bookmarkOrder);
				}
				appState.setFavoriteOrder(-1);

			}
		} else {
			appState.setFavoriteOrder(-1);

		}
	}

	/**
	 * Adds one to every favorite with an order of 0 or more, making room at position 0.
	 */
	private void incrementExistingBookmarksOrder() {
		getBookmarkedAppStatesWithOrderMoreThanThreshold(-1)
						.stream()
						.forEach(appState -> appState.setFavoriteOrder(appState.getFavoriteOrder() + 1));
	}

	private void decrementHigherOrderedBookmarks(int orderThreshold) {
		getBookmarkedAppStatesWithOrderMoreThanThreshold(orderThreshold)
						.stream()
						.forEach(appState -> appState.setFavoriteOrder(appState.getFavoriteOrder() - 1));
	}

	/**
	 * Scans all entitlements, so its cost grows with the cache size.
	 */
	private List<CacheableAppState> getBookmarkedAppStatesWithOrderMoreThanThreshold(int orderThreshold) {
		return entitlements
						.stream()
						.map(CacheableEntitlementInfo::getAppState)
						.filter(appState -> appState.isFavorite() && appState.getFavoriteOrder() > orderThreshold)
						.collect(Collectors.toList());
	}

	public boolean isBookmarkOrderSet() {
		return !orderedBookmarkIds.isEmpty();
	}

	public int getMaxBookmarkOrder() {
		return maxFavoriteOrder;
	}

	/**
	 * A random UUID, so any two versions differ and a changed cache state can be told apart from
	 * an earlier one.
	 */
	private static String createCacheVersion() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Result order follows the HashSet's iteration order, not list position.
	 */
	public List<UserEntitlement> getMdmManagedAutoPushedEntitlements() {
		List<Integer> appIndexes = new ArrayList<>(mdmManagedAutoDeployedEntitlementIndexes);
		return appIndexes.stream().map(entitlements::get)
						.map(CacheEntitlementToUserEntitlementTransformer::createUserEntitlement)
						.collect(Collectors.toList());
	}

	/**
	 * With the "withJson" prefix, Jackson matches each short property name to a method, for
	 * example "e" to withJsonE and "ob" to withJsonOB. Unknown properties are ignored.
	 */
	@JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Builder {
		/**
		 * A TreeSet, so entitlements come out in their natural order, and entries that compare as
		 * equal are stored once.
		 */
		private final Set<CacheableEntitlementInfo> entitlementInfoTreeSet = new TreeSet<>();
		private final Map<String, Boolean> tenantCustomizations = new HashMap<>();
		/**
		 * Holds entitlements read from JSON until build() moves them into the TreeSet.
		 */
		private final List<CacheableEntitlementInfo> entitlements = new ArrayList<>();
		private final List<String> orderedBookmarkIds = new ArrayList<>();
		private String deviceStatus;
		private boolean allEntitlementsLoaded;
		private boolean allProfilesLoaded;
		private int maxFavoriteOrder;
		private boolean loadFromDbFailed;
		private boolean createdFromSerializedData;
		private String entitlementCacheVersion;

		public Builder withCacheableEntitlementInfo(CacheableEntitlementInfo cacheableEntitlementInfo) {
			this.entitlementInfoTreeSet.add(cacheableEntitlementInfo);
			return this;
		}

		public Builder withAllEntitlementsLoaded(boolean allEntitlementsLoaded) {
			this.allEntitlementsLoaded = allEntitlementsLoaded;
			return this;
		}

		public Builder withAllProfilesLoaded(boolean allProfilesLoaded) {
			this.allProfilesLoaded = allProfilesLoaded;
			return this;
		}

		public Builder withTenantCustomizations(String platformType, boolean suppressWindow) {
			Preconditions.checkArgument(platformType != null, "Platform type cannot be null");
			this.tenantCustomizations.put(platformType, suppressWindow);
			return this;
		}

		public Builder withDeviceStatus(String deviceStatus) {
			this.deviceStatus = deviceStatus;
			return this;
		}

		/**
		 * Marks the builder as deserialized so build() moves these entitlements into the TreeSet.
		 */
		public Builder withJsonE(List<CacheableEntitlementInfo> entitlements) {
			this.entitlements.addAll(entitlements);
			this.createdFromSerializedData = true;
			return this;
		}

		public Builder withJsonEl(boolean allEntitlementsLoaded) {
			return withAllEntitlementsLoaded(allEntitlementsLoaded);
		}

		public Builder withJsonPl(boolean allProfilesLoaded) {
			return withAllProfilesLoaded(allProfilesLoaded);
		}

		public Builder withJsonD(String deviceStatus) {
			return withDeviceStatus(deviceStatus);
		}

		public Builder withJsonTc(Map<String, Boolean> tenantCustomizations) {
			this.tenantCustomizations.putAll(tenantCustomizations);
			return this;
		}

		public Builder withEntitlementCacheVersion(String entitlementCacheVersion) {
			this.entitlementCacheVersion = entitlementCacheVersion;
			return this;
		}

		public Builder withJsonV(String entitlementCacheVersion) {
			return withEntitlementCacheVersion(entitlementCacheVersion);
		}

		public Builder withOrderedBookmarkIds(List<String> orderedBookmarkIds) {
			this.orderedBookmarkIds.addAll(orderedBookmarkIds);
			return this;
		}

		public Builder withJsonOB(List<String> orderedBookmarkIds) {
			return withOrderedBookmarkIds(orderedBookmarkIds);
		}

		public Builder withMaxFavoriteOrder(int maxFavoriteOrder) {
			this.maxFavoriteOrder = maxFavoriteOrder;
			return this;
		}

		public Builder withJsonMO(int maxFavoriteOrder) {
			return withMaxFavoriteOrder(maxFavoriteOrder);
		}

		public Builder loadFromDbFailed(boolean loadFromDbFailed) {
			this.loadFromDbFailed = loadFromDbFailed;
			return this;
		}

		public Builder withJsonLD(boolean loadFromDbFailed) {
			return loadFromDbFailed(loadFromDbFailed);
		}

		/**
		 * Moves deserialized entitlements into the TreeSet first, so both the JSON path and the
		 * direct path are indexed the same way by the constructor.
		 */
		public UserEntitlementsCacheData build() {
			if (this.createdFromSerializedData) {
				this.entitlements.forEach(this::withCacheableEntitlementInfo);
			}
			return new UserEntitlementsCacheData(this);
		}
	}
}
