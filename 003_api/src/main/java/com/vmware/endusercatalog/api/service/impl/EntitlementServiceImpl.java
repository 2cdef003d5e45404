/*
 * Serves a user's catalog entitlements from a per-user cache. It also applies user actions to the
 * workspace or MDM adapter, the catalog repository and that cache: favorites, bookmark order,
 * visibility, display status, installs and EULA acceptance. Most public methods validate their
 * arguments, load the cache data through getCachedEntitlements, read or change entries, and call
 * storeEntitlementsInCache after any change. getCachedEntitlements also notices a freshly loaded
 * entitlement list and compares its app ids with the list kept in the USER_ENTITLEMENTS
 * persistence bucket. It then either queues an in-app notification for new apps on an IO thread or
 * saves the changed list. For Hub requests with the END_USER_UI_RESILIENCY toggle, database
 * failures are logged and absorbed instead of thrown.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.vmware.endusercatalog.adapters.InstallationException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.adapters.ServiceMaintenanceException;
import com.vmware.endusercatalog.api.service.AppRatingService;
import com.vmware.endusercatalog.api.service.AppRatingStatisticsService;
import com.vmware.endusercatalog.api.service.CannotReorderStaleBookmarksException;
import com.vmware.endusercatalog.api.service.EntitlementService;
import com.vmware.endusercatalog.api.service.EntitlementsCacheService;
import com.vmware.endusercatalog.api.service.InAppNotificationService;
import com.vmware.endusercatalog.api.service.NonUniqueBookmarkOrderException;
import com.vmware.endusercatalog.api.service.RequestNotSupportedException;
import com.vmware.endusercatalog.api.service.UserAndDeviceInfoService;
import com.vmware.endusercatalog.api.web.resources.AppActivationFailed;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableAppMetadata;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableAppState;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableEntitlementInfo;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.CacheableThinAppDeviceRegistrationState;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.SearchFilter;
import com.vmware.endusercatalog.cache.client.cacheable.catalog.UserEntitlementsCacheData;
import com.vmware.endusercatalog.cache.client.transformers.CacheEntitlementToUserEntitlementTransformer;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterImplementationNotFoundException;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppCategory;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppPreference;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.EntitlementsCatalogCategory;
import com.vmware.endusercatalog.domain.FeatureCustomizationType;
import com.vmware.endusercatalog.domain.InstallAppDetails;
import com.vmware.endusercatalog.domain.InstallAppDetailsWrapper;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.InvalidAppTypeException;
import com.vmware.endusercatalog.domain.LabelType;
import com.vmware.endusercatalog.domain.PersistableAppMetaData;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserEntitlement;
import com.vmware.endusercatalog.domain.UserEntitlementsData;
import com.vmware.endusercatalog.domain.UserEntitlementsWrapper;
import com.vmware.endusercatalog.domain.WS1Notification;
import com.vmware.endusercatalog.domain.WS1NotificationCard;
import com.vmware.endusercatalog.domain.WS1NotificationCardAction;
import com.vmware.endusercatalog.domain.WS1NotificationCardActionType;
import com.vmware.endusercatalog.domain.WS1NotificationCardBody;
import com.vmware.endusercatalog.domain.WS1NotificationCardBodyField;
import com.vmware.endusercatalog.domain.WS1NotificationCardHeader;
import com.vmware.endusercatalog.domain.WS1NotificationLink;
import com.vmware.endusercatalog.domain.WS1NotificationReadState;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceRequest;
import com.vmware.endusercatalog.domain.workspace.ThinappDeviceStatus;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.domain.workspace.WorkspaceUserDevice;
import com.vmware.endusercatalog.localization.Messages;
import com.vmware.endusercatalog.localization.MsgKey;
import com.vmware.endusercatalog.mdm.MdmAdapter;
import com.vmware.endusercatalog.repositories.AppPreferences;
import com.vmware.endusercatalog.repositories.CatalogRepository;
import com.vmware.endusercatalog.repositories.DatabaseException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

/**
 * Spring-managed service whose fields hold only injected collaborators and constants. Per-user
 * state lives in the UserEntitlementsCacheData object that each method fetches, changes and writes
 * back, never in fields of this class.
 */
@Service
public class EntitlementServiceImpl implements EntitlementService {

	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(EntitlementServiceImpl.class);

	/**
	 * Used for workspace installs, per-device ThinApp requests, device listing, visibility changes
	 * and EULA acceptance. The qualifier picks the bean by name because mdmAdapter has the same
	 * declared type.
	 */
	@Autowired
	@Qualifier("workspaceAdapter")
	private ResourceAdapter workspaceAdapter;

	/**
	 * Used for MDM app and profile details, installs, EULA acceptance and for rejecting
	 * auto-deployed apps the user did not choose after direct enrollment.
	 */
	@Autowired
	@Qualifier("mdmAdapter")
	private ResourceAdapter mdmAdapter;

	/**
	 * Durable store for per-user app preferences such as favorites, display status, visibility and
	 * bookmark order. Every write here is paired with the matching change on the cached
	 * entitlements so both agree.
	 */
	@Autowired
	private CatalogRepository catalogRepository;

	/**
	 * Source of the per-user UserEntitlementsCacheData. Changes made to that object are written
	 * back through storeEntitlementsInCache, which each mutating method calls after its updates.
	 */
	@Autowired
	private EntitlementsCacheService entitlementsCacheService;

	/**
	 * Holds the last known list of entitled app ids per user and device in the USER_ENTITLEMENTS
	 * bucket. Comparing it with a fresh load is how new apps are detected.
	 */
	@Autowired
	private PersistenceEngine persistenceEngine;

	/**
	 * Decides per tenant whether new-entitlement notifications are produced, and reads, adds and
	 * updates the WS1 notification cards.
	 */
	@Autowired
	private InAppNotificationService inAppNotificationService;

	/**
	 * Localized message lookup. Templates contain placeholders such as {appName}, {appSubType} and
	 * {count}, which are filled with String.replace after lookup.
	 */
	@Autowired
	Messages messages;

	/**
	 * Builds the delimited user and device string that keys the persisted entitlement list, so
	 * each user and device pair has its own stored list.
	 */
	@Autowired
	private UserAndDeviceInfoService userAndDeviceInfoService;

	/**
	 * Only consulted when the tenant has the HUB_UI feature enabled; see
	 * populateAppRatingDataIfHubUiToggleIsEnabled.
	 */
	@Autowired
	private AppRatingService appRatingService;

	@Autowired
	private AppRatingStatisticsService appRatingStatisticsService;

	/**
	 * Tenant-level feature toggles looked up by tenant id, as opposed to the per-request toggles
	 * read through userContext.isToggleEnabled.
	 */
	@Autowired
	private TogglesService togglesService;

	/**
	 * Tenant customization switches. Only HIDE_VIRTUAL_APPS_ON_MOBILE is checked, and only
	 * together with the matching tenant toggle.
	 */
	@Autowired
	protected FeatureCustomizationsService featureCustomizationsService;

	/**
	 * Path appended to the workspace adapter URL when a notification covers more than one app; it
	 * opens the new-apps list.
	 */
	private static final String NEW_ENTITLEMENT_NOTIFICATION_ACTION_URL = "/catalog-portal/ui/#/newEntitlementsDisplay";
	/**
	 * Path appended to the workspace adapter URL, followed by the app id, when a notification
	 * covers a single app.
	 */
	private static final String NEW_ENTITLEMENT_NOTIFICATION_DETAIL_ACTION_URL = "/catalog-portal/ui?#/details/";
	/**
	 * Thresholds that choose between singular, two-app and plural notification text. They are also
	 * used as the "plus one" when an existing notification is extended.
	 */
	private static final int SINGLE_APP = 1;
	private static final int APP_COUNT_TWO = 2;
	private static final String APP_NAME = "{appName}";
	/**
	 * Message keys for results reported by setFavoriteStatus. ROOT_MESSAGE_KEY is prefixed to the
	 * activation and bookmarking failure texts after its {appName} is filled.
	 */
	private static final String ACTIVATION_FAILED_KEY = "app.activation.failed";
	private static final String GENERIC_BOOKMARKING_FAILED_KEY = "generic.app.bookmarking.not.supported";
	private static final String APPROVAL_REQUIRED_APPS_KEY = "apps.with.approval.required.not.activated";
	private static final String PER_DEVICE_ACTIVATION_APPS_KEY = "apps.with.per.device.activation.not.marked.favorites";
	private static final String ROOT_MESSAGE_KEY = "app.bookmark.failed";
	/**
	 * Passed as the previous data when nothing was persisted yet, which makes
	 * saveCurrentEntitlements mark every current app as an initial app.
	 */
	private static final UserEntitlementsData INITIAL_APP_ENTITLEMENTS = null;
	/**
	 * Passed to catalogRepository.visitForFavorite for each member app of a ThinApp package, since
	 * those members are ThinApps by definition.
	 */
	private static final boolean IS_THINAPP = true;

	/**
	 * Returns one of three views from the cached entitlements. A text search returns matches,
	 * their categories and the favorites among them. An MDM auto-deployed filter returns only
	 * those apps. Otherwise it returns the filtered list and, for Hub, a separately fetched
	 * bookmark list.
	 */
	@Override
	public UserEntitlementsWrapper getEntitlements(UserContext userContext,
												   TenantAdapters tenantAdapters,
												   SearchFilter filter) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		// All three checks throw IllegalArgumentException. The filter check also rejects a filter
		// carrying both search text and a category.
		validateTenantAdapters(tenantAdapters);
		validateSearchFilter(filter);

		// Loading the cache may also kick off new-app notifications or persistence of the app id
		// list; see getCachedEntitlements.
		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		// Only a label filter whose LabelType needs app metadata causes a read of persisted
		// entitlements here. Any other filter leaves the cache data untouched.
		setAppMetadataInUserEntitlementsCacheDataIfNeeded(tenantAdapters.getTenantId(), userContext, filter, userEntitlementsCachedData);
		
		List<EntitlementsCatalogCategory> catalogCategories = new ArrayList<>();
		List<UserEntitlement> bookmarkedEntitlements = new ArrayList<>();
		List<UserEntitlement> userEntitlements;
		// The caller's filter is mutated, so the skip flag is set explicitly in both branches. A
		// filter reused after a search would otherwise keep skipping category apps.
		if (filter.getSearchBy().isPresent()) {
			filter.setSkipCategoryApps(true);
			userEntitlements = userEntitlementsCachedData.getEntitlements(filter);
			catalogCategories = userEntitlementsCachedData.getCatalogCategories(filter);
			// Bookmarks in search mode are just the favorites among the search hits, so they
			// follow the search result order. No separate ordered bookmark query is made.
			bookmarkedEntitlements = getBookmarkedUserEntitlements(userEntitlements);
		} else if (filter.isMdmManagedAutoDeployed()) {
			// In this branch the category and bookmark lists stay empty, and the filter's other
			// criteria are not applied.
			userEntitlements = userEntitlementsCachedData.getMdmManagedAutoPushedEntitlements();
		} else {
			filter.setSkipCategoryApps(false);
			userEntitlements = userEntitlementsCachedData.getEntitlements(filter);
			// Only Hub callers get bookmarks here. They come from a second query whose filter
			// copies this filter's scope and adds the favorite criteria. Non-Hub callers get an
			// empty bookmark list.
			if (userContext.isHub()) {
				bookmarkedEntitlements = userEntitlementsCachedData.getEntitlements(getCopiedFilterForFetchingOrderedBookmarks(
						filter, userContext, tenantAdapters));
			}
		}

		// Flags from the cache data, such as whether all entitlements and profiles are loaded and
		// whether the DB load failed, pass through so the client can tell partial or degraded
		// results apart.
		return new UserEntitlementsWrapper(userEntitlements, catalogCategories, bookmarkedEntitlements,
				userEntitlementsCachedData.areAllEntitlementsLoaded(),
				userEntitlementsCachedData.areAllProfilesLoaded(),
				userEntitlementsCachedData.getTenantCustomizations(),
				userContext.isUserIdMismatch(), userContext.getAuthErrorType(),
				userEntitlementsCachedData.getDeviceInfo(),
				userEntitlementsCachedData.getEntitlementCacheVersion(),
				userEntitlementsCachedData.isBookmarkOrderSet(),
				userEntitlementsCachedData.isLoadFromDbFailed()
		);
	}

	/**
	 * Retrieves bookmarked apps (favorites) for a user.
	 *
	 * @param userContext      UserContext for the request
	 * @param tenantAdapters   Tenant adapters
	 * @param excludeThinApps  indicate if thin apps are to be filtered out
	 * @return Bookmarked user entitlements
	 */
	@Override
	public List<UserEntitlement> getBookmarkedEntitlements(UserContext userContext,
														   TenantAdapters tenantAdapters, boolean excludeThinApps) {
		// Favorites are apps that are installed, launchable, visible and marked favorite. Thin
		// apps are included unless excluded, and native apps unless the device resolves to
		// BROWSER. The built filter has neither text nor category, so validateSearchFilter always
		// passes it.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);

		SearchFilter searchFilter = getFavoritesFilterBuilder(userContext, excludeThinApps).build();
		validateSearchFilter(searchFilter);
		return userEntitlementsCachedData.getEntitlements(searchFilter);
	}

	@Override
	public List<UserEntitlement> getEntitledNewApps(UserContext userContext, TenantAdapters tenantAdapters,
													boolean excludeThinApps) {
		// New apps are those carrying the NEW label.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);

		SearchFilter searchFilter = getBaseSearchFilterBuilder(excludeThinApps)
				.withLabel(LabelType.NEW.name())
				.build();
		validateSearchFilter(searchFilter);

		// Runs before the query so a label that needs persisted metadata can be evaluated against
		// it. If the persisted read fails in resilient mode, the cache data only gets its
		// DB-failed flag.
		setAppMetadataInUserEntitlementsCacheDataIfNeeded(tenantAdapters.getTenantId(), userContext, searchFilter,
				userEntitlementsCachedData);
		return userEntitlementsCachedData.getEntitlements(searchFilter);
	}

	@Override
	public List<UserEntitlement> getEntitlementsByCategoryName(String categoryName, UserContext userContext,
															   TenantAdapters tenantAdapters, boolean excludeThinApps) {
		// Rejects null, empty and whitespace-only names. A filter with only a category always
		// passes the later text-versus-category check.
		Preconditions.checkArgument(StringUtils.isNotBlank(categoryName), "Invalid Category name given");
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);

		SearchFilter searchFilter = getBaseSearchFilterBuilder(excludeThinApps)
				.withCategory(categoryName)
				.build();
		validateSearchFilter(searchFilter);
		return userEntitlementsCachedData.getEntitlements(searchFilter);
	}

	/**
	 * Starts an empty filter and adds thin apps unless the caller excludes them. No other criteria
	 * are set, so callers add their own label or category.
	 */
	private SearchFilter.Builder getBaseSearchFilterBuilder(boolean excludeThinApps){
		SearchFilter.Builder sfb = new SearchFilter.Builder();
		if(!excludeThinApps){
			sfb = sfb.withThinApps();
		}
		return sfb;
	}

	/**
	 * The same favorite criteria are used by getCachedBookmarkIds, except there thin apps are
	 * always included. That difference matters when reorderBookmarks validates against the cache.
	 */
	private SearchFilter.Builder getFavoritesFilterBuilder(UserContext userContext, boolean excludeThinApps){
		SearchFilter.Builder sfb = new SearchFilter.Builder()
				.withInstalledApps()
				.withLaunchableApps()
				.withVisibleApps()
				.withFavoriteApps();
		if(!excludeThinApps){
			sfb.withThinApps();
		}
		if(includeNativeApps(userContext)) {
			sfb.withNativeApps();
		}
		return sfb;
	}

	/**
	 * An empty filter returns the categories of every cached entitlement.
	 */
	@Override
	public Set<AppCategory> getEntitledCategories(UserContext userContext, TenantAdapters tenantAdapters) {
		return getEntitledCategories(userContext, tenantAdapters, new SearchFilter.Builder().build());
	}

	@Override
	public Set<AppCategory> getEntitledCategories(UserContext userContext, TenantAdapters tenantAdapters,
												  SearchFilter searchFilter) {
		// Unlike most public methods it does not call validateSearchFilter, so a filter with both
		// search text and category is not rejected here.
		Preconditions.checkArgument(userContext != null, "UserContext cannot be null");
		Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters cannot be null");
		Preconditions.checkArgument(Objects.nonNull(searchFilter), "search filter cannot be null");

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);

		return userEntitlementsCachedData.getCategories(searchFilter);
	}

	/**
	 * Builds one entry per entitled category. Each entry comes from getEntitlementsByCategoryName,
	 * which reloads the cache data through getCachedEntitlements. A user with 5 categories
	 * therefore causes 6 cache reads, and each may trigger the new-app checks.
	 */
	@Override
	public List<EntitlementsCatalogCategory> getEntitledCategoriesWithAppIds(UserContext userContext,
																			 TenantAdapters tenantAdapters,
																			 boolean excludeThinApps) {
		Preconditions.checkArgument(userContext != null, "UserContext cannot be null");
		Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters cannot be null");

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		Set<AppCategory> appCategories = userEntitlementsCachedData.getCategories(new SearchFilter.Builder().build());
		return appCategories.stream()
				.map(appCategory -> {
					List<UserEntitlement> userEntitlements = getEntitlementsByCategoryName(
							appCategory.getCategoryName(), userContext, tenantAdapters, excludeThinApps);
					return new EntitlementsCatalogCategory(appCategory.getCategoryName(), userEntitlements);
				}).collect(Collectors.toList());
	}

	/**
	 * Categories of apps that are installed, launchable and visible. Unlike the favorites filter,
	 * native apps are not added here.
	 */
	@Override
	public Set<AppCategory> getInstalledApplicationsCategories(UserContext userContext, TenantAdapters tenantAdapters, boolean excludeThinapps) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		SearchFilter.Builder searchFilterBuilder = new SearchFilter.Builder()
				.withInstalledApps()
				.withLaunchableApps()
				.withVisibleApps();
		if(!excludeThinapps){
			searchFilterBuilder.withThinApps();
		}
		return userEntitlementsCachedData.getCategories(searchFilterBuilder.build());
	}

	/**
	 * Builds detail data for one app and then refreshes that app's cache entry from it. Workspace
	 * and Okta details come only from the cache. MDM details come from the adapter, with the cache
	 * filling gaps. Profiles are returned by the MDM adapter as is.
	 */
	@Override
	public AppDetails getAppDetails(UserContext userContext,
									TenantAdapters tenantAdapters,
									AppKey appKey) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		CacheableEntitlementInfo cachedEntitlementInfo = userEntitlementsCachedData.getAppData(appKey);
		AdapterType requestedAdapterType = appKey.getAdapterType();

		AppDetails appDetailsResponse = null;
		if (AdapterType.WORKSPACE == requestedAdapterType) {
			tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
			appDetailsResponse = getWorkspaceAndOktaAppDetails(cachedEntitlementInfo);
		} else if (AdapterType.MDM == requestedAdapterType) {
			MdmAdapterAttributes mdmAdapterAttributes =
					tenantAdapters.getAttributes(MdmAdapterAttributes.class);
			// Profiles skip the cache merge entirely and use whatever the MDM adapter returns, so
			// a null result leads to the exception below.
			if (AppSubType.PROFILE == appKey.getAppSubType()) {
				appDetailsResponse = mdmAdapter.getProfileDetails(mdmAdapterAttributes, userContext, appKey);
			} else {
				appDetailsResponse = getMdmAppDetails(mdmAdapterAttributes, userContext, appKey, cachedEntitlementInfo);
			}
		} else if (AdapterType.OKTA == requestedAdapterType) {
			tenantAdapters.getAttributes(OktaAdapterAttributes.class);
			appDetailsResponse = getWorkspaceAndOktaAppDetails(cachedEntitlementInfo);
		}

		// Null here means the adapter type is none of WORKSPACE, MDM or OKTA, or the MDM profile
		// lookup returned nothing.
		if (appDetailsResponse == null) {
			throw new AdapterImplementationNotFoundException(requestedAdapterType);
		}

		appDetailsResponse.setLoadFromDbFailed(userEntitlementsCachedData.isLoadFromDbFailed());
		CacheableAppState cacheableAppState = cachedEntitlementInfo.getAppState();
		appDetailsResponse.setVisible(cacheableAppState.isVisible());
		// Only an UPDATE status in the cached state overrides the install status already on the
		// details. Any other cached value leaves the status chosen while building the details.
		if(cacheableAppState.getInstallStatus() != null && "UPDATE".equals(cacheableAppState.getInstallStatus())) {
			appDetailsResponse.setInstallStatus(InstallStatus.valueOf(cacheableAppState.getInstallStatus()));
		}
		appDetailsResponse.setPerDeviceActivationRequired(cacheableAppState.isPerDeviceActivationRequired());
		appDetailsResponse.setApprovalRequired(cacheableAppState.isApprovalRequired());
		appDetailsResponse.setApprovalMessage(cacheableAppState.getApprovalMessage());
		appDetailsResponse.setVpnAppId(cacheableAppState.getVpnAppId());
		appDetailsResponse.setEntitlement(CacheEntitlementToUserEntitlementTransformer
				.createUserEntitlement(cachedEntitlementInfo));

		// Runs before the cache entry is rebuilt. A DB failure during the rating lookup can set
		// the details' load-failed flag, which then blocks the cache store below.
		populateAppRatingDataIfHubUiToggleIsEnabled(userContext, tenantAdapters, appKey, appDetailsResponse);

		// The rebuilt entry takes display fields from the merged details. Values fetched from the
		// MDM adapter, such as version, price and size, therefore end up in the cache for later
		// list views.
		CacheableEntitlementInfo updateCacheableEntitlementInfo = createNewEntitlementDataFromAppDetails(
				requestedAdapterType,
				cachedEntitlementInfo,
				appDetailsResponse,
				userContext);
		userEntitlementsCachedData.updateAppDetails(updateCacheableEntitlementInfo);

		// When the DB load failed, either for persisted entitlements or for ratings, the refreshed
		// entry is not written back. Placeholder rating values are therefore never stored.
		if (!appDetailsResponse.isLoadFromDbFailed()){
			entitlementsCacheService.storeEntitlementsInCache(userContext, userEntitlementsCachedData);
		}

		return appDetailsResponse;
	}

	/**
	 * Adds the current user's rating and the rating statistics when the tenant has HUB_UI enabled.
	 * Only DatabaseException is handled. For Hub requests with END_USER_UI_RESILIENCY it leaves
	 * rating 0 and statistics (0, 0) and marks the details as DB-failed; otherwise it rethrows.
	 */
	private void populateAppRatingDataIfHubUiToggleIsEnabled(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, AppDetails appDetailsResponse) {
		if (!togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.HUB_UI)) {
			return;
		}
		try {
			appDetailsResponse.setCurrentUserAppRating(appRatingService.getAppRating(tenantAdapters,userContext,appKey.getAppId()));
			appDetailsResponse.setAppRatingStats(appRatingStatisticsService.getAppRatingStatistics(tenantAdapters, appKey.getAppId()));
		} catch (DatabaseException ex) {
			LOGGER.error("Failed to read app rating from DB for tenantId : {}, userId : {}, with exception",
					tenantAdapters.getTenantId(), userContext.getCacheUserId(), ex);

			if (userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub()) {
				appDetailsResponse.setCurrentUserAppRating(0);
				appDetailsResponse.setAppRatingStats(new AppRatingStatisticsData(0, 0));
				appDetailsResponse.setLoadFromDbFailed(true);
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Only a workspace app whose cached state marks it as a ThinApp package has member apps. Every
	 * other key gets a new empty list.
	 */
	@Override
	public List<UserEntitlement> getAppsInThinappPackage(UserContext userContext,
														 TenantAdapters tenantAdapters,
														 AppKey appKey) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);

		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		CacheableEntitlementInfo cachedEntitlementInfo = userEntitlementsCachedData.getAppData(appKey);
		AdapterType requestedAdapterType = appKey.getAdapterType();

		if (AdapterType.WORKSPACE == requestedAdapterType && cachedEntitlementInfo.getAppState().isThinAppPackage()) {
			return userEntitlementsCachedData.getAppsInThinappPackage(appKey);
		}else {
			return new ArrayList<>();
		}
	}


	/**
	 * Sets the favorite flag for any adapter type, without the MDM eligibility rules or workspace
	 * activation that setFavoriteStatus applies. It then writes the cache once.
	 */
	@Override
	public void visitForFavorite(UserContext userContext,
								 TenantAdapters tenantAdapters,
								 AppKey appKey, boolean favorite) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);

		UserEntitlementsCacheData userEntitlementsCacheData = getCachedEntitlements(userContext, tenantAdapters);

		setFavoriteStatusForApp(userContext, appKey, favorite, userEntitlementsCacheData);
		entitlementsCacheService.storeEntitlementsInCache(userContext,userEntitlementsCacheData);
		
	}

	/**
	 * Acts only on MDM web apps and on MDM native apps that are eligible for bookmarking; other
	 * keys are left unchanged. Favoriting a web app first makes it visible, and that call stores
	 * the cache on its own before the favorite flag changes.
	 */
	private void favoriteMdmApp(UserContext userContext, AppKey appKey,
								boolean favorite,
								UserEntitlementsCacheData userEntitlementsCacheData, TenantAdapters tenantAdapters) {
		if (isMdmAppEligibleForFavorite(userContext, appKey)){
			if(favorite && AppType.WEB == appKey.getAppType()) {
				setAppVisibility(userContext, tenantAdapters, appKey, true, userEntitlementsCacheData);
			}
			setFavoriteStatusForApp(userContext, appKey, favorite, userEntitlementsCacheData);
		}
	}

	private boolean isMdmAppEligibleForFavorite(UserContext userContext, AppKey appKey) {
		return AdapterType.MDM == appKey.getAdapterType()
				&& isMdmWebOrNativeApp(userContext, appKey);
	}

	private boolean isMdmWebOrNativeApp(UserContext userContext, AppKey appKey) {
		return AppType.WEB == appKey.getAppType()
				|| isMdmNativeAppEligibleForBookmark(userContext, appKey);
	}

	/**
	 * A native MDM app can be bookmarked only when the user has FAVORITE_NATIVE_APPS enabled and
	 * the request comes from the Hub app.
	 */
	private boolean isMdmNativeAppEligibleForBookmark(UserContext userContext, AppKey appKey) {
		return
				AppType.NATIVE == appKey.getAppType()
						&& userContext.isToggleEnabled(FeatureType.FAVORITE_NATIVE_APPS)
						&& userContext.isHubApp();
	}

	/**
	 * For a ThinApp package, each member app id is updated instead of the package key. Every
	 * member gets the package's app type and the ThinApp flag. If the package has no cached
	 * ThinApp state, nothing changes. Otherwise the repository is written first, then the cached
	 * flag.
	 */
	private void setFavoriteStatusForApp(UserContext userContext, AppKey appKey, boolean favorite,
										 UserEntitlementsCacheData userEntitlementsCacheData) {
		CacheableEntitlementInfo cachedEntitlementInfo = userEntitlementsCacheData.getAppData(appKey);
		AppType appType = resolveAppType (cachedEntitlementInfo);

		if(cachedEntitlementInfo.getAppState().isThinAppPackage()) {

			cachedEntitlementInfo
					.getOptionalState()
					.getCachedThinAppState()
					.ifPresent(cachedThinAppState -> {
						// Member keys are built from the id alone. toggleFavoriteStatus therefore
						// receives keys without an app name, and only the id identifies the entry.
						cachedThinAppState.getThinAppIds().stream().forEach(thinAppId -> {
							AppKey thinappKey = AppKey.createAppKey(thinAppId);
							catalogRepository.visitForFavorite(userContext, thinappKey.getAppId(), favorite, appType, IS_THINAPP);
							userEntitlementsCacheData.toggleFavoriteStatus(thinappKey, favorite, userContext);
						});
					});
		} else {
			catalogRepository.visitForFavorite(userContext, appKey.getAppId(), favorite, appType, cachedEntitlementInfo.getAppState().isThinApp());
			userEntitlementsCacheData.toggleFavoriteStatus(appKey, favorite, userContext);
		}
	}

	/**
	 * Handles each id in list order and returns the failures. MDM apps go through favoriteMdmApp.
	 * Workspace apps without approval or per-device activation are activated first and favorited
	 * only if activation reports ACTIVATED. Other workspace apps are reported with a reason. Ids
	 * of other adapter types are neither changed nor reported.
	 */
	@Override
	public List<AppActivationFailed> setFavoriteStatus(UserContext userContext, TenantAdapters tenantAdapters,
													   List<String> appIds, boolean favorite) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		Preconditions.checkArgument(appIds != null, "appIds can't be null");
		LOGGER.info("Request to set favorite status - tenantId:{}, userId:{}, sessionId:{}, favorite status:{} for apps:{}",
				userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(), favorite, appIds);
		UserEntitlementsCacheData userEntitlementsCacheData =
				getCachedEntitlements(userContext, tenantAdapters);
		List<AppActivationFailed> activationFailedAppIds = new ArrayList<>();
		// Each id must be in the cache because its name is read from the cached metadata to build
		// the key and the messages.
		appIds.forEach(appId -> {
			String appName = userEntitlementsCacheData.getAppData(appId).getAppMetadata().getName();
			AppKey appKey = AppKey.createAppKey(appId,appName);
			favoriteMdmApp(userContext, appKey, favorite, userEntitlementsCacheData, tenantAdapters);

			if (isAppEligibleToBeActivatedForBookmarkAll(userEntitlementsCacheData, appKey)) {
				String rootMessage = messages.getMessage(ROOT_MESSAGE_KEY)
						.replace(APP_NAME, appName);
				try {
					// The null device id is acceptable because per-device apps are excluded by the
					// eligibility check. installApplication loads the cache data itself and stores
					// it on success.
					InstallAppDetails installAppDetails = installApplication(userContext, tenantAdapters, appKey, null);
					// Only ACTIVATED allows favoriting. Any other returned status is reported with
					// the activation-failed text, prefixed by the root message naming the app.
					if(canFavoriteApp(installAppDetails.getStatus())) {
						setFavoriteStatusForApp(userContext, appKey, favorite, userEntitlementsCacheData);
					} else {
						String message = messages.getLocalizedMessage(ACTIVATION_FAILED_KEY);
						message = message.replace(APP_NAME, appKey.getAppName());
						addUnBookmarkedApps(activationFailedAppIds, new AppActivationFailed(appId, ACTIVATION_FAILED_KEY,
								rootMessage + message));
					}
				} catch (AdapterImplementationNotFoundException | InstallationException |
						ServiceMaintenanceException | UnauthorizedAccessException e) {
					// The failure key comes from the MsgKey annotation on the exception class. An
					// empty key falls back to the generic bookmarking message. For a non-empty key,
					// the exception's arguments fill the message.
					String key = e.getClass().getAnnotation(MsgKey.class).value();
					// On an empty key the reported key becomes the generic one as well, so the
					// client sees the same key that chose the message.
					String errorMessage;
					if(StringUtils.isEmpty(key)) {
						key = GENERIC_BOOKMARKING_FAILED_KEY;
						errorMessage = getMessage(GENERIC_BOOKMARKING_FAILED_KEY, appKey);
					} else {
						errorMessage = messages.getLocalizedMessage(key, e.getArgs());
					}
					addUnBookmarkedApps(activationFailedAppIds, new AppActivationFailed(appId, key, rootMessage + errorMessage));
				}
			} else if (AdapterType.WORKSPACE == appKey.getAdapterType()) {
				String msgKey = getMsgKey(userEntitlementsCacheData, appKey);
				String message = getMessage(msgKey, appKey);
				addUnBookmarkedApps(activationFailedAppIds, new AppActivationFailed(appId, msgKey, message));
			}
		});
		// Stored once after all ids are handled. An exception other than the four caught above
		// escapes the loop and skips this store.
		entitlementsCacheService.storeEntitlementsInCache(userContext,userEntitlementsCacheData);
		LOGGER.info("Setting favorite status successful - tenantId:{}, userId:{}, sessionId:{}, favorite status:{} for apps:{}",
				userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(), favorite, appIds);
		return activationFailedAppIds;
	}

	/**
	 * Check if new apps feature is supported for a user with the given tenant adapters. In order for this feature to be
	 * supported, the tenant should have feature toggle turned on and have the required MDM configs.
	 * @param tenantAdapters tenant adapters that contain the MDM service configurations and tenant id, for checking the toggle.
	 * @return true if new apps feature is supported.
	 */
	@Override
	public boolean isNewAppsFeatureSupported(TenantAdapters tenantAdapters) {
		// Checks run in order and stop early. Without MDM, or with hub catalog unsupported, the
		// toggle service is never consulted.
		Preconditions.checkArgument(Objects.nonNull(tenantAdapters),
				"Tenant adapters are required to find out whether new apps feature is supported or not.");

		if (!tenantAdapters.isMdmConfigured()) {
			return false;
		}

		MdmAdapterAttributes mdmAdapterAttributes = tenantAdapters.getAttributes(MdmAdapterAttributes.class);
		boolean isHubCatalogSupported = mdmAdapterAttributes.isHubCatalogSupported();
		return isHubCatalogSupported && togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.NEW_APPS_LABEL);
	}

	/**
	 * The type comes from cached metadata rather than from the key, so favorites are recorded with
	 * the app's catalog type.
	 */
	private AppType resolveAppType(CacheableEntitlementInfo cacheableEntitlementInfo) {
		return cacheableEntitlementInfo.getAppMetadata().getType();
	}

	/**
	 * Fills both {appName} and {appSubType}. String.replace throws NullPointerException on a null
	 * replacement, so the key must carry a name and a sub type.
	 */
	private String getMessage(String msgKey, AppKey appKey) {
		return messages.getLocalizedMessage(msgKey)
				.replace(APP_NAME, appKey.getAppName())
				.replace("{appSubType}", appKey.getAppSubType().getName());
	}

	private boolean isApprovalRequired(UserEntitlementsCacheData userEntitlementsCacheData, AppKey appKey){
		CacheableEntitlementInfo cacheableEntitlementInfo = userEntitlementsCacheData.getAppData(appKey);
		return cacheableEntitlementInfo.getAppState().isApprovalRequired();
	}
	
	private boolean isPerDeviceActivatedApp(UserEntitlementsCacheData userEntitlementsCacheData, AppKey appKey){
		CacheableEntitlementInfo cacheableEntitlementInfo = userEntitlementsCacheData.getAppData(appKey);
		return cacheableEntitlementInfo.getAppState().isPerDeviceActivationRequired();
	}

	/**
	 * Approval takes precedence. An app that needs both approval and per-device activation gets
	 * the approval key; an app needing neither gets the generic key.
	 */
	private String getMsgKey(UserEntitlementsCacheData userEntitlementsCacheData, AppKey appKey) {
		if(isApprovalRequired(userEntitlementsCacheData, appKey)){
			return APPROVAL_REQUIRED_APPS_KEY;
		} else if (isPerDeviceActivatedApp(userEntitlementsCacheData, appKey)){
			return PER_DEVICE_ACTIVATION_APPS_KEY;
		} else {
			return GENERIC_BOOKMARKING_FAILED_KEY;
		}
	}

	private boolean canFavoriteApp(InstallStatus installInfo) {
		return installInfo == InstallStatus.ACTIVATED;
	}

	private void addUnBookmarkedApps(List<AppActivationFailed> activationFailedApps, AppActivationFailed appActivationFailed) {
			activationFailedApps.add(appActivationFailed);
	}

	/**
	 * Only workspace apps that need neither approval nor per-device activation are activated
	 * automatically when bookmarked in bulk.
	 */
	private boolean isAppEligibleToBeActivatedForBookmarkAll(UserEntitlementsCacheData userEntitlementsCacheData, AppKey appKey){
		return AdapterType.WORKSPACE == appKey.getAdapterType() && !isApprovalRequired(userEntitlementsCacheData, appKey) && 
				!isPerDeviceActivatedApp(userEntitlementsCacheData, appKey);
	}

	/**
	 * Persists a new bookmark order for the caller's device type and mirrors it into the cache.
	 * The list must match the current cached bookmarks exactly, without duplicates. A list built
	 * from an out-of-date view is rejected before anything is written.
	 */
	@Override
	public void reorderBookmarks(UserContext userContext, TenantAdapters tenantAdapters,
								 List<String> reorderedBookmarkIds) {
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		LOGGER.info("Request to rearrange bookmarks - tenantId:{}, userId:{}, sessionId:{}, new order for bookmarks:{}",
				userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(), reorderedBookmarkIds);

		// Get persisted & cached entitlements, then validate reordered bookmarks against them
		AppPreferences persistedAppPreferences = getPersistedAppPreferences(userContext);
		// Validation runs against a freshly loaded copy, so bookmarks added or removed elsewhere
		// since the client's view make the request stale.
		UserEntitlementsCacheData cachedEntitlements = getLatestEntitlements(userContext, tenantAdapters);
		validateBookmarkIdsToReorder(userContext, persistedAppPreferences, cachedEntitlements, reorderedBookmarkIds);

		// Persistence happens before the cache update, so a failing repository write leaves the
		// cache with the old order.
		persistBookmarkOrderChanges(userContext, persistedAppPreferences, reorderedBookmarkIds);

		// Store the new order in cache as well.
		cachedEntitlements.cacheReorderedBookmarks(reorderedBookmarkIds);
		entitlementsCacheService.storeEntitlementsInCache(userContext, cachedEntitlements);
		LOGGER.info("Bookmarks reordering successful - tenantId:{}, userId:{}, sessionId:{}, new order for bookmarks:{}",
				userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(), reorderedBookmarkIds);
	}

	/**
	 * Writes the display status to the repository and then to the cache before storing the cache.
	 * A null status is rejected up front.
	 */
	@Override
	public void markAppDisplayStatus(UserContext userContext,
									 TenantAdapters tenantAdapters,
									 AppKey appKey,
									 AppDisplayStatus displayStatus){
		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);
		Preconditions.checkArgument(displayStatus != null, "AppDisplayStatus can't be null");

		UserEntitlementsCacheData userEntitlementsCacheData = getCachedEntitlements(userContext, tenantAdapters);
		userEntitlementsCacheData.getAppData(appKey);

		catalogRepository.markAppDisplayStatus(userContext, appKey.getAppId(), displayStatus);
		userEntitlementsCacheData.changeAppDisplayStatus(appKey, displayStatus);

		entitlementsCacheService.storeEntitlementsInCache(userContext, userEntitlementsCacheData);
	}



	/**
	 * Installs one app through the adapter matching its key and, when the adapter reports success,
	 * records the result in the cache. Workspace installs may be per-device ThinApp requests. MDM
	 * keys choose profile or app installation by sub type.
	 */
	@Override
	public InstallAppDetails installApplication(UserContext userContext,
												TenantAdapters tenantAdapters,
												AppKey appKey, String thinAppActivationDeviceId) {

		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);


		UserEntitlementsCacheData userEntitlementsCachedData = getCachedEntitlements(userContext, tenantAdapters);
		CacheableEntitlementInfo cachedAppData = userEntitlementsCachedData.getAppData(appKey);

		// A per-device ThinApp needs a non-empty device id, otherwise InvalidAppTypeException is
		// thrown before any adapter call.
		validatePerDeviceActivationCriteria(thinAppActivationDeviceId, appKey, cachedAppData);

		AdapterType requestedAdapterType = appKey.getAdapterType();

		InstallAppDetails response = null;
		if (AdapterType.WORKSPACE == requestedAdapterType) {
			WorkspaceAdapterAttributes workspaceAdapterAttributes =
					tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
			response = installWorkspaceApp(cachedAppData, workspaceAdapterAttributes, userContext, appKey, thinAppActivationDeviceId);
		} else if (AdapterType.MDM == requestedAdapterType) {
			MdmAdapterAttributes mdmAdapterAttributes =
					tenantAdapters.getAttributes(MdmAdapterAttributes.class);
			if (AppSubType.PROFILE == appKey.getAppSubType()) {
				response = installMdmProfile(mdmAdapterAttributes, userContext, appKey);
			} else {
				response = installMdmApp(mdmAdapterAttributes, userContext, appKey);
			}
		}

		// Only WORKSPACE and MDM are handled, so an OKTA key, or an adapter returning null, ends
		// here with an exception.
		if (response == null) {
			throw new AdapterImplementationNotFoundException(requestedAdapterType);
		}

		// Failed installs return the adapter response without touching the cache. On success the
		// device activation state is updated first for per-device ThinApps, then the install
		// status and launch URL.
		if(InstallStatus.isAppInstallSuccessful(response.getStatus())) {
			if (isPerDeviceActivation(appKey, cachedAppData)){
				userEntitlementsCachedData.updateThinAppDeviceActivationState(
						appKey,
						thinAppActivationDeviceId,
						response.getThinappDeviceActivations()
				);
			}
			userEntitlementsCachedData.updateInstallStatus(appKey, response.getStatus(), response.getLaunchUrl());
			entitlementsCacheService.storeEntitlementsInCache(userContext, userEntitlementsCachedData);
		}

		return response;
	}

	/**
	 * Installs several MDM apps concurrently and returns one wrapper per key. After direct
	 * enrollment it also rejects, through the MDM adapter, every auto-deployed app the user did
	 * not pick. The list must be mutable: on Android a required VPN app key may be appended to it.
	 */
	@Override
	public List<InstallAppDetailsWrapper> installApplications(UserContext userContext, TenantAdapters tenantAdapters, List<AppKey> appKeys, boolean postDirectEnrollmentAction) {

		validateAutomatedAppInputs(tenantAdapters, appKeys);
		updateAppkeysIfTunnelIsRequired(userContext, tenantAdapters, appKeys);

		// Each install runs on the RxJava IO scheduler and the caller blocks until all finish.
		// flatMap emits in completion order, so the result order may differ from the key order.
		// Any failed install fails the whole call.
		List<InstallAppDetailsWrapper> appDetails = Observable.from(appKeys)
				.flatMap(Async.toAsync(
						(AppKey appKey) -> new InstallAppDetailsWrapper(appKey,
								installApplication(userContext, tenantAdapters, appKey, null)),
						Schedulers.io()))
				.toList()
				.toBlocking()
				.single();

		// Example: auto-deployed apps A, B and C with chosen keys A and C, so B is rejected. Keys
		// added for a VPN dependency count as chosen.
		if (postDirectEnrollmentAction) {
			SearchFilter mdmManagedAppsFilter = new SearchFilter.Builder().withMdmManagedAutoDeployed(true).build();
			UserEntitlementsWrapper userEntitlementsWrapper =
					getEntitlements(userContext, tenantAdapters, mdmManagedAppsFilter);
			List<AppKey> rejectedAppKeys = userEntitlementsWrapper.getEntitlements().stream()
					.filter(userEntitlement -> !appKeys.contains(AppKey.createAppKey(userEntitlement.getAppId())))
					.map(userRejectedEntitlement -> AppKey.createAppKey(userRejectedEntitlement.getAppId()))
					.collect(Collectors.toList());
			if (!rejectedAppKeys.isEmpty()) {
				MdmAdapterAttributes mdmAdapterAttributes =
						tenantAdapters.getAttributes(MdmAdapterAttributes.class);
				mdmAdapter.rejectInstallApplications(mdmAdapterAttributes, userContext, rejectedAppKeys);
			}
		}

		return appDetails;
	}

	/**
	 * Loads persisted app metadata into the cache data only when the filter has a label and that
	 * label maps to a LabelType needing metadata. The persisted data must also exist with a
	 * non-empty metadata map. An unknown label is treated as needing none.
	 */
	private void setAppMetadataInUserEntitlementsCacheDataIfNeeded(@Nonnull String tenantId,
																   @Nonnull UserContext userContext,
																   @Nonnull SearchFilter searchFilter,
																   @Nonnull UserEntitlementsCacheData userEntitlementsCacheData) {

		searchFilter.getLabel().ifPresent(label -> {
			Optional.ofNullable(LabelType.getLabelType(label)).ifPresent(labelType -> {
				if(!labelType.needsAppMetaData()) {
					return;
				}

				UserEntitlementsData userEntitlementsData =
						getPersistedEntitlements(tenantId, userContext, userEntitlementsCacheData);

				if(Objects.nonNull(userEntitlementsData) && !CollectionUtils.isEmpty(userEntitlementsData.getAppMetaData())) {
					LOGGER.info("Set app meta data to filter entitlements");
					userEntitlementsCacheData.setPersistableAppMetaData(
							Optional.of(userEntitlementsData.getAppMetaData()));
				}
			});
		});
	}

	/**
	 * MDM must be configured, and every key must be an MDM key; the first non-MDM key throws. An
	 * empty list passes.
	 */
	private void validateAutomatedAppInputs(TenantAdapters tenantAdapters, List<AppKey> appKeys) {
		if (!tenantAdapters.isMdmConfigured()) {
			throw new RequestNotSupportedException();
		}
		appKeys.forEach(appKey -> {
			if (AdapterType.MDM != appKey.getAdapterType()) {
				throw new InvalidAppTypeException();
			}
		});
	}

	/**
	 * Android requests only. The first key in list order whose cached state names a non-blank VPN
	 * app id decides the VPN dependency; later keys are not checked.
	 */
	private void updateAppkeysIfTunnelIsRequired(UserContext userContext, TenantAdapters tenantAdapters,
												 List<AppKey> appKeys) {
		if (!isRequestFromAndroid(userContext)){
			return;
		}

		if (!tenantAdapters.isMdmConfigured()) {
			throw new RequestNotSupportedException();
		}

		UserEntitlementsCacheData userEntitlementsCacheData = getCachedEntitlements(userContext, tenantAdapters);
		AppKey vpnAppKey = null;
		for (AppKey appKey : appKeys) {
			CacheableEntitlementInfo cachedAppData = userEntitlementsCacheData.getAppData(appKey);
			String vpnAppId =  cachedAppData.getAppState().getVpnAppId();
			if(org.springframework.util.StringUtils.hasText(vpnAppId)){
				vpnAppKey = AppKey.createAppKey(vpnAppId);
				break;
			}
		}

		checkAndAddTunnelAppToTheList(userContext, appKeys, userEntitlementsCacheData, vpnAppKey);
	}

	private void checkAndAddTunnelAppToTheList(UserContext userContext,
											   List<AppKey> appKeys,
											   UserEntitlementsCacheData userEntitlementsCacheData,
											   AppKey vpnAppKey) {
		// The VPN key is added only when it is not already requested and its cached install status
		// is not ACTIVATED.
		if(vpnAppKey != null && !appKeys.contains(vpnAppKey)){
			LOGGER.info("Request to install recommended apps when tunnel app is the dependency - tenantId:{}, userId:{}, sessionId:{}, vpnAppId:{}",
					userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(),
					vpnAppKey.getAppId());
			CacheableEntitlementInfo vpnAppCachedAppData = userEntitlementsCacheData.getAppData(vpnAppKey);
			if(vpnAppCachedAppData != null && InstallStatus.ACTIVATED != 
					vpnAppCachedAppData.getAppState().getInstallInfo().getInstallStatus()){
				appKeys.add(vpnAppKey);
			}
		}
	}

	/**
	 * Lists the user's active ThinApp devices with any cached activation request for this app.
	 * Only THINAPP sub types are accepted. The result is always present: no devices from the
	 * adapter gives an empty list.
	 */
	@Override
	public Optional<List<ThinappDeviceRequest>> getThinappDeviceRequests(UserContext userContext,
																		 TenantAdapters tenantAdapters,
																		 AppKey appKey) {
		//Checking if the request has required parameters.
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);

		if (AppSubType.THINAPP != appKey.getAppSubType()) {
			throw new InvalidAppTypeException();
		}

		WorkspaceAdapterAttributes workspaceAdapterAttributes =
				tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);

		List<ThinappDeviceRequest> deviceReqs = new ArrayList<>();

		Optional<List<WorkspaceUserDevice>> thinappDevices = workspaceAdapter.getDevices(workspaceAdapterAttributes, userContext, appKey.getAppSubType());

		if (thinappDevices.isPresent()) {
			UserEntitlementsCacheData userEntitlementsCacheData = getCachedEntitlements(userContext, tenantAdapters);
			CacheableEntitlementInfo cachedAppData = userEntitlementsCacheData.getAppData(appKey);

			Optional<Map<String, CacheableThinAppDeviceRegistrationState>> deviceActivationsOptional =
					cachedAppData
							.getOptionalState()
							.getThinAppDeviceActivations();

			// Without any cached activations every active device is listed with blank activation
			// state, message and request id.
			Map<String, CacheableThinAppDeviceRegistrationState> deviceActivations =  deviceActivationsOptional.orElseGet(Collections::emptyMap);
			thinappDevices.get().forEach(
					device -> {

						// Devices in any other status are left out. The machine name always comes
						// from the live device, while the other fields come from the cache entry
						// when one exists.
						if (ThinappDeviceStatus.ACTIVE == device.getStatus()) {
							CacheableThinAppDeviceRegistrationState deviceentry = deviceActivations.get(device.getUserDeviceId());
							if (deviceentry == null) {
								deviceReqs.add(
										new ThinappDeviceRequest.Builder()
												.setUserDeviceId(device.getUserDeviceId())
												.setActivationState("")
												.setMessage("")
												.setRequestId("")
												.setMachineName(device.getMachineName())
												.build()
								);
							} else {
								deviceReqs.add(
										new ThinappDeviceRequest.Builder()
												.setUserDeviceId(deviceentry.getUserDeviceId())
												.setActivationState(deviceentry.getActivationState())
												.setMessage(deviceentry.getMessage())
												.setRequestId(deviceentry.getRequestId())
												.setMachineName(device.getMachineName())
												.build()
								);
							}
						}
					}
			);
		}
		return Optional.of(deviceReqs);
	}



	/**
	 * Validates its arguments, loads the cache and applies the change, which includes the cache
	 * store.
	 */
	@Override
	public void setAppVisibility(UserContext userContext,
								 TenantAdapters tenantAdapters,
								 AppKey appKey, boolean visible) {

		//Checking if the request has required parameters
		validateUserContext(userContext);
		validateTenantAdapters(tenantAdapters);
		validateAppKey(appKey);

		UserEntitlementsCacheData userEntitlementsCacheData = getCachedEntitlements(userContext, tenantAdapters);
		setAppVisibility(userContext, tenantAdapters, appKey, visible, userEntitlementsCacheData);
	}

	/**
	 * For workspace apps the ThinApp cascade runs first, then the adapter call. An
	 * InstallationException from the adapter is only logged, so the repository and cache still
	 * record the new visibility. Other adapter types change only the repository and cache.
	 */
	private void setAppVisibility(UserContext userContext, TenantAdapters tenantAdapters, AppKey appKey, boolean visible,
								  UserEntitlementsCacheData userEntitlementsCacheData) {
		userEntitlementsCacheData.getAppData(appKey);

		if (AdapterType.WORKSPACE == appKey.getAdapterType()) {
			WorkspaceAdapterAttributes workspaceAdapterAttributes =
					tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
			updateThinAppVisibility(userEntitlementsCacheData, appKey, visible, workspaceAdapterAttributes, userContext);
			try {
				workspaceAdapter.setAppVisible(workspaceAdapterAttributes,
						userContext, appKey, visible, appKey.getAppName());
			} catch (InstallationException e) {
				LOGGER.error("App visibility call to workspace failed: {}", e.getMessage());
			}

		}
		catalogRepository.setAppVisibility(userContext, appKey.getAppId(), visible);
		userEntitlementsCacheData.updateAppVisibility(appKey, visible);
		entitlementsCacheService.storeEntitlementsInCache(userContext, userEntitlementsCacheData);
	}

	private void validateUserContext(UserContext userContext) {
		Preconditions.checkArgument(userContext != null, "UserContext can't be null");
	}

	private void validateTenantAdapters(TenantAdapters tenantAdapters) {
		Preconditions.checkArgument(tenantAdapters != null, "TenantAdapters can't be null");
	}

	private void validateSearchFilter(SearchFilter searchFilter) {
		Preconditions.checkArgument(searchFilter != null, "SearchFilter can't be null");
		checkIfBothSearchTypesArePresent(searchFilter);
	}

	/**
	 * Text only or category only passes, and so does neither. Both present fails, because the two
	 * booleans are then equal.
	 */
	private void checkIfBothSearchTypesArePresent(SearchFilter searchFilter) {
		boolean isSearchByTextPresent = searchFilter.getSearchBy().isPresent();
		boolean isSearchByCategoryPresent = searchFilter.getCategory().isPresent();
		if (isSearchByTextPresent || isSearchByCategoryPresent) {
			Preconditions.checkArgument(isSearchByTextPresent != isSearchByCategoryPresent,
					"Searching by both category and text is not allowed");
		}
	}

	private void validateAppKey(AppKey appKey) {
		Preconditions.checkArgument(appKey != null, "AppKey can't be null");
	}

	/**
	 * Per-device activation applies only to THINAPP sub types whose cached state requires it. For
	 * those, a null or empty device id is rejected.
	 */
	private void validatePerDeviceActivationCriteria(String deviceId, AppKey appKey, CacheableEntitlementInfo cachedAppData) {
		if (isPerDeviceActivation(appKey, cachedAppData) && StringUtils.isEmpty(deviceId)) {
			throw new InvalidAppTypeException();
		}
	}

	private boolean isPerDeviceActivation(AppKey appKey, CacheableEntitlementInfo cachedAppData) {
		boolean perDeviceActivation =  cachedAppData.getAppState().isPerDeviceActivationRequired();
		return perDeviceActivation && AppSubType.THINAPP == appKey.getAppSubType();
	}

	/**
	 * Showing a ThinApp package also shows each member app. Hiding a member ThinApp also hides its
	 * package. Hiding a package or showing a member does not cascade. The cascade updates the
	 * repository and the adapter, not the other apps' cache entries.
	 */
	private void updateThinAppVisibility(UserEntitlementsCacheData userEntitlementsCacheData,
										 AppKey appKey, boolean visible, AdapterAttributes workspaceConnectAttributes, UserContext userContext) {
		CacheableEntitlementInfo cachedAppData = userEntitlementsCacheData.getAppData(appKey);
		CacheableAppState cachedAppState = cachedAppData.getAppState();

		if (visible && cachedAppState.isThinAppPackage()) {
			cachedAppData.getOptionalState()
					.getCachedThinAppState()
					.ifPresent(cachedThinAppState -> updateWorkSpaceAppVisibility(userEntitlementsCacheData,
							workspaceConnectAttributes, new ArrayList<>(cachedThinAppState.getThinAppIds()), visible,
							userContext));
		} else if (!visible && cachedAppState.isThinApp()) {
			cachedAppData.getOptionalState()
					.getCachedThinAppState()
					.ifPresent(cachedThinAppState -> updateWorkSpaceAppVisibility(userEntitlementsCacheData,
							workspaceConnectAttributes, Collections.singletonList(cachedThinAppState.getPackageAppId()),
							visible, userContext));
		}
	}

	private void updateWorkSpaceAppVisibility(UserEntitlementsCacheData userEntitlementsCacheData,
											  AdapterAttributes workspaceConnectAttributes, List<String> appIds, boolean visible, UserContext userContext) {
		// Each id must be in the cache, since its name is read from there for the adapter call. An
		// adapter failure for one id is logged and the loop continues.
		appIds.forEach(appId -> {
			CacheableEntitlementInfo cachedAppData = userEntitlementsCacheData.getAppData(appId);
			AppKey appKey = AppKey.createAppKey(appId, cachedAppData.getAppMetadata().getName());
			catalogRepository.setAppVisibility(userContext, appKey.getAppId(), visible);
			try {
				workspaceAdapter.setAppVisible(workspaceConnectAttributes, userContext, appKey,
						visible, appKey.getAppName());
			} catch (InstallationException e) {
				LOGGER.error("App visibility call to workspace failed: {}", e.getMessage());
			}
		});
	}

	/**
	 * Forwards EULA acceptance to the workspace or MDM adapter without touching the cache. Unlike
	 * the other public methods it does not validate arguments, so a null key fails on the first
	 * line with NullPointerException.
	 */
	@Override
	public InstallAppDetails acceptEula(UserContext userContext,
										TenantAdapters tenantAdapters,
										AppKey appKey,
										String eulaContentId) {

		AdapterType requestedAdapterType = appKey.getAdapterType();

		InstallAppDetails response = null;
		if (AdapterType.WORKSPACE == requestedAdapterType) {
			WorkspaceAdapterAttributes workspaceAdapterAttributes =
					tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
			response = acceptWorkspaceEula(workspaceAdapterAttributes, userContext, appKey, eulaContentId);
		} else if (AdapterType.MDM == requestedAdapterType) {
			MdmAdapterAttributes mdmAdapterAttributes =
					tenantAdapters.getAttributes(MdmAdapterAttributes.class);
			response = acceptMdmEula(mdmAdapterAttributes, userContext, appKey, eulaContentId);
		}

		if (response == null) {
			throw new AdapterImplementationNotFoundException(requestedAdapterType);
		}

		return response;
	}

	@Override
	public void removeCachedEntitlements(UserContext userContext) {
		entitlementsCacheService.removeCachedEntitlements(userContext);
	}

	/**
	 * Reads the per-request toggle, whereas the rating lookup checks the tenant-level HUB_UI
	 * toggle through togglesService.
	 */
	private boolean isHubUiEnabled(UserContext userContext) {
		return userContext.isToggleEnabled(FeatureType.HUB_UI);
	}


	/**
	 * Merges live MDM details over cached data. A null adapter result falls back to cache-only
	 * details. The adapter's install status wins whenever it is non-null; otherwise the cached one
	 * is used. A cached status that is not an InstallStatus constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private AppDetails getMdmAppDetails(AdapterAttributes mdmConnectAttributes, UserContext userContext,
										AppKey appKey, CacheableEntitlementInfo appDataFromCache) {
		CacheableAppMetadata appMetadataFromCache = appDataFromCache.getAppMetadata();
		CacheableAppState appStateFromCache = appDataFromCache.getAppState();
		String appInstallStatus = appStateFromCache.getInstallStatus();
		AppDetails appDetailsFromAdapter = mdmAdapter.getAppDetails(mdmConnectAttributes, userContext, appKey);

		if (appDetailsFromAdapter == null) {
			return getMDMAppDetailsFromCache(appMetadataFromCache, appStateFromCache, appInstallStatus, userContext);
		}

		InstallStatus installStatus = null;
		InstallStatus appInstallStatusFromAdapter =  appDetailsFromAdapter.getInstallStatus();
		InstallStatus cachedInstallStatus = appInstallStatus == null ? null : InstallStatus.valueOf(appInstallStatus);

		if (appInstallStatusFromAdapter != null && appInstallStatusFromAdapter != cachedInstallStatus) {
			installStatus = appInstallStatusFromAdapter;
		} else {
			installStatus = cachedInstallStatus;
		}

		AppDetails.Builder builderToUpdateDataFromCache = new AppDetails.Builder();
		builderToUpdateDataFromCache.setFromCache(false);
		builderToUpdateDataFromCache.setName(appDetailsFromAdapter.getName())
				.setType(appDetailsFromAdapter.getType())
				.setSubType(appDetailsFromAdapter.getSubType())
				.setDescription(appDetailsFromAdapter.getDescription())
				.setScreenshots(appDetailsFromAdapter.getScreenshots());
		addSupportDetails(userContext, builderToUpdateDataFromCache, appDetailsFromAdapter.getSupportEmail(),
				appDetailsFromAdapter.getSupportPhone());
		addApprovalFlowDetails(builderToUpdateDataFromCache, appDetailsFromAdapter.isRequiresApproval(),
				appDetailsFromAdapter.getAppStatusReason());
		// Each optional field falls back to the cached value when the adapter leaves it null, or 0
		// for size. Example: adapter size 0 and cached size 52428800 gives 52428800.
		if (appDetailsFromAdapter.getVersion() == null) {
			builderToUpdateDataFromCache.setVersion(appMetadataFromCache.getVersion());
		} else {
			builderToUpdateDataFromCache.setVersion(appDetailsFromAdapter.getVersion());
		}
		if (appDetailsFromAdapter.getVersionHash() == null) {
			builderToUpdateDataFromCache.setVersionHash(appMetadataFromCache.getVersionHash());
		} else {
			builderToUpdateDataFromCache.setVersionHash(appDetailsFromAdapter.getVersionHash());
		}
		if (appDetailsFromAdapter.getPackageFamilyName() == null) {
			builderToUpdateDataFromCache.setPackageFamilyName(appMetadataFromCache.getPackageFamilyName());
		} else {
			builderToUpdateDataFromCache.setPackageFamilyName(appDetailsFromAdapter.getPackageFamilyName());
		}
		if (appDetailsFromAdapter.getPrice() == null) {
			builderToUpdateDataFromCache.setPrice(appMetadataFromCache.getPrice());
		} else {
			builderToUpdateDataFromCache.setPrice(appDetailsFromAdapter.getPrice());
		}
		if (appDetailsFromAdapter.getSize() == 0L) {
			builderToUpdateDataFromCache.setSize(appMetadataFromCache.getSize());
		} else {
			builderToUpdateDataFromCache.setSize(appDetailsFromAdapter.getSize());
		}
		// Icon, install message, management flag and categories always come from the cache. Rating
		// comes from the adapter.
		builderToUpdateDataFromCache.setIconUrl(appMetadataFromCache.getIconUrl())
				.setInstallStatus(installStatus)
				.setInstallMessage(appStateFromCache.getInstallMessage())
				.setMgmtRequired(appStateFromCache.isMgmtRequired())
				.setRating(appDetailsFromAdapter.getRating())
				.setCategories(new ArrayList<>(appMetadataFromCache.getCategories()));
		addCreatorDetails(userContext, builderToUpdateDataFromCache, appMetadataFromCache.getCreator());
		return builderToUpdateDataFromCache.build();
	}

	private void addApprovalFlowDetails(AppDetails.Builder builderToUpdateDataFromCache,
										boolean isApprovalRequired, String appStateReason) {
		builderToUpdateDataFromCache.setRequiresApproval(isApprovalRequired);
		builderToUpdateDataFromCache.setAppStatusReason(appStateReason);
	}

	/**
	 * Creator, like support details, is exposed only when the per-request HUB_UI toggle is on.
	 */
	private void addCreatorDetails(UserContext userContext, AppDetails.Builder appDetailsBuilder,
								   String creator) {
		if (isHubUiEnabled(userContext)) {
			appDetailsBuilder.setCreator(creator);
		}
	}

	/**
	 * Builds details purely from cached metadata and state when the MDM adapter returns nothing. A
	 * null cached status stays null.
	 */
	private AppDetails getMDMAppDetailsFromCache(CacheableAppMetadata appMetadataFromCache,
												 CacheableAppState appStateFromCache, String appInstallStatus,
												 UserContext userContext) {
		InstallStatus installStatus = null;
		if (appInstallStatus != null) {
			installStatus = InstallStatus.valueOf(appInstallStatus);
		}

		AppDetails.Builder appDetailsFromCache = new AppDetails.Builder()
				.setName(appMetadataFromCache.getName())
				.setType(appMetadataFromCache.getType())
				.setSubType(appMetadataFromCache.getSubType())
				.setDescription(appMetadataFromCache.getDescription())
				.setIconUrl(appMetadataFromCache.getIconUrl())
				.setVersion(appMetadataFromCache.getVersion())
				.setVersionHash(appMetadataFromCache.getVersionHash())
				.setPackageFamilyName(appMetadataFromCache.getPackageFamilyName())
				.setPrice(appMetadataFromCache.getPrice())
				.setSize(appMetadataFromCache.getSize())
				.setMgmtRequired(appStateFromCache.isMgmtRequired())
				.setCategories(new ArrayList<>(appMetadataFromCache.getCategories()))
				.setInstallStatus(installStatus)
				.setInstallMessage(appStateFromCache.getInstallMessage());
		addSupportDetails(userContext, appDetailsFromCache, appMetadataFromCache.getSupportEmail(),
				appMetadataFromCache.getSupportPhone());
		addCreatorDetails(userContext, appDetailsFromCache, appMetadataFromCache.getCreator());
		addApprovalFlowDetails(appDetailsFromCache, appMetadataFromCache.isApprovalRequiredMdmApp(), appMetadataFromCache.getAppStateReason());
		return appDetailsFromCache.build();
	}

	private void addSupportDetails(UserContext userContext, AppDetails.Builder appDetailsBuilder,
								   String supportEmail, String supportPhone) {
		if (isHubUiEnabled(userContext)) {
			appDetailsBuilder.setSupportEmail(supportEmail)
					.setSupportPhone(supportPhone);
		}
	}

	/**
	 * Workspace and Okta details come only from the cache. Version hash, price, size and support
	 * or creator details are left unset, so createNewEntitlementDataFromAppDetails caches them
	 * unset.
	 */
	private AppDetails getWorkspaceAndOktaAppDetails(CacheableEntitlementInfo appDataFromCache) {
		InstallStatus installStatus = null;
		String appInstallStatus = appDataFromCache.getAppState().getInstallStatus();
		if (appInstallStatus != null) {
			installStatus = InstallStatus.valueOf(appInstallStatus);
		}

		CacheableAppMetadata metaData = appDataFromCache.getAppMetadata();

		return new AppDetails.Builder()
				.setName(metaData.getName())
				.setType(metaData.getType())
				.setSubType(metaData.getSubType())
				.setDescription(metaData.getDescription())
				.setIconUrl(metaData.getIconUrl())
				.setVersion(metaData.getVersion())
				.setCategories(new ArrayList<>(metaData.getCategories()))
				.setAirwatchBrowser(metaData.isUseAirwatchBrowser())
				.setInstallStatus(installStatus)
				.build();
	}

	/**
	 * Creator is carried over from the old cached metadata, not from the details, so a refresh
	 * keeps it when HUB_UI is on.
	 */
	private void addCreatorDetailsToCache(UserContext userContext, CacheableAppMetadata.Builder metadataBuilder, CacheableAppMetadata oldMetaData){
		if (isHubUiEnabled(userContext)){
			metadataBuilder.withCreator(oldMetaData.getCreator());
		}
	}
	
	private void addApprovalFlowDetailsToCache(CacheableAppMetadata.Builder metadataBuilder, AppDetails appDetails){
		metadataBuilder.withApprovalRequiredForMdm(appDetails.isRequiresApproval());
		metadataBuilder.withAppStateReason(appDetails.getAppStatusReason());
	}

	/**
	 * Builds a replacement cache entry. Identity fields (catalog id, launch URL, type) and user
	 * choices (display status, favorite, order) come from the old entry, as do the SaaS password
	 * and ThinApp flags. Display metadata, install, approval and visibility state come from the
	 * details. Optional state and adapter type are kept.
	 */
	private CacheableEntitlementInfo createNewEntitlementDataFromAppDetails(
			AdapterType requestedAdapterType,
			CacheableEntitlementInfo appDataFromCache,
			AppDetails appDetails, UserContext userContext) {
		CacheableAppMetadata oldAppMetadata = appDataFromCache.getAppMetadata();
		CacheableAppState oldAppState = appDataFromCache.getAppState();

		CacheableEntitlementInfo.Builder builder = new CacheableEntitlementInfo.Builder();
		CacheableAppMetadata.Builder metadataBuilder = new CacheableAppMetadata.Builder();
		metadataBuilder
				.withCatalogId(oldAppMetadata.getCatalogId())
				.withIconUrl(appDetails.getIconUrl())
				.withLaunchUrl(oldAppMetadata.getLaunchUrl())
				.withName(appDetails.getName())
				.withVersion(appDetails.getVersion())
				.withVersionHash(appDetails.getVersionHash())
				.withPackageFamilyName(appDetails.getPackageFamilyName())
				.withType(oldAppMetadata.getType().name())
				.withUseAirwatchBrowser(appDetails.isUseAirwatchBrowser())
				.withSubType(appDetails.getSubType().name())
				.withDescription(appDetails.getDescription());
		addSupportDetailsToCache(userContext, appDetails, metadataBuilder);
		addCreatorDetailsToCache(userContext, metadataBuilder, oldAppMetadata);
		addApprovalFlowDetailsToCache(metadataBuilder, appDetails);

		// Categories are replaced only when the details carry a list. Price and size are written
		// only for MDM apps, since only the MDM path fills them.
		if (appDetails.getCategories() != null) {
			metadataBuilder.withCategories(new HashSet<>(appDetails.getCategories()));
		}
		if (AdapterType.MDM == requestedAdapterType) {
			metadataBuilder
					.withPrice(appDetails.getPrice())
					.withSize(appDetails.getSize());
		}
		builder.withAppMetadata(metadataBuilder.build());

		//Handle AppState
		InstallStatus newInstallStatus = appDetails.getInstallStatus();
		CacheableAppState.Builder stateBuilder = new CacheableAppState.Builder()
				.withDisplayStatus(oldAppState.getDisplayStatus().name())
				.withFavorite(oldAppState.isFavorite())
				.withFavoriteOrder(oldAppState.getFavoriteOrder())
				.withInstallStatus(newInstallStatus == null ? null : newInstallStatus.name())
				.withInstallMessage(appDetails.getInstallMessage())
				.withMgmtRequired(appDetails.getMgmtRequired())
				.withPerDeviceActivationRequired(appDetails.isPerDeviceActivationRequired())
				.withApprovalRequired(appDetails.isApprovalRequired())
				.withVpnAppId(appDetails.getVpnAppId())
				.withApprovalMessage(appDetails.getApprovalMessage())
				.withSaasAppUsePerAppPassword(oldAppState.isSaasAppUsePerAppPassword())
				.withVisible(appDetails.getVisible())
				.withThinApp(oldAppState.isThinApp())
				.withThinAppPackage(oldAppState.isThinAppPackage());

		// The entitlement's VPN id is passed after the one from the details, so it is the last
		// value given to the builder.
		if(appDetails.getEntitlement() != null) {
			stateBuilder.withMdmManagedAutoDeployed(appDetails.getEntitlement().isMdmManagedAutoDeployed())
					.withVpnAppId(appDetails.getEntitlement().getVpnAppId());
		}

		builder.withAppState(stateBuilder.build());

		return builder.withAppOptionalData(appDataFromCache.getOptionalState())
				.withAdapterType(requestedAdapterType.name())
				.build();
	}

	/**
	 * Support contact data is cached only under the per-request HUB_UI toggle, matching when it is
	 * shown.
	 */
	private void addSupportDetailsToCache(UserContext userContext, AppDetails appDetails, CacheableAppMetadata.Builder metadataBuilder) {
		if (isHubUiEnabled(userContext)){
			metadataBuilder
					.withSupportEmail(appDetails.getSupportEmail())
					.withSupportPhone(appDetails.getSupportPhone());
		}
	}

	private InstallAppDetails installMdmApp(AdapterAttributes mdmConnectAttributes,
											UserContext userContext, AppKey appKey) {
		return mdmAdapter.installApplication(mdmConnectAttributes, userContext, appKey);
	}

	private InstallAppDetails installMdmProfile(AdapterAttributes mdmConnectAttributes,
												UserContext userContext, AppKey appKey) {
		return mdmAdapter.installProfile(mdmConnectAttributes, userContext, appKey);
	}

	/**
	 * Per-device ThinApps are requested for the given device; every other workspace app uses a
	 * normal install.
	 */
	private InstallAppDetails installWorkspaceApp(CacheableEntitlementInfo cachedAppData,
												  AdapterAttributes workspaceConnectAttributes,
												  UserContext userContext,
												  AppKey appKey, String deviceId) {
		if(isPerDeviceActivation(appKey, cachedAppData)) {
			return workspaceAdapter.requestThinAppOnDevice(workspaceConnectAttributes, userContext, appKey, deviceId);
		}
		return workspaceAdapter.installApplication(workspaceConnectAttributes, userContext, appKey);
	}

	private InstallAppDetails acceptMdmEula(AdapterAttributes mdmConnectAttributes,
										 UserContext userContext,
										 AppKey appKey, String eulaContentId) {
		return mdmAdapter.acceptEula(mdmConnectAttributes, userContext, appKey, eulaContentId);
	}

	private InstallAppDetails acceptWorkspaceEula(AdapterAttributes workspaceConnectAttributes,
											   UserContext userContext,
											   AppKey appKey, String eulaContentId) {
		return workspaceAdapter.acceptEula(workspaceConnectAttributes, userContext, appKey, eulaContentId);
	}

	private List<UserEntitlement> getBookmarkedUserEntitlements(List<UserEntitlement> entitlements) {
		return entitlements.stream()
						.filter(UserEntitlement::isFavoriteApp)
						.collect(Collectors.toList());
	}

	/**
	 * No persisted preferences at all makes a reorder impossible, so this is reported as a stale
	 * bookmark request.
	 */
	private AppPreferences getPersistedAppPreferences(UserContext userContext) {
		return catalogRepository.getMyAppsPreferences(userContext)
		.orElseThrow(CannotReorderStaleBookmarksException::new);
	}

	/**
	 * Duplicates are rejected first. Example: ["a", "b", "a"] gives a set of 2 against a list of
	 * 3. The distinct ids must then equal the cached bookmark set exactly: cached {a, b, c} with
	 * request [c, a] is stale. Persisted ids are only logged here.
	 */
	private void validateBookmarkIdsToReorder(UserContext userContext, AppPreferences persistedAppPreferences,
		UserEntitlementsCacheData cachedEntitlements, List<String> bookmarkIdsToReorder) {
		Set<String> distinctBookmarkIdsToReorder = new HashSet<>(bookmarkIdsToReorder);
		if(distinctBookmarkIdsToReorder.size() < bookmarkIdsToReorder.size()) {
			throw new NonUniqueBookmarkOrderException();
		}

		Set<String> persistedBookmarkIds = AppPreference.getBookmarkedAppPreferencesForDeviceType(
		persistedAppPreferences.getPreferences(), DeviceType.resolveDeviceType(userContext)).keySet();
		Set<String> cachedBookmarkIds = getCachedBookmarkIds(cachedEntitlements, userContext);

		LOGGER.info("Validation of bookmarks for reordering: tenantId:{}, userId:{}, sessionId:{}, persisted bookmarks count: {}, persisted bookmarks: {}, cached bookmarks count: {}, cached bookmarks: {}, reordered bookmarks count: {}, reordered bookmarks: {}",
		userContext.getTenantCode(), userContext.getAuthenticatedUserName(), userContext.getSessionId(), persistedBookmarkIds.size(), persistedBookmarkIds,
		cachedBookmarkIds.size(), cachedBookmarkIds, bookmarkIdsToReorder.size(), bookmarkIdsToReorder);
		if(!distinctBookmarkIdsToReorder.equals(cachedBookmarkIds)) {
			throw new CannotReorderStaleBookmarksException();
		}
	}

	/**
	 * Thin apps are always included here and native apps unless on a browser. A TreeSet keeps the
	 * logged ids sorted, and Set.equals compares it with the HashSet by content.
	 */
	private Set<String> getCachedBookmarkIds(UserEntitlementsCacheData cachedEntitlements, UserContext userContext) {
		SearchFilter.Builder searchFilter = new SearchFilter.Builder()
				.withInstalledApps()
				.withLaunchableApps()
				.withVisibleApps()
				.withFavoriteApps()
				.withThinApps();
		if(includeNativeApps(userContext)) {
			searchFilter.withNativeApps();
		}
		return cachedEntitlements.getEntitlements(searchFilter.build())
								 .stream()
								 .map(UserEntitlement::getAppId)
								 .collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * The reload goes through getCachedEntitlements, so the new-entitlement checks can also run on
	 * this path.
	 */
	private UserEntitlementsCacheData getLatestEntitlements(UserContext userContext, TenantAdapters tenantAdapters) {
		removeCachedEntitlements(userContext); // Drop the cached copy so the latest entitlements are loaded
		return getCachedEntitlements(userContext, tenantAdapters);
	}

	/**
	 * The persisted preference map is changed in place: bookmark orders first, then non-bookmarked
	 * entries are reset. The whole preferences object is then written back.
	 */
	private void persistBookmarkOrderChanges(UserContext userContext, AppPreferences persistedAppPreferences,
			List<String> reorderedBookmarksIds) {
		Map<String, AppPreference> persistedAppPreferenceMap = persistedAppPreferences.getPreferences();

		reorderPersistedBookmarks(userContext, reorderedBookmarksIds, persistedAppPreferenceMap);
		resetOrderForNonBookmarkedEntitlements(persistedAppPreferenceMap);

		catalogRepository.updateMyAppsPreferences(persistedAppPreferences, userContext);
	}

	/**
	 * Only preferences bookmarked for the caller's device type are reordered, so other platforms
	 * keep their orders.
	 */
	private void reorderPersistedBookmarks(UserContext userContext, List<String> reorderedBookmarksIds,
			Map<String, AppPreference> persistedAppPreferenceMap) {
		DeviceType applicableDeviceType = DeviceType.resolveDeviceType(userContext);
		Map<String, AppPreference> persistedBookmarks = AppPreference.getBookmarkedAppPreferencesForDeviceType(
			persistedAppPreferenceMap, applicableDeviceType
		);
		reorderBookmarkedEntitlements(persistedBookmarks, reorderedBookmarksIds, applicableDeviceType);
		resetOrderForUnentitledBookmarks(persistedBookmarks, reorderedBookmarksIds, applicableDeviceType);
	}

	private void reorderBookmarkedEntitlements(Map<String, AppPreference> persistedBookmarks,
			List<String> reorderedBookmarksIds, DeviceType applicableDeviceType) {
		// Positions follow the list. Example: [c, a, b] gives c order 0, a order 1 and b order 2.
		IntStream.range(0, reorderedBookmarksIds.size()).forEach(order ->
		persistedBookmarks.get(reorderedBookmarksIds.get(order)).setFavoriteOrderForPlatform(applicableDeviceType, order));
	}

	private void resetOrderForUnentitledBookmarks(
			Map<String, AppPreference> persistedBookmarks, List<String> entitledBookmarksIds, 
			DeviceType applicableDeviceType) {
		// Persisted bookmarks missing from the new list, such as apps no longer entitled, lose
		// their order for this device type only.
		persistedBookmarks.entrySet().stream()
					.filter(bookmark -> !entitledBookmarksIds.contains(bookmark.getKey()))
					.forEach(unentitledBookmark -> unentitledBookmark.getValue().resetFavoriteOrderForPlatform(applicableDeviceType));
	}

	/**
	 * Preferences that are not bookmarks lose their device types and their orders for every
	 * platform.
	 */
	private void resetOrderForNonBookmarkedEntitlements(Map<String, AppPreference> persistedAppPreferenceMap) {
		AppPreference.getNonBookmarkedAppPreferences(persistedAppPreferenceMap)
			.values().stream().forEach(nonBookmarkedPreference -> {
				nonBookmarkedPreference.resetApplicableDeviceTypes();
				nonBookmarkedPreference.resetFavoriteOrderForAllPlatforms();
			});
	}

	/**
	 * Central cache read. For tenants with notifications enabled, the new-app check and
	 * persistence run asynchronously. Otherwise, for Hub users with NEW_APPS_LABEL and a fresh
	 * load, the app id list is saved synchronously without notifications. In the async case a DB
	 * failure flag may be set after this method returns.
	 */
	private UserEntitlementsCacheData getCachedEntitlements(UserContext userContext,
															TenantAdapters tenantAdapters) {
		UserEntitlementsCacheData currentUserEntitlementsCacheData =
				entitlementsCacheService.getCachedEntitlements(userContext, tenantAdapters);
		if (inAppNotificationService.isNotificationEnabledForTenant(tenantAdapters)) {
			generateNewEntitlementNotificationsInAsync(tenantAdapters, userContext, currentUserEntitlementsCacheData);
		} else if (userContext.isHub()
				&& userContext.isToggleEnabled(FeatureType.NEW_APPS_LABEL)
				&& isEntitlementsRefreshed(currentUserEntitlementsCacheData)) {
			LOGGER.info("Handling entitlements refresh for new apps");
			String tenantId = tenantAdapters.getTenantId();
			UserEntitlementsData previousUserEntitlementsData =
					getPersistedEntitlements(tenantId, userContext, currentUserEntitlementsCacheData);
			saveEntitlementsIfNeeded(currentUserEntitlementsCacheData, tenantId, userContext, previousUserEntitlementsData);
		}
		return currentUserEntitlementsCacheData;
	}

	/**
	 * Fire-and-forget on the RxJava IO scheduler. Errors are only logged and the caller never
	 * waits. The same cache object the caller keeps using is read on that thread.
	 */
	void generateNewEntitlementNotificationsInAsync(TenantAdapters tenantAdapters,
													UserContext userContext,
													UserEntitlementsCacheData currentEntitlements) {
		Observable.just(currentEntitlements).subscribeOn(Schedulers.io()).subscribe(
				entitlements -> generateNewEntitlementNotifications(tenantAdapters, userContext, entitlements),
				throwable -> LOGGER.error(throwable.getMessage(), throwable));
	}

	/**
	 * Acts only on a freshly loaded list. With no persisted list no notification is made, but the
	 * current list is still saved as the initial set.
	 */
	void generateNewEntitlementNotifications(TenantAdapters tenantAdapters,
														UserContext userContext,
														UserEntitlementsCacheData currentEntitlements) {
		Preconditions.checkArgument(tenantAdapters != null, "Tenant adapters can't be null");
		Preconditions.checkArgument(userContext != null, "UserContext can't be null");
		if (isEntitlementsRefreshed(currentEntitlements)) {
			String tenantId = tenantAdapters.getTenantId();
			UserEntitlementsData previousUserEntitlementsData =
					getPersistedEntitlements(tenantId, userContext, currentEntitlements);
			if (previousUserEntitlementsData != null) {
				List<String> currentAppIds = currentEntitlements.getAppIdsOfEntitlements();
				List<String> previousEntitlementAppIds = previousUserEntitlementsData.getAppIds();
				createNewEntitlementNotification(tenantAdapters, userContext,
						currentAppIds, previousEntitlementAppIds, currentEntitlements);
			}
			saveEntitlementsIfNeeded(currentEntitlements, tenantId, userContext, previousUserEntitlementsData);
		}
	}

	/**
	 * Returns null both when nothing is persisted and, for Hub requests with
	 * END_USER_UI_RESILIENCY, when the read fails. The failure case also sets the cache's
	 * DB-failed flag. Other failures are rethrown.
	 */
	private UserEntitlementsData getPersistedEntitlements(String tenantId, UserContext userContext,
														  UserEntitlementsCacheData currentEntitlements) {
		try {
			return getPersistedEntitlements(tenantId, userContext);
		} catch (Exception e) {
			LOGGER.error("Failed to retrieve persisted entitlements with exception : {}, for tenant : {}", e, tenantId);
			if(userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub()){
				currentEntitlements.setLoadFailedFromDb(true);
				return null;
			} else {
				throw e;
			}
		}
	}

	/**
	 * The DB-failed check comes first, so a failed read is not mistaken for a first visit that
	 * would overwrite the stored list. Example: previous [a, b] and current [b, c] is saved; a
	 * reordering to [b, a] is not.
	 */
	private void saveEntitlementsIfNeeded(UserEntitlementsCacheData currentUserEntitlementsCacheData, String tenantId,
										  UserContext userContext, UserEntitlementsData previousUserEntitlementsData) {

		if (currentUserEntitlementsCacheData.isLoadFromDbFailed()) {
			return;
		}

		List<String> currentAppIds = currentUserEntitlementsCacheData.getAppIdsOfEntitlements();
		if(Objects.isNull(previousUserEntitlementsData)) {
			saveCurrentEntitlements(tenantId, currentAppIds, userContext, INITIAL_APP_ENTITLEMENTS);
		} else {
			List<String> previousEntitlementAppIds = previousUserEntitlementsData.getAppIds();
			if (entitlementsChanged(currentAppIds, previousEntitlementAppIds)) {
				saveCurrentEntitlements(tenantId, currentAppIds, userContext, previousUserEntitlementsData);
			}
		}
	}

	private boolean entitlementsChanged(List<String> currentAppIds, List<String> previousEntitlementAppIds) {
		boolean isEntitlementAdded = !findNewEntitlements(currentAppIds, previousEntitlementAppIds)
				.isEmpty();
		boolean isEntitlementRemoved = !findRemovedEntitlements(currentAppIds, previousEntitlementAppIds)
				.isEmpty();
		return isEntitlementAdded || isEntitlementRemoved;
	}

	/**
	 * Fresh means every entitlement finished loading and the data did not come from the cache.
	 */
	private boolean isEntitlementsRefreshed(UserEntitlementsCacheData currentEntitlements) {
		return currentEntitlements.areAllEntitlementsLoaded() && !currentEntitlements.isEntitlementsLoadedFromCache();
	}

	/**
	 * Apps whose bundle id is the Hub or WS1 app are left out. Messages holds a static locale, so
	 * it is switched to the user's locale while the card is built and restored in finally.
	 */
	private void createNewEntitlementNotification(TenantAdapters tenantAdapters,
												  UserContext userContext,
												  List<String> currentApps,
												  List<String> previousApps,
												  UserEntitlementsCacheData currentEntitlements) {
		List<String> newApps = findNewEntitlements(currentApps, previousApps);
		List<String> newAppsForNotifications =
				filterOutWorkspaceOneAppAndHubAppFromNotification(newApps, currentEntitlements);

		if (!newAppsForNotifications.isEmpty()) {
			Locale previousLocale = Messages.getLocale();
			try {
				Messages.setLocale(userContext.getLocale());
				generateWS1Notification(tenantAdapters, userContext, newAppsForNotifications, currentEntitlements);
			} finally {
				Messages.setLocale(previousLocale);
			}
		}
	}

	/**
	 * Reuses the previous metadata map when present, trims it to the current ids and adds entries
	 * for new ids. The result is serialized to JSON with the user's locale and stored under the
	 * user and device key.
	 */
	private void saveCurrentEntitlements(String tenantId, List<String> currentEntitlementAppIds,
										 UserContext userContext,
										 @Nullable UserEntitlementsData previousUserEntitlementsData) {
		LOGGER.info("Save entitlements to persistence");

		boolean initialApp = previousUserEntitlementsData == null;
		Map<String, PersistableAppMetaData> appMetaDataMap = new HashMap<>();
		if(previousUserEntitlementsData != null && !CollectionUtils.isEmpty(previousUserEntitlementsData.getAppMetaData())) {
			appMetaDataMap = previousUserEntitlementsData.getAppMetaData();
		}
		setAppMetadataForApps(initialApp, currentEntitlementAppIds, appMetaDataMap);

		Locale userLocale = userContext.getLocale();
		UserEntitlementsData userEntitlementsData =
				new UserEntitlementsData(currentEntitlementAppIds, userLocale, appMetaDataMap);
		String entitlementData = JsonUtils.convertToJson(userEntitlementsData);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Entitlements data to persist: {}", entitlementData);
		}
		PersistenceDataHolder persistenceDataHolder = new PersistenceDataHolder(entitlementData, 1L);
		String delimitedUserAndDeviceInfo = userAndDeviceInfoService.getDelimitedUserAndDeviceInfo(userContext);

		addNewEntitlements(userContext, tenantId, persistenceDataHolder, delimitedUserAndDeviceInfo);
	}

	/**
	 * A failed write is swallowed only for Hub requests with END_USER_UI_RESILIENCY. Unlike the
	 * read path, no DB-failed flag is set.
	 */
	private void addNewEntitlements(UserContext userContext, String tenantId, PersistenceDataHolder persistenceDataHolder, String delimitedUserAndDeviceInfo) {
		try {
			persistenceEngine.add(BucketType.USER_ENTITLEMENTS,
					tenantId,
					delimitedUserAndDeviceInfo,
					persistenceDataHolder);
		} catch (Exception ex) {
			LOGGER.error("Failed to save new entitlement to database for tenantId : {}, with exception.", tenantId, ex);

			if (userContext.isHub() && userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY)) {
				return;
			}
			throw ex;
		}
	}

	/**
	 * Existing entries keep their timestamp and flag; new ids get the current time and initialApp.
	 * Example: map {a, b} with ids [b, c] drops a, keeps b and adds c. The map argument is
	 * modified in place.
	 */
	private void setAppMetadataForApps(boolean initialApp,
									   @Nonnull List<String> appIdsToProcess,
									   @Nonnull Map<String, PersistableAppMetaData> persistableAppMetaDataMap) {
		LOGGER.info("App ids in meta data before trimming: {}. App Ids to process: {}",
				persistableAppMetaDataMap.keySet(), appIdsToProcess);
		if(!CollectionUtils.isEmpty(persistableAppMetaDataMap)) {
			Set<String> appIdsToProcessSet = Sets.newHashSet(appIdsToProcess);
			persistableAppMetaDataMap.entrySet().removeIf(entry -> !appIdsToProcessSet.contains(entry.getKey()));
		}
		long currentTimeInMillis = System.currentTimeMillis();

		appIdsToProcess.forEach(appIdToProcess -> {
			persistableAppMetaDataMap.computeIfAbsent(
							appIdToProcess, value -> new PersistableAppMetaData(currentTimeInMillis, initialApp));
		});
	}

	/**
	 * An absent record yields null. A present record is parsed from JSON into
	 * UserEntitlementsData.
	 */
	@Nullable
	private UserEntitlementsData getPersistedEntitlements(@Nonnull String tenantId, @Nonnull UserContext userContext) {

		String delimitedUserAndDeviceInfo = userAndDeviceInfoService.getDelimitedUserAndDeviceInfo(userContext);

		return persistenceEngine
				.get(BucketType.USER_ENTITLEMENTS, tenantId, delimitedUserAndDeviceInfo)
				.map(dataHolder ->
						JsonUtils.convertFromJson(dataHolder.getData(), UserEntitlementsData.class))
				.orElse(null);
	}

	/**
	 * If an unread new-entitlements notification was created today, its card is updated with the
	 * new ids. If it is older, or none exists, a new card is added and any older unread card stays
	 * as it is.
	 */
	private void generateWS1Notification(TenantAdapters tenantAdapters,
										 UserContext userContext,
										 List<String> newAppIds,
										 UserEntitlementsCacheData currentEntitlements) {
		Optional<WS1Notification> existingNotificationOptional =
				getUnreadNewEntitlementsNotification(tenantAdapters, userContext);
		if (existingNotificationOptional.isPresent()) {
			if(checkIfNotificationIsCreatedOnTheSameDay(existingNotificationOptional.get())) {
				WS1Notification notification = existingNotificationOptional.get();
				WS1NotificationCard card = updateNewAppsNotificationCardWithAppIds(tenantAdapters, notification,
						newAppIds, currentEntitlements);
				inAppNotificationService.updateWS1Notification(userContext, tenantAdapters, notification.getId(), card);
			}
			else {
				WS1NotificationCard inAppNotification =
						buildNewAppsNotificationCard(tenantAdapters, newAppIds, currentEntitlements);
				inAppNotificationService.addWS1Notification(userContext, tenantAdapters, inAppNotification);
			}
		} else {
			WS1NotificationCard inAppNotification =
					buildNewAppsNotificationCard(tenantAdapters, newAppIds, currentEntitlements);
			inAppNotificationService.addWS1Notification(userContext, tenantAdapters, inAppNotification);
		}
	}

	/**
	 * The date part of the ISO date-time is compared with today's date in the system default zone.
	 * A value that does not parse throws DateTimeParseException.
	 */
	private boolean checkIfNotificationIsCreatedOnTheSameDay(WS1Notification notification){
		LocalDate notificationCreationDate = LocalDate.parse(notification.getCreatedAt(), DateTimeFormatter.ISO_DATE_TIME);
		return notificationCreationDate.isEqual(LocalDate.now());
	}

	/**
	 * Picks the first unread notification whose card body has a WS1_NEW_ENTITLEMENTS field.
	 */
	private Optional<WS1Notification> getUnreadNewEntitlementsNotification(TenantAdapters tenantAdapters,
	                                                                       UserContext userContext) {
		List<WS1Notification> notifications =
				inAppNotificationService.getNotifications(userContext, tenantAdapters, WS1NotificationReadState.UNREAD);
		return notifications.stream().filter(this::hasNewEntitlementBodyField).findFirst();
	}

	private boolean hasNewEntitlementBodyField(WS1Notification notification) {
		List<WS1NotificationCardBodyField> bodyFields = notification.getNotificationCard().getBody().getFields();
		return bodyFields.stream().anyMatch(bodyField ->
				"WS1_NEW_ENTITLEMENTS".equals(bodyField.getType()));
	}

	/**
	 * Header and action depend on the number of new apps. Both the action and the body description
	 * use the first id, so newAppIds must not be empty; the caller only gets here with a non-empty
	 * list.
	 */
	private WS1NotificationCard buildNewAppsNotificationCard(TenantAdapters tenantAdapters, List<String> newAppIds,
			UserEntitlementsCacheData currentEntitlements) {
		WS1NotificationCard.Builder notification = new WS1NotificationCard.Builder();
		notification.withHeader(buildNotificationHeader(newAppIds.size()).build());
		notification.withBody(buildNotificationBody(newAppIds, currentEntitlements).build());
		notification.withAction(
				buildNotificationCardAction(tenantAdapters, newAppIds.size(), newAppIds.get(0)).build());
		return notification.build();
	}

	/**
	 * Merges the app ids already on the card with the new ones into a set, so duplicates collapse
	 * and order is lost. The description counts the merged set. Header and action use the new
	 * count plus one, so even one new app gets the plural title and the list link. Without the
	 * field the body stays empty.
	 */
	private WS1NotificationCard updateNewAppsNotificationCardWithAppIds(
			TenantAdapters tenantAdapters, WS1Notification notification, List<String> newAppIds, 
			UserEntitlementsCacheData currentEntitlements) {
		Preconditions.checkArgument(notification != null, "Notification can not be null");
		WS1NotificationCard card = notification.getNotificationCard();

		WS1NotificationCard.Builder notificationBuilder = new WS1NotificationCard.Builder();
		WS1NotificationCardBody.Builder bodyBuilder = new WS1NotificationCardBody.Builder();

		WS1NotificationCardBody body = card.getBody();
		List<WS1NotificationCardBodyField> bodyFields = body.getFields();
		Optional<WS1NotificationCardBodyField> fieldObj = bodyFields.stream()
				.filter(bodyField -> "WS1_NEW_ENTITLEMENTS".equals(bodyField.getType()))
				.findFirst();

		fieldObj.ifPresent(field -> {
			Set<String> appIds = field.getContent().stream().map(obj -> {
				Map<?, ?> appIdObjMap = Map.class.cast(obj);
				return (String)appIdObjMap.get("appId");
			}).filter(Objects::nonNull).collect(Collectors.toSet());
			appIds.addAll(newAppIds);

			List<Object> appIdsContent = appIds.stream()
					.map(appId -> {
						Map<String, String> appIdMap = new HashMap<>();
						appIdMap.put("appId", appId);
						return appIdMap;
					}).collect(Collectors.toList());
			field.setContent(appIdsContent);
			bodyBuilder.withField(field);

			String appName = currentEntitlements.getAppData(newAppIds.get(0)).getAppMetadata().getName();
			bodyBuilder.withDescription(generateDescriptionMessage(appIds.size(), appName));
		});

		notificationBuilder.withHeader(buildNotificationHeader(newAppIds.size() + SINGLE_APP).build());
		notificationBuilder.withBody(bodyBuilder.build());
		notificationBuilder.withAction(
				buildNotificationCardAction(tenantAdapters,newAppIds.size() + SINGLE_APP, newAppIds.get(0)).build());
		return notificationBuilder.build();
	}

	/**
	 * Counts above one get the plural title; one or fewer get the singular title.
	 */
	private WS1NotificationCardHeader.Builder buildNotificationHeader(Integer count) {
		String headerText = (count > SINGLE_APP) ?
				messages.getLocalizedMessage("notification.newEntitlements.title") :
				messages.getLocalizedMessage("notification.newEntitlement.title");
		return new WS1NotificationCardHeader.Builder()
				.withTitle(headerText);
	}

	/**
	 * Each new id becomes a {"appId": id} entry in one WS1_NEW_ENTITLEMENTS field. The description
	 * names the first new app, read from the cache.
	 */
	private WS1NotificationCardBody.Builder buildNotificationBody(List<String> newAppIds,
																  UserEntitlementsCacheData currentEntitlements) {

		WS1NotificationCardBodyField.Builder bodyField = new WS1NotificationCardBodyField.Builder()
				.withType("WS1_NEW_ENTITLEMENTS");
		newAppIds.stream().forEach(appId -> {
			Map<String, String> appIdMap = new HashMap<>();
			appIdMap.put("appId", appId);
			bodyField.withContent(appIdMap);
		});

		String appName = currentEntitlements.getAppData(newAppIds.get(0)).getAppMetadata().getName();
		String descriptionText = generateDescriptionMessage(newAppIds.size(), appName);

		return new WS1NotificationCardBody.Builder()
				.withField(bodyField.build())
				.withDescription(descriptionText);
	}

	/**
	 * Example: count 1 uses the single-app text and count 2 the two-app text. Count 5 uses the
	 * general text with {count} replaced by 4, the apps other than the named one.
	 */
	private String generateDescriptionMessage(int appCount, String appName) {
		String message;
		if(appCount == SINGLE_APP){
			message = messages.getLocalizedMessage("notification.newEntitlement.description").replace(APP_NAME, appName);
		} else if (appCount == APP_COUNT_TWO) {
			message = messages.getLocalizedMessage("notification.newEntitlements.withTwoApps.description").replace(APP_NAME, appName);
		} else {
			message = messages.getLocalizedMessage("notification.newEntitlements.description")
					.replace(APP_NAME, appName)
					.replace("{count}", Integer.toString(appCount - 1));
		}
		return message;
	}

	/**
	 * The link is the workspace URL, or an empty string if blank, plus the list path for several
	 * apps, or the detail path plus the app id for one. Each build gets a random UUID as action
	 * id. An invalid resulting URI makes URI.create throw IllegalArgumentException.
	 */
	private WS1NotificationCardAction.Builder buildNotificationCardAction(TenantAdapters tenantAdapters,
			Integer count, String appId) {
		WorkspaceAdapterAttributes workspaceAdapterAttributes =
				tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class);
		String adapterUrl = StringUtils.defaultIfBlank(workspaceAdapterAttributes.getUrl(), "");

		StringBuilder actionCardHref = new StringBuilder(adapterUrl);
		if(count > SINGLE_APP) {
			actionCardHref.append(NEW_ENTITLEMENT_NOTIFICATION_ACTION_URL);
		} else {
			actionCardHref.append(NEW_ENTITLEMENT_NOTIFICATION_DETAIL_ACTION_URL).append(appId);
		}

		String cardActionButtonText = (count > SINGLE_APP) ?
				messages.getLocalizedMessage("notification.newEntitlements.action.checkOutApps.label") :
				messages.getLocalizedMessage("notification.newEntitlements.action.checkOutApp.label");
		String completedActionButtonText = messages.getLocalizedMessage("notification.newEntitlements.action.completed.label");

		return new WS1NotificationCardAction.Builder()
				.withId(UUID.randomUUID().toString())
				.withType(WS1NotificationCardActionType.GET)
				.withActionKey("OPEN_IN")
				.withLabel(cardActionButtonText)
				.withCompletedLabel(completedActionButtonText)
				.withAllowRepeated(true)
				.withUrl(new WS1NotificationLink.Builder()
						.withHref(URI.create(actionCardHref.toString()))
						.build());
	}

	/**
	 * Current ids minus previous ids. An empty or null previous list makes every current id new.
	 */
	private List<String> findNewEntitlements(List<String> currentEntitlements,
											 List<String> previousEntitlements) {

		List<String> newEntitlements = new ArrayList<>(currentEntitlements);

		if (!CollectionUtils.isEmpty(previousEntitlements)) {
			newEntitlements.removeAll(previousEntitlements);
		}
		return newEntitlements;
	}

	/**
	 * Each id must be in the cache, since its bundle id is read there. Ids whose bundle id is in
	 * MdmAdapter.HUB_OR_WS1_BUNDLE_IDS are dropped.
	 */
	private List<String> filterOutWorkspaceOneAppAndHubAppFromNotification(List<String> newApps, UserEntitlementsCacheData userEntitlementsCacheData) {
		return newApps.stream()
				.filter(appId -> {
					CacheableEntitlementInfo cacheableEntitlementInfo = userEntitlementsCacheData.getAppData(appId);
					String bundleId = cacheableEntitlementInfo.getAppMetadata().getBundleId();
					return !MdmAdapter.HUB_OR_WS1_BUNDLE_IDS.contains(bundleId);
				}).collect(Collectors.toList());
	}

	/**
	 * Previous ids minus current ids. An empty or null previous list yields no removals.
	 */
	private List<String> findRemovedEntitlements(List<String> currentEntitlements,
												 List<String> previousEntitlements) {

		List<String> removedEntitlements = new ArrayList<>();

		if (CollectionUtils.isEmpty(previousEntitlements)) {
			return removedEntitlements;
		}

		removedEntitlements.addAll(previousEntitlements);

		removedEntitlements.removeAll(currentEntitlements);
		return removedEntitlements;
	}

	/**
	 * A null context or empty device type counts as not Android. Otherwise the string is compared
	 * exactly with the ANDROID device type name.
	 */
	private boolean isRequestFromAndroid(UserContext userContext) {
		if(userContext == null || StringUtils.isEmpty(userContext.getDeviceType())) {
			return false;
		}

		return DeviceType.ANDROID.getName().equals(userContext.getDeviceType());
	}

	/**
	 * Copies app type, category, label and the auto-deployed flag from the current filter, then
	 * adds the favorite criteria. Search text is not copied. Thin apps are included when the
	 * current filter asks for thin apps or ThinApp packages.
	 */
	private SearchFilter getCopiedFilterForFetchingOrderedBookmarks(SearchFilter currentFilter, UserContext userContext,
																	TenantAdapters tenantAdapters) {
		SearchFilter.Builder orderedBookmarksFetchFilterBuilder = new SearchFilter.Builder()
				.withAppType(currentFilter.getAppType().orElse(null))
				.withCategory(currentFilter.getCategory().orElse(null))
				.withLabel(currentFilter.getLabel().orElse(null))
				.withMdmManagedAutoDeployed(currentFilter.isMdmManagedAutoDeployed())
				.withLaunchableApps()
				.withVisibleApps()
				.withInstalledApps()
				.withFavoriteApps();
		if(includeNativeApps(userContext)) {
			orderedBookmarksFetchFilterBuilder.withNativeApps();
		}
		if(shouldExcludeVirtualApps(userContext, tenantAdapters, currentFilter)){
			orderedBookmarksFetchFilterBuilder.withExcludeVirtualApps();
		}
		if(currentFilter.isThinApps() || currentFilter.isThinAppPackages()) {
			orderedBookmarksFetchFilterBuilder.withThinApps();
		}
		return orderedBookmarksFetchFilterBuilder.build();
	}

	/**
	 * Virtual apps are hidden only when the tenant toggle and the tenant customization are both
	 * on, the request comes from the Hub app, and the current filter asks to exclude them.
	 */
	private boolean shouldExcludeVirtualApps(UserContext userContext, TenantAdapters tenantAdapters, SearchFilter currentFilter) {
		return togglesService.isFeatureEnabled(tenantAdapters.getTenantId(), FeatureType.HIDE_VIRTUAL_APPS_ON_MOBILE)
				&& featureCustomizationsService.isFeatureEnabled(tenantAdapters,
				FeatureCustomizationType.HIDE_VIRTUAL_APPS_ON_MOBILE)
				&& userContext.isHubApp()
				&& currentFilter.isExcludeVirtualApps();
	}

	/**
	 * Every resolved device type except BROWSER may include native apps among bookmarks.
	 */
	private boolean includeNativeApps(UserContext userContext) {
		return DeviceType.resolveDeviceType(userContext) != DeviceType.BROWSER;
	}
}
