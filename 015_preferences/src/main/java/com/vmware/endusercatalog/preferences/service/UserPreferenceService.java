package com.vmware.endusercatalog.preferences.service;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.preferences.exception.UserPreferenceServiceUnavailableException;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesNotFoundException;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesNotSupportedException;
import com.vmware.endusercatalog.preferences.exception.UserPreferencesOperationFailedException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.toggles.TogglesService;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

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
 * Component that handles operations of user preferences, such as for retrieving, saving or deleting
 * those from a preference store owned by Workspace ONE.
 *
 */
@Service
@Slf4j
public class UserPreferenceService {
    private static final String APPLICATION_ID = "appId";
    private static final String PREFERENCE_KEY = "prefKey";
    /**
     * The names inside the braces must equal the map keys set in prepareRequestUrl, or those
     * placeholders are not substituted.
     */
    private static final String USER_PREFERENCES_URI_PART = "/api/v1/apps/{" + APPLICATION_ID + "}/settings";
    private static final String SPECIFIC_USER_PREFERENCE_URI_PART = USER_PREFERENCES_URI_PART + "/{" + PREFERENCE_KEY + "}";
    /**
     * Eight placeholders; both the success and the failure log calls pass exactly eight arguments.
     */
    private static final String RESULT_LOG_MSG_TEMPLATE = "Processed request from {} to {} preferences {} of user {} of tenant {}" +
            " for application {}. Result: {}, Status code: {}.";
    private static final String SUCCEEDED = "success";
    private static final String FAILED = "failure";

    /**
     * Appended after the workspace URL, with exactly one slash between them.
     */
    public static final String SERVICE_CONTEXT_PATH = "ws1preferences";

    @Autowired
    private TogglesService togglesService;

    @Autowired
    @Qualifier("restHttpClient")
    private RestHttpClient httpClient;

    /**
     * Retrieves the preferences of a user under a tenant, for an application identified by the key
     * specified.
     *
     * @param tenantAdapters tenant adapters that is in available on top of others in tenant config
     * @param userContext user identity information
     * @param appId identifier of an application to which the user's preferences are associated
     * @param prefKey preference key of the user for the specified application
     * @param tClass class of the object to which the JSON response to be mapped to and returned
     * @param <T> type of the object that will be returned
     * @return preferences of the user, under the tenant, for the given app id and preference key
     */
    public <T> T getUserPreferences(TenantAdapters tenantAdapters, UserContext userContext,
                                    String appId, String prefKey, Class<T> tClass) {
        validateInputArgsToGetPreferences(tenantAdapters, userContext, appId, prefKey, tClass);
        // GET still sends a "{}" body stream, but no Content-Type header is set for it.
        return operateUserPreferences(tenantAdapters, userContext, appId, prefKey, "{}", HttpMethod.GET, tClass);
    }

    /**
     * Saves / updates the provided preferences JSON for a user under a tenant, for an application
     * identified by the preference key specified.
     *
     * @param tenantAdapters tenant adapters that is in available on top of others in tenant config
     * @param userContext user identity information
     * @param appId identifier of an application to which the user's preferences are associated
     * @param prefKey preference key of the user for the specified application
     * @param preferencesJson JSON string of preferences to be saved or updated for a user
     * @param tClass class of the object to which the JSON response to be mapped to and returned
     * @param <T> type of the object that will be returned
     */
    public <T> T saveUserPreferences(TenantAdapters tenantAdapters, UserContext userContext,
                                     String appId, String prefKey, String preferencesJson, Class<T> tClass) {
        validateInputArgsToSavePreferences(tenantAdapters, userContext, appId, prefKey, preferencesJson, tClass);
        try {
            // PATCH is tried first; only a 404 status, reported as
            // UserPreferencesNotFoundException, falls back to creating the preference with PUT.
            // Any other failure propagates.
            return operateUserPreferences(tenantAdapters, userContext, appId, prefKey, preferencesJson,
                    HttpMethod.PATCH, tClass);
        } catch (UserPreferencesNotFoundException ude) {
            log.info("User preferences {} for application {} does not exist yet for user {}" +
                            " of tenant {}. Hence, creating a new user preference.", prefKey, appId,
                    userContext.getAuthenticatedUserId(), tenantAdapters.getTenantId(), ude);
            // A second 404 is turned into UserPreferencesOperationFailedException, so this
            // fallback runs at most once.
            return createUserPreference(tenantAdapters, userContext, appId, prefKey, preferencesJson, tClass);
        }
    }

    /**
     * Deletes the preferences of a user under a tenant, for an application identified by the preference
     * key specified.
     *
     * @param tenantAdapters tenant adapters that is in available on top of others in tenant config
     * @param userContext user identity information
     * @param appId identifier of an application to which the user's preferences are associated
     * @param prefKey preference key of the user for the specified application
     */
    public void deleteUserPreferences(TenantAdapters tenantAdapters, UserContext userContext, String appId,
                                      String prefKey) {
        validateMandatoryArgs(tenantAdapters, userContext, appId, prefKey);
        // Void.class lets an empty response body pass the null-body check in
        // getPreferencesFromResponse.
        operateUserPreferences(tenantAdapters, userContext, appId, prefKey, "{}",
                HttpMethod.DELETE, Void.class);
    }

    /**
     * Checks whether the user preference service is available for the specified tenant.
     *
     * @param tenantId identifier of the tenant for which the user preference service availability to be
     *                 checked
     * @return true, if the service is enabled / available; false, otherwise
     */
    public boolean isUserPreferenceServiceAvailable(String tenantId) {
        return togglesService.isFeatureEnabled(tenantId, FeatureType.WS1_PREFERENCES);
    }

    private <T> void validateInputArgsToGetPreferences(TenantAdapters tenantAdapters, UserContext userContext,
                                                       String appId, String prefKey, Class<T> tClass) {
        validateMandatoryArgs(tenantAdapters, userContext, appId, prefKey);
        // Void is rejected because a GET must return a non-null body, and that check is skipped
        // for Void.
        Preconditions.checkArgument(Void.class != tClass && Objects.nonNull(tClass),
                "Invalid response type specified.");
    }

    private <T> void validateInputArgsToSavePreferences(TenantAdapters tenantAdapters, UserContext userContext,
                                                        String appId, String prefKey, String preferencesJson,
                                                        Class<T> tClass) {
        validateMandatoryArgs(tenantAdapters, userContext, appId, prefKey);
        Preconditions.checkArgument(Objects.nonNull(tClass), "Response type cannot be null.");
        // Rejects null, empty and whitespace-only JSON.
        Preconditions.checkArgument(StringUtils.hasText(preferencesJson),
                "Preferences to be saved cannot be blank.");
    }

    private void validateMandatoryArgs(TenantAdapters tenantAdapters, UserContext userContext, String appId,
                                       String prefKey) {
        Preconditions.checkArgument(Objects.nonNull(tenantAdapters), "TenantAdapters cannot be null.");
        Preconditions.checkArgument(Objects.nonNull(userContext), "User context cannot be null.");
        Preconditions.checkArgument(StringUtils.hasText(appId), "Application name cannot be blank.");
        Preconditions.checkArgument(StringUtils.hasText(prefKey), "Preference key cannot be blank.");
    }

    private <T> T operateUserPreferences(TenantAdapters tenantAdapters, UserContext userContext, String appId,
                                         String prefKey, String preferencesJson, HttpMethod requestType,
                                         Class<T> responseType) {
        // The feature toggle is checked before workspace configuration, and both run before
        // anything is logged or sent. A disabled tenant therefore gets the unavailable error even
        // when workspace is not configured.
        verifyPrerequisites(tenantAdapters, userContext);

        final String tenantId = tenantAdapters.getTenantId();
        final String userId = userContext.getAuthenticatedUserId();
        final String deviceId = userContext.getDeviceUdid();
        final String httpRequestType = requestType.name();
        log.info("Received request from {} to {} preferences {} of user {} of tenant {} for application {}.",
                deviceId, httpRequestType, prefKey, userId, tenantId, appId);

        final ResponseEntity<T> responseEntity;
        try {
            final HttpRequestData requestData = prepareRequest(tenantAdapters, userContext, appId, prefKey,
                    preferencesJson, requestType);

            responseEntity = httpClient.executeRequestSync(requestData, responseType);
        } catch (Exception ex) {
            log.error("Encountered exception while" + " processing request from {} to {} " +
                            "preferences {} of user {} of tenant {} for application {}.", deviceId, httpRequestType,
                    prefKey, userId, tenantId, appId, ex);
            throw new UserPreferencesOperationFailedException(ex, tenantId, userId, appId, prefKey,
                    httpRequestType);
        }

        final HttpStatus responseStatusCode = responseEntity.getStatusCode();
        if (responseStatusCode.is2xxSuccessful()) {
            log.info(RESULT_LOG_MSG_TEMPLATE, deviceId, httpRequestType, prefKey, userId, tenantId, appId,
                    SUCCEEDED, responseStatusCode);
            return getPreferencesFromResponse(responseEntity, tenantId, userId, appId, prefKey,
                    responseType, httpRequestType);
        }
        log.error(RESULT_LOG_MSG_TEMPLATE, deviceId, requestType.name(), prefKey, userId, tenantId, appId,
                FAILED, responseStatusCode);

        // Only 404 maps to NotFound, which saveUserPreferences relies on to switch from PATCH to
        // PUT. Every other non-2xx status becomes OperationFailed.
        if (HttpStatus.NOT_FOUND == responseStatusCode) {
            throw new UserPreferencesNotFoundException(tenantId, userId, appId, prefKey);
        }
        throw new UserPreferencesOperationFailedException(tenantId, userId, appId, prefKey, httpRequestType);
    }

    private void verifyPrerequisites(TenantAdapters tenantAdapters, UserContext userContext) {
        final String tenantId = tenantAdapters.getTenantId();
        if (!isUserPreferenceServiceAvailable(tenantId)) {
            log.error("User preference service is not available for tenant {}.", tenantId);
            throw new UserPreferenceServiceUnavailableException(tenantId);
        }
        // Workspace not being configured is treated as the user not being authenticated through
        // IDM.
        if (!tenantAdapters.isWorkspaceConfigured()) {
            final String userId = userContext.getAuthenticatedUserId();
            log.info("User preferences are not supported for a user {} of tenant {},"
                    + " if user is not authenticated through IDM.", userId, tenantId);
            throw new UserPreferencesNotSupportedException(tenantId, userId);
        }
    }

    private HttpRequestData prepareRequest(TenantAdapters tenantAdapters, UserContext userContext, String appId,
                                           String prefKey, String preferencesJson, HttpMethod requestType) {
        final String preferenceUrl = prepareRequestUrl(tenantAdapters, appId, prefKey);
        log.info("Request url to {} preferences {} of user {} of tenant {} for application {} is {}.",
                requestType.name(), prefKey, userContext.getAuthenticatedUserId(),
                tenantAdapters.getTenantId(), appId, preferenceUrl);

        final HttpHeaders headers = prepareRequestHeaders(userContext.getAccessToken(), requestType);
        return new HttpRequestData(preferenceUrl, requestType, headers,
                JsonUtils.getJsonAsStream(preferencesJson));
    }

    private String prepareRequestUrl(TenantAdapters tenantAdapters, String appId, String prefKey) {
        final String wsUrl = tenantAdapters.getAttributes(WorkspaceAdapterAttributes.class).getUrl();
        // Adds a slash only when the URL does not already end with one. For example, "base" and
        // "base/" both give "base/ws1preferences".
        final String serviceUrl = org.apache.commons.lang3.StringUtils.appendIfMissing(wsUrl, "/", "/")
                + SERVICE_CONTEXT_PATH;
        // uri part containing the application ID and preference key, which needs be substituted with the
        // actual values passed to, to form the final request URL
        final String uriTemplate = SPECIFIC_USER_PREFERENCE_URI_PART;
        final Map<String, String> uriParamValues = new HashMap<>();
        uriParamValues.put(APPLICATION_ID, appId);
        uriParamValues.put(PREFERENCE_KEY, prefKey);
        // Example: appId "A" and prefKey "K" give "/api/v1/apps/A/settings/K" when the values are
        // substituted as-is.
        final String preferenceSuffix = UrlUtils.replaceUriTemplateParams(uriTemplate, uriParamValues);
        return serviceUrl + preferenceSuffix;
    }

    private <T> T getPreferencesFromResponse(ResponseEntity<T> responseEntity, String tenantId, String userId,
                                             String appId, String prefKey, Class<T> responseType,
                                             String httpRequestType) {
        final T preferences = responseEntity.getBody();
        // This checks for a null body. A null body is accepted only when the caller asked for
        // Void.
        if (Void.class != responseType && !Objects.nonNull(preferences)) {
            log.error("Expected response was not received on attempting to {} preferences {} of user" +
                            " {} of tenant {} for application {}.", httpRequestType, prefKey, userId, tenantId,
                    appId);
            throw new UserPreferencesOperationFailedException(tenantId, userId, appId, prefKey,
                    httpRequestType);
        }
        return preferences;
    }

    private <T> T createUserPreference(TenantAdapters tenantAdapters, UserContext userContext, String appId,
                                       String prefKey, String preferencesJson, Class<T> tClass) {
        try {
            // A 404 on PUT is not treated as "missing" again; it is rethrown as an operation
            // failure with PUT as the operation.
            return operateUserPreferences(tenantAdapters, userContext, appId, prefKey, preferencesJson,
                    HttpMethod.PUT, tClass);
        } catch (UserPreferencesNotFoundException e) {
            String tenantId = tenantAdapters.getTenantId();
            String userId = userContext.getAuthenticatedUserId();
            log.error("Could not save preferences {} of user {} of tenant {} for application {}.",
                    prefKey, userId, tenantId, appId, e);
            throw new UserPreferencesOperationFailedException(e, tenantId, userId, appId, prefKey,
                    HttpMethod.PUT.name());
        }
    }

    /**
     * The headers depend on the method. GET gets Authorization and Accept. PUT and PATCH also get
     * Content-Type JSON. DELETE gets only Authorization.
     */
    static HttpHeaders prepareRequestHeaders(String accessToken, HttpMethod requestType) {
        final HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        if (isRequestBodyExpected(requestType)) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        if (isResponseBodyExpected(requestType)) {
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        }

        return headers;
    }

    private static boolean isResponseBodyExpected(HttpMethod requestType) {
        // PUT and PATCH count here too, so they request a JSON reply as well.
        return HttpMethod.GET == requestType || isRequestBodyExpected(requestType);
    }

    private static boolean isRequestBodyExpected(HttpMethod requestType) {
        // Only these methods declare a JSON body, even though every method is sent a body stream.
        return HttpMethod.PUT == requestType || HttpMethod.PATCH == requestType;
    }
}
