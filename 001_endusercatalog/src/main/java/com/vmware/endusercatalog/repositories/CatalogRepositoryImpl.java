/*
 * Keeps each tenant's adapter configuration and each user's app preferences in two persistence
 * engines, and serves tenant configuration through a cache. Tenant writes lock the tenant's cache
 * key, change the stored JSON, then rebuild the entry with getTenant and put it in the cache
 * before unlocking. getTenant reads the stored adapters and adds derived data on every read:
 * workspace details and the decrypted client secret, the MDM product version and device services
 * URL, and an Okta adapter built from workspace customizations. User preference changes are
 * read-modify-write on a JSON map of app id to AppPreference, and an empty map deletes the record.
 * Storage failures are wrapped in DatabaseException only when the user has the resiliency toggle
 * on and is a hub user.
 */
package com.vmware.endusercatalog.repositories;

import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.db.BucketType;
import com.vmware.endusercatalog.db.PersistenceEngine;
import com.vmware.endusercatalog.db.domain.PersistenceDataHolder;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterDetails;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.AppPreference;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.DeviceType;
import com.vmware.endusercatalog.domain.TenantCustomizations;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.security.ClientSecretDecryptor;
import com.vmware.endusercatalog.utils.JsonUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class CatalogRepositoryImpl implements CatalogRepository {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(CatalogRepositoryImpl.class);
  /**
   * Version given to every newly created record; updates raise the stored version with
   * incrementVersion.
   */
  private static final byte INITIAL_VERSION = 1;
  /**
   * Returned when the MDM lookup gives no host, so findDeviceServicesUrl falls back to the API
   * server URL.
   */
  private static final String DEVICE_SERVICES_URL_NOT_FOUND = null;
  /**
   * Passed as !MANDATORY, so adapter lookups here ask for optional attributes and get an empty
   * Optional when they are absent.
   */
  private static final boolean MANDATORY = true;
  /**
   * Reserved id that addTenantAdapters refuses, in any letter case.
   */
  public static final String SYSTEM_TOGGLE_TENANT_ID = "systemToggleTenant";

  /**
   * Holds per-user data: app preferences and user context settings.
   */
  @Autowired
  @Qualifier("persistenceEngine")
  private PersistenceEngine persistenceEngine;

  /**
   * Empty when the property is unset; it is passed to the workspace adapter details on each tenant
   * read.
   */
  @Value("${euc.workspace.root.url:}")
  private String rootTenantUrl;

  /**
   * Lifetime passed with every cache put; the default is 86400 in the unit the cache client uses.
   */
  @Value("${euc.tenant.cache.maxAge:86400}")
  private int cacheMaxAge;

  @Autowired
  private ClientSecretDecryptor clientSecretDecryptor;

  /**
   * Holds tenant adapter records in the TENANTS bucket, with a null second key.
   */
  @Autowired
  @Qualifier("tenantPersistenceEngine")
  private PersistenceEngine tenantPersistenceEngine;

  /**
   * Optional beans, so either may be absent at runtime; MDM calls run inside catch blocks that log
   * the failure.
   */
  @Autowired(required = false)
  @Qualifier("mdmAdapter")
  private ResourceAdapter mdmAdapter;

  @Autowired(required = false)
  @Qualifier("workspaceAdapter")
  private ResourceAdapter workspaceAdapter;


  @Autowired
  private CacheEngineClient cacheEngineClient;

  /**
   * The tenant id is lower-cased before it is checked, locked, stored and cached, so ids that
   * differ only in case are the same tenant.
   */
  @Override
  @Transactional
  public void addTenantAdapters(TenantAdapters tenantAdapters) {
    String tenantId = tenantAdapters.getTenantId().toLowerCase();
    if(SYSTEM_TOGGLE_TENANT_ID.equalsIgnoreCase(tenantId))
    {
      throw new ReservedTenantIdException(tenantId);
    }
    try {
      // The lock is taken before the existence check and is released in finally, even when the
      // check throws TenantAlreadyExistsException.
      cacheEngineClient.lock(CacheBucketType.TENANT, tenantId);
      Optional<PersistenceDataHolder> repoTenantAdapters = tenantPersistenceEngine.get(BucketType.TENANTS, tenantId, null);
      // Throwing inside ifPresent stops the add whenever a record exists; the stored record is
      // left unchanged.
      repoTenantAdapters.ifPresent(adapters -> {
        throw new TenantAlreadyExistsException(tenantId);
      });
      PersistenceDataHolder dataHolder = new PersistenceDataHolder(serializeTenant(tenantAdapters), INITIAL_VERSION);
      tenantPersistenceEngine.add(BucketType.TENANTS, tenantId, null, dataHolder);
      // The cache gets the enriched result of getTenant, not the raw input, so readers of the
      // cache see the same view as readers of the store.
      getTenant(tenantId).ifPresent(adapters -> cacheEngineClient.putData(
          CacheBucketType.TENANT, tenantId, new EucCacheValue.Builder().withCacheableData(adapters).build(), cacheMaxAge));
    } finally {
      cacheEngineClient.unlock(CacheBucketType.TENANT, tenantId);
    }
  }

  /**
   * Merges the given adapters into the stored ones through addAdapters rather than replacing the
   * whole record; throws TenantConfigNotFoundException when no record exists.
   */
  @Override
  public void updateTenantAdapters(TenantAdapters tenantAdapters) {
    String tenantId = tenantAdapters.getTenantId();
    try {
      cacheEngineClient.lock(CacheBucketType.TENANT, tenantId);
      Optional<PersistenceDataHolder> repoTenantAdapters = tenantPersistenceEngine.get(BucketType.TENANTS, tenantId, null);
      // map is used only so that orElseThrow can signal a missing record; its value is discarded.
      repoTenantAdapters.map(dataHolder -> {
        TenantAdapters latestAdapters = deserializeTenant(dataHolder.getData());
        latestAdapters.addAdapters(tenantAdapters.getAdapters());
        dataHolder.setData(serializeTenant(latestAdapters));
        dataHolder.incrementVersion();
        tenantPersistenceEngine.update(BucketType.TENANTS, tenantId, null, dataHolder);
        getTenant(tenantId).ifPresent(adapters -> cacheEngineClient
            .putData(CacheBucketType.TENANT, tenantId, new EucCacheValue.Builder().withCacheableData(adapters).build(), cacheMaxAge));
        return latestAdapters;
      }).orElseThrow(() -> new TenantConfigNotFoundException(tenantId));
    } finally {
      cacheEngineClient.unlock(CacheBucketType.TENANT, tenantId);
    }
  }

  /**
   * Removes one adapter type from the stored tenant, then bumps the version and writes the record
   * back under the id held in the stored JSON.
   */
  @Override
  public void deleteTenantAdapter(String tenantId, AdapterType adapterType) {
    String tenantIdLowerCase = tenantId.toLowerCase();
    try {
      cacheEngineClient.lock(CacheBucketType.TENANT, tenantIdLowerCase);
      Optional<PersistenceDataHolder> repoTenantAdapters = tenantPersistenceEngine.get(BucketType.TENANTS, tenantIdLowerCase, null);
      repoTenantAdapters.map(dataHolder -> {
        TenantAdapters latestAdapters = deserializeTenant(dataHolder.getData());
        latestAdapters.deleteAdapter(adapterType);
        dataHolder.incrementVersion();
        dataHolder.setData(serializeTenant(latestAdapters));
        tenantPersistenceEngine.update(BucketType.TENANTS, latestAdapters.getTenantId(), null, dataHolder);
        getTenant(tenantIdLowerCase).ifPresent(
            adapters -> cacheEngineClient.putData(CacheBucketType.TENANT, tenantIdLowerCase, new EucCacheValue.Builder().withCacheableData(adapters).build(), cacheMaxAge));
        return latestAdapters;
      }).orElseThrow(() -> new TenantConfigNotFoundException(tenantIdLowerCase));
    } finally {
      cacheEngineClient.unlock(CacheBucketType.TENANT, tenantIdLowerCase);
    }
  }

  /**
   * Deletes the whole tenant record and its cache entry under the same lock, so no locked writer
   * can re-cache the tenant between the two steps.
   */
  @Override
  public void deleteAllAdapters(String tenantId) {
    String tenantIdLowerCase = tenantId.toLowerCase();
    try {
      cacheEngineClient.lock(CacheBucketType.TENANT, tenantIdLowerCase);
      tenantPersistenceEngine.delete(BucketType.TENANTS, tenantIdLowerCase, null);
      cacheEngineClient.removeData(CacheBucketType.TENANT, tenantIdLowerCase);
    } finally {
      cacheEngineClient.unlock(CacheBucketType.TENANT, tenantIdLowerCase);
    }
  }

  /**
   * Each call reads the store, not the cache, and runs the MDM and Okta enrichment again, which
   * may call the MDM and workspace adapters.
   */
  @Override
  public Optional<TenantAdapters> getTenant(String tenantId) {

    String tenantIdLowerCase = tenantId.toLowerCase();
    Optional<TenantAdapters> tenantAdapters =
            getTenantAdapters(tenantIdLowerCase);
    tenantAdapters.ifPresent(adapters -> {
      if (adapters == null) {
        return;
      }
      // The MDM product version and device services URL are added before the Okta adapter is
      // appended.
      updateAdditionalMdmAttributes(adapters);
      addOktaAdapter(adapters);
      if (adapters.isOktaConfigured()) {
        LOGGER.info("OKTA Adapter is configured in tenant adapters for the tenant {}", tenantId);
      }
    });

    return tenantAdapters;
  }

  @Override
  public void clearTenantAdaptersCache(String tenantId) {
    // Only drops the cached entry; the next getTenant still reads from the store.
    cacheEngineClient.lockAndRemoveData(CacheBucketType.TENANT, tenantId.toLowerCase());
  }

  /**
   * A null or empty type means BROWSER; any other value is upper-cased and matched by enum name,
   * e.g. "winrt" gives WINRT, and a name with no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private DeviceType resolveDeviceType(String deviceType) {
    if (StringUtils.isEmpty(deviceType)) {
      return DeviceType.BROWSER;
    }
    return DeviceType.valueOf(deviceType.toUpperCase());
  }

  /**
   * Each public preference method changes exactly one aspect: favorite, visibility or display
   * status, by passing neutral values for the others.
   */
  @Override
  public void visitForFavorite(UserContext userContext, String appId, boolean favorite, AppType appType, boolean isThinApp) {
    adjustAppPreference(userContext, appId, null, true, favorite, null, appType, isThinApp);
  }

  @Override
  public void setAppVisibility(UserContext userContext, String appId, boolean visible) {
    // visible is boxed, so null in the other callers means "leave visibility unchanged".
    adjustAppPreference(userContext, appId, null, false, false, visible, null, false);
  }

  @Override
  public void markAppDisplayStatus(UserContext userContext, String appId, AppDisplayStatus displayStatus) {

    adjustAppPreference(userContext, appId, displayStatus, false, false, null, null, false);

  }

  @Override
  public Optional<AppPreferences> getMyAppsPreferences(UserContext userContext) {

    Optional<PersistenceDataHolder> appPreferencesData = getPersistedAppPreferences(userContext);
    return appPreferencesData.map(dataHolder -> JsonUtils.convertFromJson(dataHolder.getData(), AppPreferences.class));
  }

  /**
   * Replaces the whole stored preferences map; it adds version 1 when nothing is stored, otherwise
   * writes over the old data with the next version.
   */
  @Override
  public void updateMyAppsPreferences(AppPreferences newAppPreferences, UserContext userContext) {
    Optional<PersistenceDataHolder> oldAppPreferencesData = getPersistedAppPreferences(userContext);
    if (oldAppPreferencesData.isPresent()) {  // if not present add it
      PersistenceDataHolder dataHolder = oldAppPreferencesData.get();
      // Only the map from getPreferences is stored, the same JSON form that modifyAppPreferences
      // writes.
      dataHolder.setData(JsonUtils.convertToJson(newAppPreferences.getPreferences()));
      dataHolder.incrementVersion();
      updateMyAppPreferences(userContext, dataHolder);
    } else {
      PersistenceDataHolder dataHolder = new PersistenceDataHolder(JsonUtils.convertToJson(newAppPreferences.getPreferences()), INITIAL_VERSION);
      addMyAppPreferences(userContext, dataHolder);
    }
  }

  /**
   * Always calls update with version 1 rather than add, keyed by tenant code and cache user id, so
   * this store never holds a version greater than 1.
   */
  @Override
  public void saveUserContextPref(UserContextSettings userContextSettings) {
    PersistenceDataHolder dataHolder = new PersistenceDataHolder(serializeUserContextPref(userContextSettings), INITIAL_VERSION);
    persistenceEngine.update(BucketType.USER_CONTEXT_PREF, userContextSettings.getTenantCode(), userContextSettings.getCacheUserId(), dataHolder);
  }

  @Override
  public Optional<UserContextSettings> getUserContextPref(String tenantCode, String cacheId) {
    Optional<PersistenceDataHolder> userContextPrefData = persistenceEngine.get(BucketType.USER_CONTEXT_PREF, tenantCode, cacheId);
    return userContextPrefData.map(dataHolder -> deserializeUserContextPref(dataHolder.getData()));
  }

  /**
   * Storage errors are logged and rethrown; they become DatabaseException only for hub users with
   * END_USER_UI_RESILIENCY on.
   */
  private void updateMyAppPreferences(UserContext userContext, PersistenceDataHolder dataHolder) {
    try {
      persistenceEngine.update(BucketType.APP_PREFERENCES, userContext.getTenantCode(), userContext.getGreenBoxUserId(), dataHolder);
    } catch (Exception ex) {
      LOGGER.error("Error when updating appPreferences for tenant : {}", userContext.getTenantCode());
      if (userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub()) {
        throw new DatabaseException(ex);
      }
      throw ex;
    }
  }
  /**
   * A missing record and a blank JSON string both give an empty Optional; otherwise the decoded
   * adapters get workspace details and a freshly decrypted client secret.
   */
  private Optional<TenantAdapters> getTenantAdapters(String tenantIdLowerCase) {
    Optional<PersistenceDataHolder> repoTenantAdapters = tenantPersistenceEngine.get(BucketType.TENANTS, tenantIdLowerCase, null);
    return repoTenantAdapters
            .map(PersistenceDataHolder::getData)
            .filter(org.apache.commons.lang3.StringUtils::isNotBlank)
            .map(data -> {
              TenantAdapters adapters = deserializeTenant(data);
              return CatalogRepository.addDetailsToWorkspaceAdapter(adapters, rootTenantUrl, clientSecretDecryptor.getDecryptedClientSecret());
            });
  }

  private void updateAdditionalMdmAttributes(TenantAdapters adapters) {

    addProductVersionToMdmAdapter(adapters);
    addDeviceServicesUrl(adapters);
  }

  private void addDeviceServicesUrl(TenantAdapters adapters) {
    // Acts only when the MDM attributes are MdmAdapterAttributes, the API server URL is set, and
    // no device services URL is stored yet, so a URL already stored is never overwritten.
    adapters.getAdapterAttributes(AdapterType.MDM, false)
        .filter(adapterAttrs -> adapterAttrs instanceof MdmAdapterAttributes)
        .filter(this::isApiServerUrlKnown)
        .filter(adapterAttrs -> !isDeviceServicesUrlKnown(adapterAttrs))
        .ifPresent(adapterAttrs -> {
          String deviceServicesUrl = findDeviceServicesUrl(adapterAttrs);
          LOGGER.info("Setting device services url as " + deviceServicesUrl + " into Mdm adapter attributes.");
          adapters.setMdmDeviceServicesUrl(deviceServicesUrl);
        });
  }

  private boolean isApiServerUrlKnown(AdapterAttributes adapterAttrs) {
    boolean isApiServerUrlKnown = org.apache.commons.lang3.StringUtils.isNotBlank(adapterAttrs.getUrl());
    if (!isApiServerUrlKnown) {
      LOGGER.warn("MDM configuration is incomplete. API server url is not configured, without which, device services url cannot be found. "
          + "Skipping further processing w.r.t finding device services url.");
    }
    return isApiServerUrlKnown;
  }

  private boolean isDeviceServicesUrlKnown(AdapterAttributes adapterAttributes) {
    MdmAdapterAttributes mdmAttrs = (MdmAdapterAttributes) adapterAttributes;
    String deviceServicesUrlFromMdmAttrs = mdmAttrs.getDeviceServicesUrl();
    return org.apache.commons.lang3.StringUtils.isNotBlank(deviceServicesUrlFromMdmAttrs);
  }

  /**
   * Never returns blank here: if MDM gives nothing, the API server URL is used, and that URL
   * passed the isApiServerUrlKnown filter.
   */
  private String findDeviceServicesUrl(AdapterAttributes adapterAttrs) {
    String deviceServicesUrl = getDeviceServicesHostUrlFromMDM(adapterAttrs);

    if (org.apache.commons.lang3.StringUtils.isBlank(deviceServicesUrl)) {
      LOGGER.info("Could not find Device Services URL. Using AW API URL as Device services url for further processing.");
      deviceServicesUrl = adapterAttrs.getUrl();
    }
    return deviceServicesUrl;
  }

  private String getDeviceServicesHostUrlFromMDM(AdapterAttributes adapterAttrs) {
    MdmAdapterAttributes mdmAttrs = (MdmAdapterAttributes) adapterAttrs;
    // Any failure, including a malformed URL from MDM or an absent mdmAdapter, is logged and turns
    // into the not-found result.
    try {
      if (!mdmAttrs.isMdmSiteUrlsApiSupported()) {
        LOGGER.info("MDM site urls api is not supported. Cannot find out device services url from MDM.");
      } else {
        String deviceServicesUrl = mdmAdapter.getMdmDeviceServicesUrl(adapterAttrs);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(deviceServicesUrl)) {
          return extractDeviceServiceHostUrl(deviceServicesUrl);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Could not determine Device Services URL for Mdm adapter attributes due to exception - " + e.getMessage(), e);
    }
    return DEVICE_SERVICES_URL_NOT_FOUND;
  }

  private String extractDeviceServiceHostUrl(String deviceServicesUrl) throws MalformedURLException {
    URL url = new URL(deviceServicesUrl);
    return url.getProtocol() + "://" + url.getAuthority();
  }

  /**
   * Failures are logged and ignored, so a tenant read still succeeds without a product version.
   */
  private void addProductVersionToMdmAdapter(TenantAdapters adapters) {
    Optional<AdapterAttributes> mdmAttrsOptions = adapters.getAdapterAttributes(AdapterType.MDM, !MANDATORY);
    mdmAttrsOptions.ifPresent(adapterAttributes -> {
        try {
          AdapterDetails adapterDetails = mdmAdapter.getAdapterDetails(adapters.getTenantId(), adapterAttributes);
          adapters.resetMdmProductVersion(adapterDetails.getProductVersion());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    });
  }

  /**
   * Same error policy as updateMyAppPreferences, for the first insert of a user's preferences.
   */
  private void addMyAppPreferences(UserContext userContext, PersistenceDataHolder dataHolder) {
    try {
      persistenceEngine.add(BucketType.APP_PREFERENCES, userContext.getTenantCode(), userContext.getGreenBoxUserId(), dataHolder);
    } catch (Exception ex) {
      LOGGER.error("Error when updating appPreferences for tenant : {}", userContext.getTenantCode());
      if (userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub()) {
        throw new DatabaseException(ex);
      }
      throw ex;
    }
  }

  /**
   * The Okta adapter is added to the returned object only, not to the store, and only when cloud
   * URL, API key and user search parameter all contain non-whitespace text.
   */
  private void addOktaAdapter(TenantAdapters adapters) {
    Optional<AdapterAttributes> workspaceAttrsOptions = adapters.getAdapterAttributes(AdapterType.WORKSPACE, !MANDATORY);
    workspaceAttrsOptions.ifPresent(adapterAttributes -> {
      Optional<TenantCustomizations> customizationsOptional = workspaceAdapter
          .getTenantCustomizations(adapterAttributes, adapters.getTenantId(), !MANDATORY);
      customizationsOptional.ifPresent(customizations -> {
        if (StringUtils.hasText(customizations.getOktaCloudUrl()) &&
            StringUtils.hasText(customizations.getOktaApiKey()) &&
            StringUtils.hasText(customizations.getOktaUserSearchParam())) {
          OktaAdapterAttributes attrs = new OktaAdapterAttributes(customizations.getOktaCloudUrl(),
              customizations.getOktaApiKey(), customizations.getOktaUserSearchParam());
          adapters.add(attrs);
        }
      });
    });
  }

  private TenantAdapters deserializeTenant(String repoData) {
    return JsonUtils.convertFromJson(repoData, TenantAdapters.class);
  }

  private String serializeTenant(TenantAdapters tenantAdapters) {
    return JsonUtils.convertToJson(tenantAdapters);
  }

  private String serializeUserContextPref(UserContextSettings userContextSettings) {
    return JsonUtils.convertToJson(userContextSettings);
  }

  private UserContextSettings deserializeUserContextPref(String repoData) {
    return JsonUtils.convertFromJson(repoData, UserContextSettings.class);
  }

  /**
   * Thin apps get BROWSER, WINRT and APPLEOSX; native apps get only the requesting device's type;
   * all other apps get every device type.
   */
  private void setApplicableDeviceTypes(AppType appType, Set<DeviceType> applicableDeviceTypes, DeviceType deviceType, boolean isThinApp) {
    if (isThinApp) {
      applicableDeviceTypes.addAll(EnumSet.of(DeviceType.BROWSER, DeviceType.WINRT, DeviceType.APPLEOSX));
    } else {
      if (appType.equals(AppType.NATIVE)) {
        applicableDeviceTypes.addAll(EnumSet.of(deviceType));
      } else {
        applicableDeviceTypes.addAll(DeviceType.ALL_DEVICE_TYPES);
      }
    }
  }

  /**
   * Reads by tenant code and the GreenBox user id, while the error log shows the cache user id.
   */
  private Optional<PersistenceDataHolder> getPersistedAppPreferences(UserContext userContext) {
    try {
      return persistenceEngine.get(BucketType.APP_PREFERENCES, userContext.getTenantCode(), userContext.getGreenBoxUserId());
    } catch (Exception e) {
      LOGGER.error("App Preferences fetch failed for tenantId : {}, userId : {} ",
              userContext.getTenantCode(), userContext.getCacheUserId(), e);
      if (userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub())
      {
        throw new DatabaseException(e);
      }
      throw e;
    }
  }

  /**
   * Builds the new map from the stored record, or from an empty map when none exists, applies the
   * requested change and then saves through modifyAppPreferences; dataHolder stays null when
   * nothing was stored.
   */
  private void adjustAppPreference(UserContext userContext, String appId, AppDisplayStatus displayStatus, boolean changeFavorite, boolean favorite, Boolean visible, AppType appType, boolean isThinApp) {
    Optional<PersistenceDataHolder> appPreferencesData = getPersistedAppPreferences(userContext);
    Map<String, AppPreference> newAppPreferences;
    PersistenceDataHolder dataHolder = null;
    if (appPreferencesData.isPresent()) {  //if not present add it
      dataHolder = appPreferencesData.get();
      newAppPreferences = JsonUtils.convertFromJson(dataHolder.getData(), AppPreferences.class).getPreferences();
    } else {
      newAppPreferences = new HashMap<>();
    }
    if (changeFavorite) {
      adjustFavorites(newAppPreferences, appId, favorite, userContext, appType, isThinApp);
    }
    if (displayStatus != null) {
      adjustAppDisplayState(newAppPreferences, appId, displayStatus);
    }
    if (visible != null) {
      adjustVisible(newAppPreferences, appId, visible);
    }
    // A DatabaseException thrown by the read above is not caught here; only save failures pass
    // through this block.
    try {
      modifyAppPreferences(userContext, dataHolder, newAppPreferences);
    } catch (Exception e) {
      LOGGER.error("Failed to update appPreferences for tenantId : {} for userId: {}",
              userContext.getTenantCode(), userContext.getCacheUserId(), e);
      if (userContext.isToggleEnabled(FeatureType.END_USER_UI_RESILIENCY) && userContext.isHub())
      {
        throw new DatabaseException(e);
      }
      throw e;
    }
  }

    /**
     * Four cases: no record and empty map writes nothing; no record with entries adds version 1; a
     * record with an empty map is deleted; a record with entries is overwritten with the next
     * version.
     */
    private void modifyAppPreferences(UserContext userContext, PersistenceDataHolder dataHolder, Map<String, AppPreference> newAppPreferences) {
        if (dataHolder == null) {
          if (!newAppPreferences.isEmpty()) {
            persistenceEngine.add(BucketType.APP_PREFERENCES, userContext.getTenantCode(),
                    userContext.getGreenBoxUserId(),
                    new PersistenceDataHolder(JsonUtils.convertToJson(newAppPreferences), INITIAL_VERSION));
          }
        } else {
          if (newAppPreferences.isEmpty()) {
            persistenceEngine.delete(BucketType.APP_PREFERENCES, userContext.getTenantCode(), userContext.getGreenBoxUserId());
          } else {
            dataHolder.setData(JsonUtils.convertToJson(newAppPreferences));
            dataHolder.incrementVersion();
            persistenceEngine.update(BucketType.APP_PREFERENCES, userContext.getTenantCode(), userContext.getGreenBoxUserId(), dataHolder);
          }
        }
    }

    /**
     * Favoriting an app that is already a favorite skips addFavorites, so its stored order is not
     * recomputed; unfavoriting keeps the entry with favorite cleared.
     */
    private void adjustFavorites(Map<String, AppPreference> appPreferences, String appId, boolean favorite, UserContext userContext, AppType appType, boolean isThinApp) {
    if (favorite) {
      AppPreference pref = appPreferences.get(appId);
      if (pref == null) {
        pref = new AppPreference();
      }
      if (!pref.isFavorite()) {
        addFavorites(userContext, appType, isThinApp, pref, appPreferences);
      }
      // The entry is put back even when it already existed, so a newly created AppPreference is
      // stored.
      appPreferences.put(appId, pref);
    } else {
      removeFavorites(appId, appPreferences);
    }
  }

    /**
     * With FAVORITE_NATIVE_APPS on, order is kept per platform for the resolved device types;
     * otherwise a single order is used and the app applies to all device types.
     */
    private void addFavorites(UserContext userContext, AppType appType, boolean isThinApp, AppPreference pref, Map<String, AppPreference> currentFavorites) {
        if (userContext.isToggleEnabled(FeatureType.FAVORITE_NATIVE_APPS)) {
            Set<DeviceType> applicableDeviceTypes = new HashSet<>();
            DeviceType deviceType = resolveDeviceType(userContext.getDeviceType());
            setApplicableDeviceTypes(appType, applicableDeviceTypes, deviceType, isThinApp);
            // Orders are updated while pref is still unmarked and before its device types are set.
            AppPreference.updateOrdersForPlatformsForAddingBookmark(currentFavorites, pref, applicableDeviceTypes);
            pref.setFavorite(true);
            pref.setApplicableDeviceTypes(applicableDeviceTypes);
        } else {
            AppPreference.updateOrdersForAddingBookmark(currentFavorites, pref);
            pref.setFavorite(true);
            pref.setApplicableDeviceTypes(DeviceType.ALL_DEVICE_TYPES);
        }
    }

    /**
     * An app id with no entry is a no-op; an existing entry stays in the map with favorite false
     * and its bookmark removed.
     */
    private void removeFavorites(String appId, Map<String, AppPreference> currentFavorites) {
        currentFavorites.computeIfPresent(appId, (key, pref) -> {
                    pref.setFavorite(false);
                    AppPreference.removeBookmark(currentFavorites, pref);
                    return pref;
                });
    }

  private void adjustAppDisplayState(Map<String, AppPreference> appPreferences, String appId, AppDisplayStatus displayStatus) {
    // Marking an app new clears launched only on an existing entry and never creates one; any
    // other status creates the entry if needed and sets launched.
    if (AppDisplayStatus.isAppNew(displayStatus)) {
      appPreferences.computeIfPresent(appId, (key, pref1) -> {
                pref1.setLaunched(false);
                return pref1;
              });
    } else {
      AppPreference pref = appPreferences.get(appId);
      if (pref == null) {
        pref = new AppPreference();
      }
      pref.setLaunched(true);
      appPreferences.put(appId, pref);
    }
  }

  /**
   * Creates the entry if needed, so hiding an app never seen before still stores a preference for
   * it.
   */
  private void adjustVisible(Map<String, AppPreference> appPreferences, String appId, boolean visible) {
    AppPreference pref = appPreferences.get(appId);
    if (pref == null) {
      pref = new AppPreference();
    }
    pref.setVisible(visible);
    appPreferences.put(appId, pref);
  }


}
