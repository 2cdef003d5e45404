/*
 * Implements the resource adapter against the OKTA REST API: it looks up a user, changes a
 * password, reads the password policy and lists the apps a user may launch. Every call builds JSON
 * headers carrying the configured API key under the SSWS scheme, joins the configured base URL
 * with a path from OktaApiUrls and runs the request synchronously through the injected HTTP
 * client. Entitlements take two paged fetches, assigned apps and then app links, and only app
 * links whose instance belongs to a supported assigned app become catalog entries. A non-2xx
 * answer becomes, depending on the call, a mapped exception, a list of error messages, a default
 * result or a flag saying the entitlements were not all loaded.
 */
package com.vmware.endusercatalog.okta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.InvalidRequestException;
import com.vmware.endusercatalog.adapters.InvalidServerResponseException;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.adapters.ResourceConflictException;
import com.vmware.endusercatalog.adapters.ResourceNotFoundException;
import com.vmware.endusercatalog.auth.AccessDeniedException;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.AdapterAppDetailsListWrapper;
import com.vmware.endusercatalog.domain.AdapterAppDetailsWrapper;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppAdditionalInfo;
import com.vmware.endusercatalog.domain.AppEntitlementDetails;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppOrdering;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.EntitlementsArrayNodeWrapper;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.PasswordChangeErrorResponse;
import com.vmware.endusercatalog.domain.PasswordChangeRequestDetails;
import com.vmware.endusercatalog.domain.PasswordChangeResponseWrapper;
import com.vmware.endusercatalog.domain.PasswordPolicyResponse;
import com.vmware.endusercatalog.domain.User;
import com.vmware.endusercatalog.domain.UserAppDetailsWrapper;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.okta.OktaAdapterAttributes;
import com.vmware.endusercatalog.localization.LocalizationParamValueException;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * {@link ResourceAdapter} backed by the OKTA API.
 */
@Service("oktaAdapter")
public class OktaAdapter implements ResourceAdapter {

   /**
    * The logger used by this class.
    */
   @SuppressFBWarnings(justification = "generated code")
   private static final Logger LOGGER = LoggerFactory.getLogger(OktaAdapter.class);
   private static final String REQUESTING_OKTA_URL = "Requesting OKTA URL {}";
   private static final String LINK_HEADER = "Link";
   /**
    * Marker searched for inside each Link response header to find the URL of the following result
    * page.
    */
   private static final String NEXT_PAGE_LINK = "rel=\"next\"";
   private static final String LINKS = "_links";
   private static final String ID = "id";
   private static final String LABEL = "label";
   private static final String SIGN_ON_MODE = "signOnMode";
   private static final String APP_INSTANCE_ID = "appInstanceId";
   private static final String HIDDEN = "hidden";
   private static final String LINK_URL = "linkUrl";
   private static final String LOGO_URL = "logoUrl";
   private static final String OKTA_USER_ID_PARAM = "oktaUserId";
   /**
    * Authorization scheme prefix; the API key is appended directly after the trailing space.
    */
   private static final String SSWS_HEADER = "SSWS ";
   
   /**
    * Client used for every request here, including each follow-up page request; only its
    * synchronous calls are used.
    */
   @Autowired
   @Qualifier("oktaRestHttpClient")
   private RestHttpClient httpClient;
   
   /**
    * Returns null without any request when userId is null or empty. Otherwise it fetches the user
    * by login id and returns a User holding only the remote id and whether password change is
    * allowed. A non-2xx status is turned into an exception by prepareException and thrown.
    */
   @Override
   public User getUser(UserContext userContext, AdapterAttributes adapterAttributes, String userId) {
      if (StringUtils.isEmpty(userId)) {
         return null;
      }
    //Header set 
      final HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setContentType(MediaType.APPLICATION_JSON);
      // Throws IllegalArgumentException unless the attributes are the OKTA subtype, so that the
      // API key can be read.
      OktaAdapterAttributes oktaAdapterAttrs = typecastOktaAdapterAttributes(adapterAttributes);
      httpHeaders.set(HttpHeaders.AUTHORIZATION, SSWS_HEADER + oktaAdapterAttrs.getApiKey());
      
      // The login id fills the loginId placeholder, and the whole URL is then query-encoded before
      // it is sent.
      final String userDetailsUrl = adapterAttributes.getUrl() + UrlUtils.replaceUriTemplateParams(OktaApiUrls.CURRENT_USER_DETAILS_URI_PART, "loginId", userId);
      final HttpRequestData requestData = new HttpRequestData(UrlUtils.encodeQuery(userDetailsUrl), HttpMethod.GET, httpHeaders, null);
      LOGGER.info(REQUESTING_OKTA_URL, userDetailsUrl);
      final ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
      if (responseEntity.getStatusCode().is2xxSuccessful()) {
         LOGGER.info("OKTA current user details API returned successfully.");
         JsonNode userNode = responseEntity.getBody();
         final User.Builder builder = User.builder();
         // The id is copied only when the response carries one; otherwise the builder keeps its
         // default.
         Optional.ofNullable(userNode.get(ID)).ifPresent(idNode -> builder.id(idNode.asText()));
         JsonNode linksNode = userNode.get(LINKS);
         // Password change is reported as allowed only when the user's _links object offers a
         // changePassword entry; otherwise the flag stays at its builder default.
         if (linksNode != null && linksNode.get("changePassword") != null) {
            builder.isChangePasswordAllowed(true);
         }
         return builder.build();
      }
      throw prepareException(responseEntity.getStatusCode().value());
   }
   
   /**
    * Posts the old and new password for the user named by the context's OKTA user id. A 2xx status
    * gives a wrapper holding only that status. Any other status gives the status plus one error
    * entry for each item in the response's errorCauses array.
    */
   @Override
   public PasswordChangeResponseWrapper changePassword(AdapterAttributes adapterAttributes, UserContext userContext,
                                                       PasswordChangeRequestDetails passwordChangeRequestDetails) {
      // Guava preconditions throw IllegalArgumentException with these messages before any request
      // is made.
      Preconditions.checkArgument(adapterAttributes != null, "Adapter attributes is null.");
      Preconditions.checkArgument(userContext != null, "User Context is null.");
      Preconditions.checkArgument(passwordChangeRequestDetails != null, "Password change request body is null.");

      final HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setContentType(MediaType.APPLICATION_JSON);
      OktaAdapterAttributes oktaAdapterAttrs = typecastOktaAdapterAttributes(adapterAttributes);
      httpHeaders.set(HttpHeaders.AUTHORIZATION, SSWS_HEADER + oktaAdapterAttrs.getApiKey());

      Map<String, Map<String,String>> requestJsonMap = getChangePasswordPayload(passwordChangeRequestDetails);

      final String changePasswordUrl = adapterAttributes.getUrl() + UrlUtils.replaceUriTemplateParams(OktaApiUrls.CHANGE_PASSWORD_URI, "oktaUserId", userContext.getOktaUserId());
      final HttpRequestData requestData = new HttpRequestData(changePasswordUrl, HttpMethod.POST, httpHeaders,
          JsonUtils.getJsonAsStream(JsonUtils.convertToJson(requestJsonMap)));
      // This client call is used so that a failed response still carries its JSON body, which
      // holds the error causes read below.
      ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSyncAndGetErrorBody(requestData , JsonNode.class);
      if (responseEntity.getStatusCode().is2xxSuccessful()) {
         return new PasswordChangeResponseWrapper(responseEntity.getStatusCode());
      }
      List<PasswordChangeErrorResponse> details = new ArrayList<>();
      // A missing body, or a body without errorCauses, yields an empty details list. Each cause
      // contributes only its errorSummary text as the description.
      Optional.ofNullable(responseEntity.getBody())
              .map(body -> body.get("errorCauses"))
              .ifPresent(errors -> errors.forEach(error -> {
                 String description = error.get("errorSummary").asText();
                 details.add(new PasswordChangeErrorResponse(new PasswordChangeErrorResponse.Builder()
                         .withDescription(description)));
              }));
      return new PasswordChangeResponseWrapper(responseEntity.getStatusCode(), details);
   }

   /**
    * Builds the request body shape {"oldPassword":{"value":old},"newPassword":{"value":new}},
    * which JsonUtils serialises to JSON before the POST.
    */
   private Map<String, Map<String,String>> getChangePasswordPayload(PasswordChangeRequestDetails passwordChangeRequestDetails) {
      Map<String, Map<String,String>> requestJsonMap = new HashMap<>();
      Map<String, String> oldPwdMap = new HashMap<>();
      oldPwdMap.put("value",passwordChangeRequestDetails.getOldPassword());
      Map<String, String> newPwdMap = new HashMap<>();
      newPwdMap.put("value",passwordChangeRequestDetails.getNewPassword());
      requestJsonMap.put("oldPassword",oldPwdMap);
      requestJsonMap.put("newPassword",newPwdMap);
      return requestJsonMap;
   }

   /**
    * Reads the PASSWORD policies and maps their settings into a PasswordPolicyResponse. When the
    * call is not 2xx, or the body does not have the expected shape, the builder is returned
    * untouched. In that case the caller gets the builder's defaults rather than an exception.
    */
   @Override
   public PasswordPolicyResponse getPasswordPolicies(AdapterAttributes adapterAttributes, UserContext userContext) {
      Preconditions.checkArgument(adapterAttributes != null, "Adapter attributes is null.");
      Preconditions.checkArgument(userContext != null, "User Context is null.");

      final HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setContentType(MediaType.APPLICATION_JSON);
      OktaAdapterAttributes oktaAdapterAttrs = typecastOktaAdapterAttributes(adapterAttributes);
      httpHeaders.set(HttpHeaders.AUTHORIZATION, SSWS_HEADER + oktaAdapterAttrs.getApiKey());

      final String pwdPoliciesUrl = oktaAdapterAttrs.getUrl() + OktaApiUrls.PASSWORD_POLICIES_URI;

      final HttpRequestData requestData = new HttpRequestData(pwdPoliciesUrl, HttpMethod.GET, httpHeaders, null);
      LOGGER.info(REQUESTING_OKTA_URL, pwdPoliciesUrl);
      final ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
      final PasswordPolicyResponse.Builder builder = PasswordPolicyResponse.builder();

      if (responseEntity.getStatusCode().is2xxSuccessful()) {
         LOGGER.info("OKTA password policies API returned successfully.");
         buildPwdPolicyResponse(responseEntity, builder);
      }
      return builder.build();
   }

   /**
    * Fills the builder only when the body holds exactly one policy; with zero or several policies
    * nothing is set. From that policy it walks settings.password and applies each of the
    * complexity, age and lockout sections that is present, so an absent section leaves its fields
    * at their defaults. For example, a complexity minLength of 8 becomes minLen 8, and a minNumber
    * of 1 becomes minDigit 1.
    */
   private void buildPwdPolicyResponse(ResponseEntity<JsonNode> responseEntity, PasswordPolicyResponse.Builder builder) {
      Optional.ofNullable(responseEntity.getBody())
                  .filter( body -> body.size() == 1)
                  .map(body -> body.get(0))
                  .map( pwdPolicy -> pwdPolicy.get("settings"))
                  .map( settings -> settings.get("password"))
                  .ifPresent( pwdSettings -> {
                     Optional.ofNullable(pwdSettings.get("complexity")).ifPresent(pwdComplexitySettings -> {
                        builder
                                .minLen(pwdComplexitySettings.get("minLength").asInt())
                                .minLower(pwdComplexitySettings.get("minLowerCase").asInt())
                                .minUpper(pwdComplexitySettings.get("minUpperCase").asInt())
                                .minDigit(pwdComplexitySettings.get("minNumber").asInt())
                                .minSpecial(pwdComplexitySettings.get("minSymbol").asInt())
                                .excludeUsername(pwdComplexitySettings.get("excludeUsername").asBoolean());
                     });
                     // Age values map to the history count, the maximum age in days, the warning
                     // days before expiry and the minimum age in minutes.
                     Optional.ofNullable(pwdSettings.get("age")).ifPresent(pwdAgeSettings -> {
                        builder
                                .history(pwdAgeSettings.get("historyCount").asInt())
                                .maxAgeDays(pwdAgeSettings.get("maxAgeDays").asInt())
                                .expireWarnDays(pwdAgeSettings.get("expireWarnDays").asInt())
                                .minAgeMinutes(pwdAgeSettings.get("minAgeMinutes").asInt());
                     });
                     // Lockout values are the attempt limit, the automatic unlock delay in minutes
                     // and whether lockout failures are shown.
                     Optional.ofNullable(pwdSettings.get("lockout")).ifPresent(pwdLockoutSettings -> {
                        builder
                                .maxAttempts(pwdLockoutSettings.get("maxAttempts").asInt())
                                .autoUnlockMinutes(pwdLockoutSettings.get("autoUnlockMinutes").asInt())
                                .showLockoutFailures(pwdLockoutSettings.get("showLockoutFailures").asBoolean());
                     });
                  });
   }
   
   /**
    * Builds the user's catalog entitlements in three steps. First all assigned apps are fetched,
    * then all app links. If either fetch fails on any page, the result is an empty list with
    * areAllEntitlementsLoaded false. Otherwise the supported assigned apps are indexed by id, and
    * each visible app link that points at one of them is converted and added. Profiles are always
    * reported as loaded.
    */
   @Override
   public AdapterAppDetailsListWrapper getUserEntitlements(AdapterAttributes adapterAttributes, UserContext userContext) {
      OktaAdapterAttributes oktaAdapterAttributes = typecastOktaAdapterAttributes(adapterAttributes);
      // Synchronized, as the parallel stream of app links below adds to it from several threads.
      final List<AdapterAppDetailsWrapper> oktaEntitlements = Collections.synchronizedList(new ArrayList<>());
      // These defaults are returned on every early exit: the still-empty list, entitlements not
      // all loaded, and profiles loaded.
      AdapterAppDetailsListWrapper.Builder builder = new AdapterAppDetailsListWrapper.Builder().withEntitlements(oktaEntitlements)
                                                           .withAreAllEntitlementsLoaded(false)
                                                           .withAreAllProfilesLoaded(true);
      EntitlementsArrayNodeWrapper apps = getApps(oktaAdapterAttributes, userContext);
      LOGGER.info("Got OKTA assigned apps and areAllEntitlementsLoaded is {}.", apps.areAllEntitlementsLoaded());
      // areAllEntitlementsLoaded is set to false in case of any API failures in fetching apps. return with defaults in that case.
      if (!apps.areAllEntitlementsLoaded()) {
         return builder.build();
      }
      EntitlementsArrayNodeWrapper appLinks = getAppLinks(oktaAdapterAttributes, userContext);
      LOGGER.info("Got OKTA assigned appLinks and areAllEntitlementsLoaded is {}.", appLinks.areAllEntitlementsLoaded());
      // areAllEntitlementsLoaded is set to false in case of any API failures in fetching appLinks. return with defaults in that case.
      if (!appLinks.areAllEntitlementsLoaded()) {
         return builder.build();
      }
      // Maps each app id to its sign-on mode, keeping only apps whose mode resolves to a known
      // subtype; for example, an app with id a1 becomes the entry a1 to its mode. Collectors.toMap
      // throws IllegalStateException if two apps share an id.
      final Map<String, String> entitledApps =
          StreamSupport.stream(apps.getEntitlements().spliterator(), true)
              .filter(this::isSupportedOktaApp)
              .collect(Collectors.toMap(node -> node.get(ID).asText(), node -> node.get(SIGN_ON_MODE).asText()));
      final Consumer<JsonNode> appLinkConsumer = oktaToGreenbox(entitledApps, oktaEntitlements);
      // An app link is kept only when its appInstanceId is non-blank and is a key of entitledApps,
      // and its hidden flag is false. A link for instance a1 that is not hidden passes; a link for
      // an unassigned or unsupported app is dropped.
      StreamSupport.stream(appLinks.getEntitlements().spliterator(), true)
          .filter(
              appLink -> {
                final String appInstanceId = JsonUtils.getAttributeValueAsString(appLink, APP_INSTANCE_ID);
                return StringUtils.hasText(appInstanceId)
                    && entitledApps.containsKey(appInstanceId)
                    && !appLink.get(HIDDEN).asBoolean();
              })
          .forEach(appLinkConsumer);
      // Only reached when both fetches succeeded completely, so the flag switches to true here.
      builder.withEntitlements(oktaEntitlements).withAreAllEntitlementsLoaded(true);
      return builder.build();
   }

   /**
    * Casts to the OKTA attributes. A null value or any other subtype fails the instanceof check
    * and raises IllegalArgumentException with this message.
    */
   public static OktaAdapterAttributes typecastOktaAdapterAttributes(AdapterAttributes adapterAttributes) {
      Preconditions.checkArgument(adapterAttributes instanceof OktaAdapterAttributes, "illegal typecast of adapter attributes");
      return (OktaAdapterAttributes) adapterAttributes;
   }

   /**
    * Requests the assigned apps filtered by the user's OKTA id, with the page size set in
    * OktaApiUrls.
    */
   private EntitlementsArrayNodeWrapper getApps(OktaAdapterAttributes oktaAdapterAttributes, UserContext userContext) {
      return getEntitlementsArrayNodeWrapper(oktaAdapterAttributes, userContext, OktaApiUrls.USER_ASSIGNED_APPS_URI_PART);
   }

   private EntitlementsArrayNodeWrapper getAppLinks(OktaAdapterAttributes oktaAdapterAttributes, UserContext userContext) {
      return getEntitlementsArrayNodeWrapper(oktaAdapterAttributes, userContext, OktaApiUrls.USER_APPLINKS_URI_PART);
   }

   /**
    * Sends the first page request for the given path, with the OKTA user id substituted. A non-2xx
    * first page gives an empty array flagged as not fully loaded. Otherwise the remaining pages
    * are fetched by getAllEntitlements with the same headers.
    */
   private EntitlementsArrayNodeWrapper getEntitlementsArrayNodeWrapper(OktaAdapterAttributes oktaAdapterAttributes, UserContext userContext, String uriPart) {
      final HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.set(HttpHeaders.AUTHORIZATION, "SSWS " + oktaAdapterAttributes.getApiKey());
      httpHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
      httpHeaders.setContentType(MediaType.APPLICATION_JSON);
      final String requestUrl = oktaAdapterAttributes.getUrl() + UrlUtils
                                                                     .replaceUriTemplateParams(uriPart, OKTA_USER_ID_PARAM, userContext.getOktaUserId());
      final HttpRequestData requestData = new HttpRequestData(UrlUtils.encodeQuery(requestUrl), HttpMethod.GET, httpHeaders, null);
      LOGGER.info(REQUESTING_OKTA_URL, requestUrl);
      final ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
      if (!responseEntity.getStatusCode().is2xxSuccessful()) {
         return new EntitlementsArrayNodeWrapper(new ObjectMapper().createArrayNode(), false);
      }

      LOGGER.info("OKTA API for URL {} returned successfully.", requestUrl);
      return getAllEntitlements(httpHeaders, responseEntity);
   }

   /**
    * Follows the next-page links until none is left, appending each page's array to the first
    * page's array in place. A non-2xx page stops the loop and returns the pages gathered so far,
    * flagged false, which getUserEntitlements treats as a failure. Next-page URLs are sent as
    * received, without the query encoding applied to the first URL.
    */
   private EntitlementsArrayNodeWrapper
   getAllEntitlements(HttpHeaders httpHeaders, ResponseEntity<JsonNode> responseEntity) {
      ArrayNode entitlements = (ArrayNode) responseEntity.getBody();
      String link = getNextLink(responseEntity);
      while (StringUtils.hasText(link)) {
         final HttpRequestData requestData = new HttpRequestData(link, HttpMethod.GET, httpHeaders, null);
         final ResponseEntity<JsonNode> nextResponseEntity = httpClient.executeRequestSync(requestData, JsonNode.class);
         if (!nextResponseEntity.getStatusCode().is2xxSuccessful()) {
            return new EntitlementsArrayNodeWrapper(entitlements, false);
         }
         LOGGER.info("OKTA API for URL {} returned successfully.", link);
         entitlements.addAll((ArrayNode) nextResponseEntity.getBody());
         link = getNextLink(nextResponseEntity);
      }
      return new EntitlementsArrayNodeWrapper(entitlements, true);
   }

   /**
    * Returns the URL of the next page, or null when there is no Link header or none is marked as
    * next. The first header containing rel="next" is cut at its first semicolon and the
    * surrounding angle brackets are removed, so <U>; rel="next" becomes U.
    */
   private String getNextLink(ResponseEntity<JsonNode> responseEntity) {
      List<String> linkHeaders = responseEntity.getHeaders().get(LINK_HEADER);
      if(linkHeaders == null || linkHeaders.isEmpty()) {
         return null;
      }
      return linkHeaders.stream()
                .filter(header -> header.contains(NEXT_PAGE_LINK))
                .findFirst()
                .filter(StringUtils::hasText)
                .map(link -> link.split(";")[0])
                .map(linkToken -> linkToken.substring(1, linkToken.length()-1))
                .orElse(null);
   }

   /**
    * An app qualifies only when signOnMode is present and non-empty, and AppSubType resolves it to
    * a non-null value other than UNKNOWN.
    */
   private boolean isSupportedOktaApp(JsonNode node) {
      final String signOnMode = Optional.ofNullable(node.get(SIGN_ON_MODE)).map(JsonNode::asText).orElse(null);
      if (StringUtils.isEmpty(signOnMode)) {
         return false;
      }
      final AppSubType appSubType = AppSubType.getAppSubType(signOnMode);
      return appSubType != null && AppSubType.UNKNOWN != appSubType;
   }

   /**
    * Returns a converter that turns one app link into an entitlement and adds it to the given
    * list; the caller runs it on a parallel stream. The sign-on mode is looked up through the
    * link's appInstanceId, while the entry's key uses the link's own id. A missing mode leaves the
    * subtype UNKNOWN. Launch and icon URLs come from linkUrl and logoUrl, and every entry is
    * marked ACTIVATED.
    */
   private Consumer<JsonNode> oktaToGreenbox( Map<String, String> assignedApps,  List<AdapterAppDetailsWrapper> entitlements) {
      Preconditions.checkArgument(Objects.nonNull(assignedApps), "Assigned apps can't be null");
      Preconditions.checkArgument(Objects.nonNull(entitlements), "entitlements apps can't be null");
      return appLink -> {
         String appId = appLink.get(ID).asText();
         String appName = appLink.get(LABEL).asText();
         String appInstanceId = JsonUtils.getAttributeValueAsString(appLink, APP_INSTANCE_ID);
         String signOnMode = assignedApps.get(appInstanceId);
         AppSubType appSubType = AppSubType.UNKNOWN;
         if(StringUtils.hasText(signOnMode)) {
            appSubType = AppSubType.getAppSubType(signOnMode);
         }
         AppOrdering appOrdering = new AppOrdering(new AppKey(AdapterType.OKTA, appId, AppType.OKTA, appSubType), appName);
         AppAdditionalInfo appAdditionalInfo = new AppAdditionalInfo();
         appAdditionalInfo.setLaunchUrl(appLink.get(LINK_URL).asText());
         appAdditionalInfo.setIconUrl(appLink.get(LOGO_URL).asText());
         AppEntitlementDetails entitlementDetails = new AppEntitlementDetails(InstallStatus.ACTIVATED);
         UserAppDetailsWrapper userAppDetailsWrapper = new UserAppDetailsWrapper(appAdditionalInfo, entitlementDetails);
         entitlements.add(new AdapterAppDetailsWrapper(appOrdering, userAppDetailsWrapper));
      };
   }

   /**
    * Maps an HTTP status to the exception that getUser throws. The statuses 404, 409, 401, 403 and
    * 400 each have their own type, and every other status, including 5xx, becomes
    * InvalidServerResponseException.
    */
   private LocalizationParamValueException prepareException(int httpStatusCode) {
      if (httpStatusCode == HttpStatus.NOT_FOUND.value()) {
         return new ResourceNotFoundException();
      } else if (httpStatusCode == HttpStatus.CONFLICT.value()) {
         return new ResourceConflictException();
      } else if (httpStatusCode == HttpStatus.UNAUTHORIZED.value()) {
         return new UnauthorizedAccessException();
      } else if (httpStatusCode == HttpStatus.FORBIDDEN.value()) {
         return new AccessDeniedException();
      } else if (httpStatusCode == HttpStatus.BAD_REQUEST.value()) {
         return new InvalidRequestException();
      } else {
         return new InvalidServerResponseException();
      }
   }
}
