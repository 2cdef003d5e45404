/*
 * Fetches a tenant's app catalog from the MDM REST API and hands each app node with a non-empty
 * ApplicationName to a caller's consumer on io threads. Both entry points check their arguments,
 * resolve the location group id through mdmAdapter, and build a per-call
 * MdmAppCatalogServiceHelper that holds the request context, a cancel flag and a synchronized
 * exception list. They then run four searches in parallel (purchased, product, public and
 * internal, web-app profiles), flatten the returned arrays, feed the consumer with a concurrency
 * of 4, and wait up to five minutes. forEachCatalogItem fails fast: the first search error sets
 * the cancel flag so later requests stop before being sent.
 * forEachCatalogItemWithExceptionHandling delays errors: a failed search yields an empty array,
 * and all failures come back together in one MdmCatalogException. Web apps need a second request
 * per profile to check for bookmark or web clip settings.
 */
package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.AppCatalogService;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.devices.DevicePlatformType;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.domain.mdm.MdmCatalogItem;
import com.vmware.endusercatalog.domain.mdm.MdmCatalogItemId;
import com.vmware.endusercatalog.mdm.exception.MdmCatalogException;
import com.vmware.endusercatalog.mdm.exception.MdmCatalogFetchCancelledException;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;

import rx.Completable;
import rx.Observable;
import rx.exceptions.CompositeException;
import rx.schedulers.Schedulers;

/**
 * Spring bean named "mdmCatalogService"; apart from the injected beans and config it holds no
 * per-call state, since each call builds its own helper.
 */
@Service(value = "mdmCatalogService")
public class MdmCatalogService implements AppCatalogService {

  @SuppressFBWarnings(justification = "generated code")
  private static final Logger LOGGER = LoggerFactory.getLogger(MdmCatalogService.class);

  public static final String PAGE_SIZE = "pagesize";
  /**
   * Expands to "&pagesize={pagesize}", which is appended to every search template so the helper
   * can fill in the page size.
   */
  private static final String PAGINATION_PARAMS = "&" + PAGE_SIZE + "={" + PAGE_SIZE + "}";

  /**
   * The productAppsOnly placeholder is filled first by getProductOrPublicAndInternalApps; groupId
   * and pagesize are filled later by the helper's replaceCommonUriParams.
   */
  public static final String PUBLIC_AND_INTERNAL_AND_PRODUCT_APP_SEARCH_URI =
      "/api/mam/apps/search?locationgroupid={groupId}"
          + "&productComponentAppsOnly={productAppsOnly}" + PAGINATION_PARAMS;
  public static final String PURCHASED_APP_SEARCH_URI =
      "/api/mam/apps/purchased/search?locationgroupid={groupId}"
          + PAGINATION_PARAMS;
  /**
   * Uses an organizationgroupid query key but the same {groupId} placeholder, so the same location
   * group id is sent here.
   */
  public static final String WEB_APP_SEARCH_URI =
      "/api/mdm/profiles/search?organizationgroupid={groupId}"
          + PAGINATION_PARAMS;

  public static final String PRODUCTS_APPS_ONLY = "productAppsOnly";

  /**
   * Caps the number of searches run at once, consumer calls in flight, and per-profile web-app
   * checks in flight.
   */
  private static final int CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY = 4;
  /**
   * Each await or get that uses this waits separately, so the web-app profile wait inside an actor
   * has its own five-minute limit.
   */
  private static final int CATALOG_ITEM_PROCESSING_TIMEOUT_IN_MINUTES = 5;
  // Response attribute name for application
  static final String APPLICATION = "Application";
  /**
   * Key of the profile array in a profile search response, and the id field read from each profile
   * entry.
   */
  static final String PROFILE_LIST = "ProfileList";
  static final String PROFILE_ID = "ProfileId";
  // Response attribute related to web application
  private static final String BOOKMARK_SETTINGS = "BookmarkSettings";
  private static final String WEB_CLIPS = "WebClips";

  private static final String PROFILE_NAME = "ProfileName";

  private static final String URL_PATH_DELIMITER = "/";
  /**
   * Matches from the first '?' to the end, so
   * "/api/mam/apps/search?locationgroupid=7&pagesize=5000" becomes "/api/mam/apps/search".
   */
  private static final String URL_QUERY_PARAM_PART_REGEX = "\\?.*$";

  @Autowired
  @Qualifier("mdmRestHttpClient")
  private RestHttpClient restHttpClient;
  @Autowired
  @Qualifier("mdmAdapter")
  private ResourceAdapter mdmAdapter;

  /**
   * Each search sends one request with this page size and asks for no further pages.
   */
  @Value(value = "${euc.mdm.catalog.search.pageSize:5000}")
  private int catalogItemsQueryPageSize;

  /**
   * With four actors and a concurrency limit of 4, all searches start at once; their results merge
   * in completion order, not list order.
   */
  private final List<Function<MdmAppCatalogServiceHelper, ArrayNode>> actors = Arrays.asList(
      this::getPurchasedApps,
      this::getProductApps,
      this::getPublicAndInternalApps,
      this::getWebApps);

  /**
   * Fail-fast variant: any search or consumer error, or the timeout, ends the call with an
   * exception.
   */
  @Override
  public void forEachCatalogItem(
      AdapterAttributes adapterAttributes,
      UserContext userContext,
      Consumer<JsonNode> catalogItemConsumer) {

    validateArguments(adapterAttributes, userContext, catalogItemConsumer);

    // False means the first consumer failure ends the stream, and the helper makes web-app profile
    // checks wait with await, which rethrows instead of recording.
    boolean delayErrors = false;

    // get the groupLocationId to build the URI
    String locationGroupId = getLocationGroupId(adapterAttributes);

    // prepare the required data in helper
    MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper = buildMdmAppCatalogServiceHelper(
        adapterAttributes,
        userContext, locationGroupId,
        delayErrors);
    try {
      // Each actor runs on its own io thread; its ArrayNode is split into app nodes, nodes without
      // an ApplicationName are dropped, and each remaining node goes to the consumer. await
      // returns false on timeout and rethrows a stream error.
      boolean completed = Observable
          .from(actors)
          .subscribeOn(Schedulers.io())
          .flatMap(actor ->
                  Observable.fromCallable(() -> actor.apply(mdmAppCatalogServiceHelper))
                      .subscribeOn(Schedulers.io())
              , CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY)
          .doOnError(exception -> mdmAppCatalogServiceHelper.cancelAppCatalogFetch())
          .flatMap(Observable::from)
          .filter(appNode -> StringUtils.hasText(JsonUtils.getAttributeValueAsString(appNode, "ApplicationName")))
          .flatMapCompletable(
              appNode -> Completable.fromAction(() -> catalogItemConsumer.accept(appNode))
                  .subscribeOn(Schedulers.io()), delayErrors,
              CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY)
          .toCompletable()
          .await(CATALOG_ITEM_PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
      // On timeout the flag is set so requests not yet sent are skipped.
      if (!completed) {
        mdmAppCatalogServiceHelper.cancelAppCatalogFetch();
        throw new MdmCatalogException("Mdm catalog fetch did not complete in time.");
      }
    } catch (CompositeException e) {
      // Ensuring to recreate the original exception and pass down
      throw new MdmCatalogException(e);
    }
  }

  @Override
  public Optional<Exception> forEachCatalogItemWithExceptionHandling(
      AdapterAttributes adapterAttributes, UserContext userContext,
      Consumer<JsonNode> catalogItemConsumer) {

    validateArguments(adapterAttributes, userContext, catalogItemConsumer);

    // True makes failures collect instead of ending the stream, and the helper records errors from
    // web-app profile checks.
    boolean delayErrors = true;

    Pair<String, Exception> locationGroupIdExceptionPair =
        getLocationGroupIdQuietly(adapterAttributes);

    // getLocationGroupIdQuietly fills exactly one side of the pair: the id on the left, or the
    // wrapped failure on the right.
    Optional<Exception> opEx = Optional.ofNullable(locationGroupIdExceptionPair.getRight());
    // if we can't get location group id then do not process further
    if (opEx.isPresent()) {
      return opEx;
    }

    String locationGroupId = locationGroupIdExceptionPair.getLeft();

    MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper = buildMdmAppCatalogServiceHelper(
        adapterAttributes,
        userContext, locationGroupId,
        delayErrors);

    try {
      // get returns the stream's terminal error or null on success, and throws a RuntimeException
      // if the wait times out, which the catch below records.
      Throwable throwable = Observable
          .from(actors)
          .subscribeOn(Schedulers.io())
          .flatMap(actor -> doCatalogSearchInParallel(actor, mdmAppCatalogServiceHelper),
              CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY)
          .flatMap(Observable::from)
          .filter(appNode -> StringUtils.hasText(JsonUtils.getAttributeValueAsString(appNode, "ApplicationName")))
          .flatMapCompletable(
              appNode -> Completable.fromAction(() -> catalogItemConsumer.accept(appNode))
                  .subscribeOn(Schedulers.io()), delayErrors,
              CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY)
          .toCompletable()
          .get(CATALOG_ITEM_PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
      if (Objects.nonNull(throwable)) {
        mdmAppCatalogServiceHelper.recordException(throwable);
      }
    } catch (RuntimeException rte) {
      mdmAppCatalogServiceHelper.recordException(rte);
    }

    // Empty when nothing was recorded, so a clean run returns Optional.empty().
    return prepareExceptionIfApplicable(mdmAppCatalogServiceHelper);
  }

  private void validateArguments(
      AdapterAttributes adapterAttributes,
      UserContext userContext,
      Consumer<JsonNode> catalogItemConsumer) {
    Preconditions.checkArgument(Objects.nonNull(adapterAttributes), "Mdm adapter attributes can't be null");
    Preconditions.checkArgument(Objects.nonNull(userContext), "User context can't be null");
    Preconditions.checkArgument(Objects.nonNull(catalogItemConsumer), "Catalog item consumer can't be null");
  }

  /**
   * Unpacks CompositeException, which delayed errors produce, so each cause becomes its own
   * suppressed entry; two delayed consumer failures plus one failed search give three suppressed
   * exceptions.
   */
  private Optional<Exception> prepareExceptionIfApplicable(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    if (CollectionUtils.isEmpty(mdmAppCatalogServiceHelper.getExceptionList())) {
      return Optional.empty();
    }
    MdmCatalogException mdmCatalogException = new MdmCatalogException();
    Observable
        .from(mdmAppCatalogServiceHelper.getExceptionList())
        .flatMap(exception -> {
          if (exception instanceof CompositeException) {
            return Observable.from(((CompositeException) exception).getExceptions());
          } else {
            return Observable.just(exception);
          }
        })
        .forEach(mdmCatalogException::addSuppressed);
    return Optional.of(mdmCatalogException);
  }

  /**
   * Records the failure in the helper and continues with an empty array instead of ending the
   * merged stream.
   */
  private Observable<ArrayNode> doCatalogSearchInParallel(
      Function<MdmAppCatalogServiceHelper, ArrayNode> actor,
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    return Observable.fromCallable(() -> actor.apply(mdmAppCatalogServiceHelper))
        .onErrorReturn(exception -> {
          LOGGER.info("Request to fetch MDM Catalog Apps failed with Error: {} ",
              exception.getMessage());
          // Adding exception in exception List so that available MDM Apps can be returned
          // to the user
          mdmAppCatalogServiceHelper.recordException(exception);
          return JsonUtils.OBJECT_MAPPER.createArrayNode();
        })
        .subscribeOn(Schedulers.io());
  }

  /**
   * The exception list is synchronized because actors, profile checks and the terminal handler
   * record into it from different io threads.
   */
  private MdmAppCatalogServiceHelper buildMdmAppCatalogServiceHelper(
      AdapterAttributes adapterAttributes,
      UserContext userContext, String locationGroupId,
      boolean delayErrors) {
    MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(
        adapterAttributes);
    return new MdmAppCatalogServiceHelper.Builder()
        .mdmAdapterAttributes(mdmAdapterAttributes)
        .locationGroupId(locationGroupId)
        .userContext(userContext)
        .restHttpClient(restHttpClient)
        .exceptionList(Collections.synchronizedList(new ArrayList<>()))
        .delayErrors(delayErrors)
        .catalogItemsQueryPageSize(catalogItemsQueryPageSize)
        .build();
  }

  /**
   * Any failure from mdmAdapter propagates unchanged; the quiet variant below catches it.
   */
  private String getLocationGroupId(AdapterAttributes mdmAdapterAttributes) {
    return mdmAdapter.getLocationGroupId(mdmAdapterAttributes);
  }

  /**
   * Wraps a RuntimeException as a suppressed cause of a new MdmCatalogException instead of
   * throwing it.
   */
  private Pair<String, Exception> getLocationGroupIdQuietly(
      AdapterAttributes mdmAdapterAttributes) {
    try {
      return new ImmutablePair<>(getLocationGroupId(mdmAdapterAttributes), null);
    } catch (RuntimeException rte) {
      MdmCatalogException mdmCatalogException = new MdmCatalogException("Error getting "
          + "GroupLocationId" + ".");
      mdmCatalogException.addSuppressed(rte);
      return new ImmutablePair<>(null, mdmCatalogException);
    }
  }

  /**
   * Both product and public-and-internal searches use the same template and differ only in the
   * productAppsOnly value, true here and false below.
   */
  private ArrayNode getProductApps(MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    boolean productAppsOnly = true;
    return getProductOrPublicAndInternalApps(mdmAppCatalogServiceHelper, productAppsOnly);
  }

  private ArrayNode getPublicAndInternalApps(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    boolean productAppsOnly = false;
    return getProductOrPublicAndInternalApps(mdmAppCatalogServiceHelper, productAppsOnly);
  }

  @VisibleForTesting
  ArrayNode getPurchasedApps(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    return mdmAppCatalogServiceHelper.executeCatalogItemsSearch(
        PURCHASED_APP_SEARCH_URI, this::getCatalogItems);
  }

  /**
   * Two stages: a profile search lists candidate profiles, then each profile is fetched to decide
   * whether it is a web app.
   */
  private ArrayNode getWebApps(MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper) {
    ArrayNode profilesSummaryNode = mdmAppCatalogServiceHelper.executeCatalogItemsSearch(
        WEB_APP_SEARCH_URI, this::getProfileItems);
    return getWebAppsFromProfilesSummary(mdmAppCatalogServiceHelper, profilesSummaryNode
    );
  }

  private ArrayNode getCatalogItems(ResponseEntity<JsonNode> responseEntity) {
    return processResponseForCatalogItems(responseEntity, APPLICATION);
  }

  private ArrayNode getProfileItems(ResponseEntity<JsonNode> responseEntity) {
    return processResponseForCatalogItems(responseEntity, PROFILE_LIST);
  }

  /**
   * Only a 2xx response is read; a missing body or a missing attribute yields an empty array, and
   * any other status throws with the response attached.
   */
  private ArrayNode processResponseForCatalogItems(
      ResponseEntity<JsonNode> responseEntity, String attributeName) {
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return Optional.ofNullable(responseEntity.getBody())
          .map(itemsNode -> itemsNode.get(attributeName))
          .map(ArrayNode.class::cast)
          .orElseGet(JsonUtils.OBJECT_MAPPER::createArrayNode);
    }
    throw new MdmCatalogException(null, responseEntity);
  }

  /**
   * Profiles are checked in parallel and matches go to a synchronized list because several io
   * threads add to it; the order of the resulting items is not fixed.
   */
  private ArrayNode getWebAppsFromProfilesSummary(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper,
      ArrayNode profilesSummaryNode) {
    List<MdmCatalogItem> mdmCatalogItems = getSynchronizedMdmCatalogItems();
    boolean delayErrors = mdmAppCatalogServiceHelper.isDelayErrors();
    Completable completable = Observable.from(profilesSummaryNode)
        .subscribeOn(Schedulers.io())
        .flatMapCompletable(
            profileNode -> Completable.fromAction(() -> {
              if (isWebApp(mdmAppCatalogServiceHelper, profileNode)) {
                MdmCatalogItem catalogItem = mdmProfileToWebAppCatalogItem(profileNode);
                mdmCatalogItems.add(catalogItem);
              }
            }).subscribeOn(Schedulers.io()), delayErrors, CATALOG_ITEM_PROCESSING_MAX_CONCURRENCY)
        .toCompletable();
    // When delaying errors, failures are recorded in the helper and the matches found so far are
    // still returned; otherwise await rethrows the first failure, which fails the whole web-app
    // search.
    if (mdmAppCatalogServiceHelper.isDelayErrors()) {
      processCompletableAndRecordException(mdmAppCatalogServiceHelper, completable);
    } else {
      completable.await(CATALOG_ITEM_PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
    }
    return JsonUtils.convertToArrayNode(mdmCatalogItems);
  }

  private void processCompletableAndRecordException(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper,
      Completable completable) {
    try {
      Throwable exception = completable
          .get(CATALOG_ITEM_PROCESSING_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
      if (Objects.nonNull(exception)) {
        mdmAppCatalogServiceHelper.recordException(exception);
      }
    } catch (RuntimeException rte) {
      mdmAppCatalogServiceHelper.recordException(rte);
    }
  }

  private List<MdmCatalogItem> getSynchronizedMdmCatalogItems() {
    return Collections.synchronizedList(new ArrayList<>());
  }

  /**
   * ProfileId and ProfileName must be present. Platform is optional, but when present its
   * upper-cased text must name a DevicePlatformType constant or valueOf throws
   * IllegalArgumentException.
   */
  public MdmCatalogItem mdmProfileToWebAppCatalogItem(JsonNode profileNode) {

    String appId = profileNode.get(PROFILE_ID).asText();
    String appName = profileNode.get(PROFILE_NAME).asText();

    Optional<DevicePlatformType> devicePlatformTypeOptional = Optional
        .ofNullable(profileNode.get("Platform"))
        .map(JsonNode::asText)
        .map(String::toUpperCase)
        .map(DevicePlatformType::valueOf);

    MdmCatalogItem.Builder catalogItemBuilder = MdmCatalogItem.builder()
        .appId(new MdmCatalogItemId(appId))
        .applicationName(appName)
        .appType(AppSubType.WEB.getName());

    devicePlatformTypeOptional.ifPresent(
        devicePlatformType -> catalogItemBuilder.platformType(devicePlatformType.getPlatformType()));

    return catalogItemBuilder.build();
  }

  /**
   * A ProfileId of 42 gives "/api/mdm/profiles/42"; this request goes through the cancel check but
   * skips the common groupId and pagesize substitution.
   */
  @VisibleForTesting
  boolean isWebApp(MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper, JsonNode profileNode) {
    String appId = profileNode.get(PROFILE_ID).asText();
    String webAppDetailsReplacedUri = UrlUtils
        .replaceUriTemplateParams("/api/mdm/profiles/{appId}", "appId", appId);
    return mdmAppCatalogServiceHelper.executeRequest(webAppDetailsReplacedUri, this::isWebApp);
  }

  /**
   * True when a 2xx body has BookmarkSettings or WebClips; a 400 response counts as not a web app,
   * so that profile is skipped instead of failing the search; any other status throws.
   */
  private Boolean isWebApp(ResponseEntity<JsonNode> responseEntity) {
    if (responseEntity.getStatusCode().is2xxSuccessful()) {
      return Optional.ofNullable(responseEntity.getBody())
          .map(itemNode -> Objects.nonNull(itemNode.get(BOOKMARK_SETTINGS)) ||
              Objects.nonNull(itemNode.get(WEB_CLIPS)))
          // if the body is not present return false
          .orElse(Boolean.FALSE);
    }
    if (responseEntity.getStatusCode() == HttpStatus.BAD_REQUEST) {
      return Boolean.FALSE;
    }

    throw new MdmCatalogException(null, responseEntity);
  }

  /**
   * Only productAppsOnly is substituted here; the groupId and pagesize placeholders are left for
   * executeCatalogItemsSearch.
   */
  private ArrayNode getProductOrPublicAndInternalApps(
      MdmAppCatalogServiceHelper mdmAppCatalogServiceHelper,
      boolean productAppsOnly) {
    String publicAndInternalAppUri = UrlUtils.replaceUriTemplateParams(
        PUBLIC_AND_INTERNAL_AND_PRODUCT_APP_SEARCH_URI, PRODUCTS_APPS_ONLY,
        String.valueOf(productAppsOnly));
    return mdmAppCatalogServiceHelper.executeCatalogItemsSearch(publicAndInternalAppUri, this::getCatalogItems);
  }

  /**
   * Per-call context shared by every actor and profile check of one fetch; Lombok generates its
   * getters, setters, package constructor and builder.
   */
  @Getter
  @Setter
  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  @Builder(builderClassName = "Builder")
  @FieldDefaults(level = AccessLevel.PRIVATE)
  @VisibleForTesting
  static class MdmAppCatalogServiceHelper {
    private MdmAdapterAttributes mdmAdapterAttributes ;
    private UserContext userContext;
    private String locationGroupId;
    private RestHttpClient restHttpClient;
    private int catalogItemsQueryPageSize;
    /**
     * Set by cancelAppCatalogFetch and checked before each request is sent; it is never reset
     * within a call.
     */
    private boolean appCatalogFetchCancelled;
    private boolean delayErrors;
    /**
     * Filled from several threads, so the synchronized list from buildMdmAppCatalogServiceHelper
     * is required.
     */
    private List<Throwable> exceptionList;

    private void recordException(Throwable exception) {
      exceptionList.add(exception);
    }

    private void cancelAppCatalogFetch() {
      this.appCatalogFetchCancelled = true;
    }

    /**
     * Fills the template, checks the cancel flag, then builds headers from the raw template; that
     * is enough because prepareHttpHeaders drops the query part, where all placeholders sit.
     */
    private ArrayNode executeCatalogItemsSearch(String url, Function<ResponseEntity<JsonNode>,
        ArrayNode> getCatalogItemsFunction) {
      //Preparing the URI by replacing query params
      String commonParamsReplaceAppSearchUri = replaceCommonUriParams(url);
      validateMdmAppFetchIsCancelled(commonParamsReplaceAppSearchUri);
      HttpHeaders httpHeaders = prepareHttpHeaders(url);
      return executeRequest(
          mdmAdapterAttributes, httpHeaders, commonParamsReplaceAppSearchUri,
          getCatalogItemsFunction);
    }

    private void validateMdmAppFetchIsCancelled(String url) {
      if (isAppCatalogFetchCancelled()) {
        LOGGER.info("Request for Mdm apps with URL {} will be cancelled due to previous error(s)", url);
        throw new MdmCatalogFetchCancelledException();
      }
    }

    /**
     * For already complete paths such as the profile detail URL; it checks the cancel flag but
     * does no template substitution.
     */
    private <T> T executeRequest(String url, Function<ResponseEntity<JsonNode>, T> responseMapper) {
      validateMdmAppFetchIsCancelled(url);
      HttpHeaders httpHeaders = prepareHttpHeaders(url);
      return executeRequest(mdmAdapterAttributes, httpHeaders, url, responseMapper);
    }

    /**
     * The authorization value is derived from the endpoint path only, so requests to one endpoint
     * with different query values get the same header.
     */
    private HttpHeaders prepareHttpHeaders(String url) {
      HttpHeaders httpHeaders = new HttpHeaders();
      // removing request params from url as those are used for query data but doesn't make
      // them part of actually api endpoint
      String urlWithoutRequestParams = url.replaceFirst(URL_QUERY_PARAM_PART_REGEX, "");
      httpHeaders.set(HttpHeaders.AUTHORIZATION,
          mdmAdapterAttributes.getApiAuthHeaderValue(urlWithoutRequestParams));
      // Accept-Language is sent only when the user context has a locale.
      Optional.ofNullable(userContext.getLocale())
          .ifPresent(locale -> httpHeaders.set(HttpHeaders.ACCEPT_LANGUAGE, locale.toLanguageTag()));
      // Asks for version 2 of the JSON representation.
      httpHeaders.setAccept(Collections.singletonList(MediaType.valueOf
          ("application/json;version=2")));
      httpHeaders.set("aw-tenant-code", mdmAdapterAttributes.getApiKey());
      return httpHeaders;
    }

    private String replaceCommonUriParams(String uri) {
      Map<String, String> keyValuePairs = new HashMap<>();
      keyValuePairs.put("groupId", locationGroupId);
      keyValuePairs.put(PAGE_SIZE, String.valueOf(catalogItemsQueryPageSize));
      return UrlUtils.replaceUriTemplateParams(uri, keyValuePairs);
    }

    /**
     * A server URL ending in a slash loses it before the relative path, which starts with a slash,
     * is appended, so the join yields a single slash.
     */
    private <T> T executeRequest(MdmAdapterAttributes mdmAdapterAttributes,
        HttpHeaders httpHeaders, String url,
        Function<ResponseEntity<JsonNode>, T> responseMapper) {
      String airwatchServerUrl = mdmAdapterAttributes.getUrl();
      String absoluteUrl = new StringBuilder(org.apache.commons.lang3.StringUtils.removeEnd(airwatchServerUrl, URL_PATH_DELIMITER)).append(url).toString();
      HttpRequestData requestData = new HttpRequestData(
          absoluteUrl,
          HttpMethod.GET,
          httpHeaders, null);
      try {
        LOGGER.info("Requesting MDM for apps with URL {} ", absoluteUrl);
        // The mappers check the status themselves, so non-2xx responses that come back here are
        // judged by responseMapper.
        ResponseEntity<JsonNode> responseEntity = restHttpClient
            .executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
        LOGGER.info("Request to retrieve MDM apps with URL {} is completed with status {}", absoluteUrl, responseEntity.getStatusCodeValue());
        return responseMapper.apply(responseEntity);
      } catch (RestClientException | UnMappedRestClientException unmappedException) {
        throw new MdmCatalogException(unmappedException);
      }
    }

    private static class Builder {
      public Builder() {
      }
    }
  }
}
