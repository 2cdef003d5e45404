/*
 * Authenticates device users and admin tokens against an MDM server. For a device request,
 * getUserDetails checks the device state through the injected adapter and calls the MDM
 * device-user API, whose URL and signed path depend on whether the MDM version is at least 8.3. It
 * then resolves the group id with a second signed call and reports every failure as a UserDetails
 * carrying an AuthErrorType instead of throwing. In MDM-only mode, authenticate also verifies the
 * bearer token's signature, its device id and its principal after that lookup. Admin JWTs are
 * parsed with the injected signing key resolver and checked for claims, permission and tenant
 * audience; the TenantAdapters overload also checks group id, group UUID and console URL.
 */
package com.vmware.endusercatalog.mdm;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.adapters.ResourceAdapter;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;
import com.vmware.endusercatalog.auth.UserDetails;
import com.vmware.endusercatalog.auth.token.AuthToken;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationParams;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationUtils;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.MdmUserMode;
import com.vmware.endusercatalog.domain.MdmUserType;
import com.vmware.endusercatalog.domain.devices.DeviceMgmtDetails;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.mdm.exception.MdmApiForbiddenException;
import com.vmware.endusercatalog.mdm.exception.MdmInvalidGroupException;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when the realOutbound Spring profile is active and is registered under the
 * name mdmAuthService. It keeps no per-request state, so one instance can serve concurrent calls.
 */
@Profile("realOutbound")
@Component("mdmAuthService")
public class MdmAuthenticationService implements AuthenticationService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(MdmAuthenticationService.class);

    /**
     * Header that carries the adapter's API key on every outbound MDM call built here.
     */
    private static final String MDM_TENANT_CODE_HEADER = "aw-tenant-code";
    /**
     * JSON field read for the external id when SecurityType marks the user as a basic user;
     * EXTERNAL_ID is read otherwise.
     */
    private static final String UUID = "Uuid";
    private static final String EXTERNAL_ID = "ExternalId";

    /**
     * Filled once by the static block and read only in getUserDetails, for the status codes that
     * block lists. OK maps to a device-config error because an OK reply on 8.3 or above can still
     * report an unenrolled device.
     */
    private static final Map<HttpStatus, AuthErrorType> ERROR_MAPPING = new HashMap<>();
    /**
     * Every boolean result in this class is written as VALID_TOKEN or !VALID_TOKEN, so
     * !VALID_TOKEN simply means false.
     */
    private static final boolean VALID_TOKEN = true;
    private static final String AW_ADMIN_READ_PERMISSION = "ViewWSOneHubConfiguration";
    private static final String AW_ADMIN_WRITE_PERMISSION = "EditWSOneHubConfiguration";
    /**
     * Version threshold that selects both the user-details request format and the enrollment test;
     * both choices must agree for the response to be read correctly.
     */
    private static final String MDM_V_8_3 = "8.3";
    /**
     * The 8.3-and-above response nests the user object under DeviceUser, with the enrollment flag
     * in its Status field.
     */
    private static final String DEVICE_USER_KEY = "DeviceUser";
    private static final String ENROLLMENT_STATUS_KEY = "Status";

    private static final String PERMISSION_CLAIM = "permission";

    /**
     * Resolves the verification key for each admin JWT from the token itself; device access tokens
     * use the adapter's public key instead.
     */
    @Autowired
    private SigningKeyResolver signingKeyResolver;

    @Autowired
    @Qualifier("mdmRestHttpClient")
    private RestHttpClient restHttpClient;

    @Autowired
    private ResourceAdapter mdmAdapter;

    static {
        ERROR_MAPPING.put(HttpStatus.NO_CONTENT, AuthErrorType.MDM_DEVICE_CONFIG_ERR);
        ERROR_MAPPING.put(HttpStatus.OK, AuthErrorType.MDM_DEVICE_CONFIG_ERR);
        ERROR_MAPPING.put(HttpStatus.NOT_FOUND, AuthErrorType.MDM_DEVICE_CONFIG_ERR);
        ERROR_MAPPING.put(HttpStatus.FORBIDDEN, AuthErrorType.MDM_CONFIG_ERR);
        ERROR_MAPPING.put(HttpStatus.UNAUTHORIZED, AuthErrorType.MDM_CONFIG_ERR);
        ERROR_MAPPING.put(HttpStatus.INTERNAL_SERVER_ERROR, AuthErrorType.MDM_SERVER_ERR);
    }

    /**
     * Delegates with mdmOnlyMode false, so only the MDM user lookup runs and the access token is
     * not checked.
     */
    @Override
    public Optional<UserDetails> authenticate(final AuthContext authContext,
                                              final AdapterAttributes adapterAttributes) {
        final boolean mdmOnlyMode = false;
        return authenticate(authContext, adapterAttributes, mdmOnlyMode);
    }

    @Override
    public Optional<UserDetails> authenticate(final AuthContext authContext,
                                              final AdapterAttributes adapterAttributes, final boolean mdmOnlyMode) {
        Preconditions.checkArgument(authContext != null, "Auth context can't be null.");
        Preconditions.checkArgument(adapterAttributes != null, "Adapter attributes can't be null.");

        // The lookup runs first in both modes, because the token check below needs the user name
        // it returns.
        UserDetails userDetails = getUserDetails(authContext, adapterAttributes);

        // In MDM-only mode a token that fails signature validation, or is bound to another device
        // or user, raises InvalidAccessTokenException. A blank token raises
        // UnauthorizedAccessException inside isAccessTokenValid.
        if (mdmOnlyMode) {
            if (!isAccessTokenValid(adapterAttributes, authContext)) {
                throw new InvalidAccessTokenException();
            }
            validateUserDeviceDetails(authContext, adapterAttributes, userDetails);
        }

        // getUserDetails builds a new UserDetails on every path, so the Optional is always
        // present; callers must inspect the error type it carries.
        return Optional.ofNullable(userDetails);
    }

    @Override
    public long getAccessTokenExpiryTime(final AuthContext authContext, final AdapterAttributes adapterAttributes) {
        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        // Uses decode rather than getValidatedAuthToken, so the exp claim is read without the
        // checks that the validating call performs. The result is seconds since the epoch.
        final AuthToken authToken = AuthTokenValidationUtils.decode(authContext.getAuthorizationToken(),
                mdmAdapterAttributes.getPublicKey());
        final Date expiration = authToken.getClaims().getExpiration();
        return expiration.toInstant().getEpochSecond();
    }

    @Override
    public boolean isValidToken(final AuthTokenValidationParams tokenValidationParams) {
        // Returns false before any parsing when the token is blank, the public key is null or the
        // request base URL is blank; otherwise the verdict is
        // AuthTokenValidationUtils.isValidToken.
        if (StringUtils.isBlank(tokenValidationParams.getToken()) || Objects.isNull(tokenValidationParams.getPublicKey())
                || StringUtils.isBlank(tokenValidationParams.getRequestBaseUrl())) {
            return false;
        }

        return AuthTokenValidationUtils.isValidToken(tokenValidationParams);
    }

    @Override
    public String getUserNameFromAccessToken(final String accessToken, final AdapterAttributes adapterAttributes) {

        Preconditions.checkArgument(accessToken != null, "Access token can't be null.");
        Preconditions.checkArgument(adapterAttributes != null, "Adapter attributes can't be null.");

        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        final AuthToken authToken = AuthTokenValidationUtils.getValidatedAuthToken(accessToken,
                mdmAdapterAttributes.getPublicKey());

        // The user name is the part of the principal before its last '@'
        String principal = authToken.getClaims().getPrincipal();

        // Example: "jdoe@acme" gives "jdoe" and "a@b@acme" gives "a@b". With no '@' at all,
        // commons-lang returns the whole principal.
        return StringUtils.substringBeforeLast(principal, "@");
    }

    /**
     * The version check decides both the endpoint and the path that is signed into the
     * Authorization header.
     */
    private HttpRequestData prepareValidUserDetailsRequest(final String deviceUdid,
                                                           final MdmAdapterAttributes mdmAdapterAttributes) {
        if (mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion(MDM_V_8_3)) {
            return prepareUserDetailsRequestForAW83OrAbove(deviceUdid, mdmAdapterAttributes);
        } else {
            return prepareUserDetailsForAWLowerThan83(deviceUdid, mdmAdapterAttributes);
        }
    }

    /**
     * Before 8.3 the device UDID is part of the path, and that same substituted path is the one
     * signed.
     */
    private HttpRequestData prepareUserDetailsForAWLowerThan83(final String deviceUdid,
                                                               final MdmAdapterAttributes mdmAdapterAttributes) {
        final String apiUri = "/API/mdm/devices/udid/{deviceId}/user";
        final String deviceIdReplacedUri = UrlUtils
                .replaceUriTemplateParams(apiUri, "deviceId", deviceUdid);
        final String finalUrl = mdmAdapterAttributes.getUrl() + deviceIdReplacedUri;

        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes,
                deviceIdReplacedUri);

        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    /**
     * From 8.3 on, the UDID travels as a query parameter while only the bare path
     * "/api/mdm/devices/user" is signed, so the query string is not covered by the signature.
     */
    private HttpRequestData prepareUserDetailsRequestForAW83OrAbove(final String deviceUdid,
                                                                    final MdmAdapterAttributes mdmAdapterAttributes) {
        final String finalUrl = getFinalUserDetailsApiUrl(mdmAdapterAttributes, deviceUdid);

        HttpHeaders httpHeaders = getHttpHeaders(mdmAdapterAttributes, "/api/mdm/devices/user");

        return new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
    }

    private String getFinalUserDetailsApiUrl(MdmAdapterAttributes mdmAdapterAttributes, String deviceUdid) {
        final String apiUri = "/api/mdm/devices/user?searchby=udid&id={deviceId}";
        final String deviceIdReplacedUri = UrlUtils
                .replaceUriTemplateParams(apiUri, "deviceId", deviceUdid);
        return mdmAdapterAttributes.getUrl() + deviceIdReplacedUri;
    }

    /**
     * The Authorization value is computed by the attributes object from uriToSign, so it must be
     * built for the exact path being requested. Responses are requested as JSON, and the tenant
     * code header carries the API key.
     */
    private HttpHeaders getHttpHeaders(MdmAdapterAttributes mdmAdapterAttributes,
                                       String uriToSign) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.AUTHORIZATION, mdmAdapterAttributes
                .getApiAuthHeaderValue(uriToSign));
        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.APPLICATION_JSON);
        httpHeaders.setAccept(mediaTypes);
        httpHeaders.set(MDM_TENANT_CODE_HEADER, mdmAdapterAttributes.getApiKey());
        return httpHeaders;
    }

    /**
     * Returns either a populated UserDetails or one holding an AuthErrorType. Exceptions never
     * escape: an empty device id, a failed device-state lookup or a failed request all fall to the
     * outer catch and yield MDM_UNHANDLED_COMM_ERR.
     */
    private UserDetails getUserDetails(final AuthContext authContext, final AdapterAttributes adapterAttributes) {
        try {
            // This IllegalArgumentException is caught by the outer catch below, so an empty UDID
            // is reported as MDM_UNHANDLED_COMM_ERR rather than thrown to the caller.
            Preconditions.checkArgument(!StringUtils.isEmpty(authContext.getDeviceId()), "Device UDID empty");

            MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

            DeviceMgmtDetails deviceMgmtDetails = mdmAdapter.getDeviceMgmtDetails(mdmAdapterAttributes,
                    authContext.getDeviceId(), authContext.getLocale());
            // A device in an invalid state, such as enterprise wipe pending, is rejected before
            // any user API call is made.
            if (deviceMgmtDetails.isDeviceStateInvalid()) {
                return new UserDetails(AuthErrorType.MDM_DEVICE_ENTER_WIPE_PEND);
            }

            HttpRequestData requestData = prepareValidUserDetailsRequest(authContext.getDeviceId(),
                    mdmAdapterAttributes);
            ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
            int responseCode = responseEntity.getStatusCode().value();

            // Enrolled means HTTP 200 below 8.3; from 8.3 on it also needs a body whose
            // DeviceUser.Status is true.
            if (!isDeviceEnrolled(responseEntity, mdmAdapterAttributes)) {

                // Known cases map through ERROR_MAPPING. Example: on 8.3 or above, a 200 reply
                // with DeviceUser.Status false becomes MDM_DEVICE_CONFIG_ERR, and a 401 becomes
                // MDM_CONFIG_ERR.
                if (isDeviceUnenrolledWithAwVersion83OrAbove(responseEntity) ||
                        responseCode == HttpStatus.NO_CONTENT.value() ||
                        responseCode == HttpStatus.NOT_FOUND.value() ||
                        responseCode == HttpStatus.FORBIDDEN.value() ||
                        responseCode == HttpStatus.UNAUTHORIZED.value() ||
                        responseCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    JsonNode response = responseEntity.getBody();
                    String responseBody = response == null ? "No Response" : response.asText();
                    LOGGER.info("MDM adapter returned HTTP response code: {} when queried for enrolled userId with device UDID: {} with response body {}",
                            responseCode, authContext.getDeviceId(), responseBody);
                    return new UserDetails(ERROR_MAPPING.get(HttpStatus.valueOf(responseCode)));
                }

                // Any other status, for example 302 or 400, becomes MDM_UNHANDLED_AUTH_ERR. For a
                // 302 the redirect target is also logged.
                JsonNode response = responseEntity.getBody();
                String responseBody = response == null ? "No Response" : response.asText();
                LOGGER.info("MDM adapter returned unexpected status code {} for {} with response body is {}",
                        responseCode, requestData.getUri(), responseBody);
                if (responseCode == HttpStatus.FOUND.value()) {
                    URI locationHeader = responseEntity.getHeaders().getLocation();
                    LOGGER.info("Received 302 from MDM to {}", locationHeader);
                }
                return new UserDetails(AuthErrorType.MDM_UNHANDLED_AUTH_ERR);
            }

            // Outside the inner try, so a null body here is caught by the outer catch and reported
            // as MDM_UNHANDLED_COMM_ERR.
            JsonNode deviceUserResponse = responseEntity.getBody().get(DEVICE_USER_KEY);
            // Failures from here on, including a missing DeviceUser node, a missing field, or a
            // non-2xx group lookup that throws UnMappedRestClientException, all become
            // MDM_GROUP_ID_COMM_ERR.
            try {
                // Makes a second signed MDM call to turn LocationGroupId into the group's GroupId
                // string.
                String groupId = getGroupId(adapterAttributes,
                        deviceUserResponse.get("LocationGroupId").asText());
                MdmUserMode mdmUserMode = null;
                final JsonNode deviceStagingEnabledJson = deviceUserResponse.get("DeviceStagingEnabled");

                // The staging mode stays null when DeviceStagingEnabled is absent, empty or false.
                // Only when it is true is StagingMode read as an int and mapped, and an empty
                // StagingMode also gives null.
                if (Objects.nonNull(deviceStagingEnabledJson)) {
                    if (org.springframework.util.StringUtils.isEmpty(deviceStagingEnabledJson)
                            || !deviceStagingEnabledJson.asBoolean()) {
                        mdmUserMode = null;
                    } else {
                        mdmUserMode = Optional.ofNullable(deviceUserResponse.get("StagingMode"))
                                .filter(mode -> !StringUtils.isEmpty(mode.asText()))
                                .map(mode -> MdmUserMode.getMdmUserMode(mode.asInt()))
                                .orElse(null);
                    }
                }
                // The id field depends on SecurityType (see getExternalId), while UserName and the
                // resolved group id are always read.
                return new UserDetails(getExternalId(deviceUserResponse),
                        deviceUserResponse.get("UserName").asText(), groupId, mdmUserMode);
            } catch (RuntimeException e) {
                LOGGER.info("Encountered a runtime exception while fetching MDM UserDetails");
                return new UserDetails(AuthErrorType.MDM_GROUP_ID_COMM_ERR);
            } catch (Exception e) {
                LOGGER.info("Encountered an exception while fetching MDM UserDetails");
                return new UserDetails(AuthErrorType.MDM_GROUP_ID_COMM_ERR);
            }
        } catch (Exception ex) {
            LOGGER.error("While connecting to MDM an unexpected error was thrown", ex);
        }

        return new UserDetails(AuthErrorType.MDM_UNHANDLED_COMM_ERR);
    }

    /**
     * Detects the reply on 8.3 or above that is HTTP 200 with a body whose DeviceUser.Status is
     * present and false. Such a reply counts as unenrolled rather than unexpected.
     */
    private boolean isDeviceUnenrolledWithAwVersion83OrAbove(ResponseEntity<JsonNode> responseEntity) {
        return Objects.nonNull(responseEntity)
                && responseEntity.getStatusCode().value() == HttpStatus.OK.value()
                && Objects.nonNull(responseEntity.getBody())
                && Objects.nonNull(responseEntity.getBody().get(DEVICE_USER_KEY).get(ENROLLMENT_STATUS_KEY))
                && !responseEntity.getBody().get(DEVICE_USER_KEY).get(ENROLLMENT_STATUS_KEY).asBoolean();
    }

    private boolean isDeviceEnrolled(ResponseEntity<JsonNode> responseEntity, MdmAdapterAttributes mdmAdapterAttributes) {
        if (mdmAdapterAttributes.isMdmVersionEqualOrAboveVersion(MDM_V_8_3)) {
            return isDeviceEnrolledWithAwVersion83OrAbove(responseEntity);
        } else {
            return isDeviceEnrolledWithAwVersionLessThan83(responseEntity);
        }
    }

    /**
     * Below 8.3 the reply carries no enrollment flag, so a 200 status is the only test.
     */
    private boolean isDeviceEnrolledWithAwVersionLessThan83(ResponseEntity<JsonNode> responseEntity) {
        return Objects.nonNull(responseEntity)
                && responseEntity.getStatusCode().value() == HttpStatus.OK.value();
    }

    private boolean isDeviceEnrolledWithAwVersion83OrAbove(ResponseEntity<JsonNode> responseEntity) {
        return Objects.nonNull(responseEntity)
                && responseEntity.getStatusCode().value() == HttpStatus.OK.value()
                && Objects.nonNull(responseEntity.getBody())
                && Objects.nonNull(responseEntity.getBody().get(DEVICE_USER_KEY).get(ENROLLMENT_STATUS_KEY))
                && responseEntity.getBody().get(DEVICE_USER_KEY).get(ENROLLMENT_STATUS_KEY).asBoolean();
    }

    /**
     * Example: SecurityType 1 maps through MdmUserType.getMdmUserType, and if that yields
     * BASIC_USER the "Uuid" field is returned. A missing or empty SecurityType gives null, so
     * "ExternalId" is read.
     */
    private String getExternalId(JsonNode deviceUserResponse) {
        String idFieldName = isBasicUser(deviceUserResponse) ? UUID : EXTERNAL_ID;
        return deviceUserResponse.get(idFieldName).asText();
    }

    private MdmUserType getMdmUserType(JsonNode deviceUserResponse) {
        return Optional.ofNullable(deviceUserResponse.get("SecurityType"))
                .filter(mode -> !StringUtils.isEmpty(mode.asText()))
                .map(mode -> MdmUserType.getMdmUserType(mode.asInt())).orElse(null);
    }

    private boolean isBasicUser(JsonNode deviceUserResponse) {
        return getMdmUserType(deviceUserResponse) == MdmUserType.BASIC_USER;
    }

    /**
     * A blank token throws UnauthorizedAccessException here instead of returning false. Otherwise
     * the token, request base URL and adapter public key are passed to the shared validator.
     */
    private boolean isAccessTokenValid(AdapterAttributes adapterAttributes, AuthContext authContext) {
        String authorizationToken = authContext.getAuthorizationToken();
        if (!org.springframework.util.StringUtils.hasText(authorizationToken)) {
            LOGGER.error("The access token does not contain any data");
            throw new UnauthorizedAccessException(AdapterType.MDM, authContext.getTenantCode(),
                    authContext.getDeviceId(), authContext.getDeviceType());
        }

        AuthTokenValidationParams params = new AuthTokenValidationParams();
        params.setToken(authorizationToken);
        params.setRequestBaseUrl(authContext.getBaseUrl());

        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);
        params.setPublicKey(mdmAdapterAttributes.getPublicKey());

        return AuthTokenValidationUtils.isValidToken(params);
    }

    /**
     * Sends a signed GET to the group endpoint, with headers built the same way as getHttpHeaders.
     * A 2xx reply returns its GroupId as text. Any other status is logged and thrown as
     * UnMappedRestClientException, which getUserDetails turns into MDM_GROUP_ID_COMM_ERR.
     */
    private String getGroupId(AdapterAttributes adapterAttributes, String locationGroupId) {
        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        String apiUri = "/api/system/groups/{locationGroupId}";
        String locationGroupIdReplacedUri = UrlUtils.replaceUriTemplateParams(apiUri,
                "locationGroupId", locationGroupId);
        String finalUrl = adapterAttributes.getUrl() + locationGroupIdReplacedUri;
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.AUTHORIZATION,
                mdmAdapterAttributes.getApiAuthHeaderValue(locationGroupIdReplacedUri));
        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.APPLICATION_JSON);
        httpHeaders.setAccept(mediaTypes);
        httpHeaders.set(MDM_TENANT_CODE_HEADER, mdmAdapterAttributes.getApiKey());
        HttpRequestData requestData =
                new HttpRequestData(finalUrl, HttpMethod.GET, httpHeaders, null);
        ResponseEntity<JsonNode> responseEntity = restHttpClient.executeRequestSync(requestData, JsonNode.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            return responseEntity.getBody().get("GroupId").asText();
        }
        LOGGER.info("MDM adapter returned unexpected status code {} for {} with response body is {}",
                responseEntity.getStatusCode(), finalUrl, responseEntity.getBody());
        throw new UnMappedRestClientException(requestData.getUri().toString(), requestData.getHttpMethod(),
                responseEntity.getStatusCode());
    }

    private String getDeviceIdFromAuthToken(final AuthToken decodedToken) {
        return decodedToken.getClaims().getDeviceId();
    }

    private String getPrincipalNameFromAuthToken(final AuthToken decodedToken) {
        return decodedToken.getClaims().getPrincipal();
    }

    /**
     * Decodes the token with the adapter's public key. It is called only after isAccessTokenValid
     * has succeeded, so the claims read from it come from a verified token.
     */
    private AuthToken getDecodedAuthToken(final AuthContext authContext, final AdapterAttributes adapterAttributes) {
        String authorizationToken = authContext.getAuthorizationToken();

        MdmAdapterAttributes mdmAdapterAttributes = MdmAdapter.typecastMdmAdapterAttributes(adapterAttributes);

        PublicKey publicKey = mdmAdapterAttributes.getPublicKey();
        return AuthTokenValidationUtils.decode(authorizationToken, publicKey);
    }

    /**
     * Rebuilds the principal in the username@tenantCode form that device tokens carry, so it can
     * be compared with the token's principal claim.
     */
    private String formPrincipalFromUserDetails(final UserDetails userDetails, final AuthContext authContext) {
        final String username = userDetails.getUserName();
        final String tenantCode = authContext.getTenantCode();
        return username + "@" + tenantCode;
    }

    /*
        A device id mismatch or a user mismatch rejects the token.
     */
    private void validateUserDeviceDetails(final AuthContext authContext, final AdapterAttributes adapterAttributes,
                                           final UserDetails userDetails) {
        AuthToken decodedToken = getDecodedAuthToken(authContext, adapterAttributes);

        if (!isTokenIssuedToSameDevice(decodedToken, authContext)) {
            LOGGER.warn("Device id mismatch.");
            throw new InvalidAccessTokenException();
        }

        if (!isTokenIssuedToSameUser(decodedToken, userDetails, authContext)) {
            throw new InvalidAccessTokenException();
        }
    }

    /**
     * The comparison is exact and case-sensitive, unlike the user comparison below.
     */
    private boolean isTokenIssuedToSameDevice(final AuthToken decodedToken, final AuthContext authContext) {
        final String deviceIdFromAuthToken = getDeviceIdFromAuthToken(decodedToken);
        return deviceIdFromAuthToken.equals(authContext.getDeviceId());
    }

    private boolean isTokenIssuedToSameUser(final AuthToken decodedToken, final UserDetails userDetails,
                                            final AuthContext authContext) {
        final String principalNameFromUserDetails = formPrincipalFromUserDetails(userDetails, authContext);
        final String principalNameFromAuthToken = getPrincipalNameFromAuthToken(decodedToken);
        // Case-insensitive: user "JDoe" in tenant "acme" gives "JDoe@acme", which matches a token
        // principal of "jdoe@ACME".
        return principalNameFromUserDetails.equalsIgnoreCase(principalNameFromAuthToken);
    }

    /**
     * Returns false when no MDM attributes are configured or when the basic checks fail, that is
     * an empty group UUID, unparsable claims, missing read or write permission, or a wrong tenant.
     * A token that passes those checks but fails the group id, group UUID or console URL
     * comparison throws MdmInvalidGroupException instead of returning false.
     */
    public boolean isValidAdminToken(final String jwtToken, final TenantAdapters tenantAdapters) {
        MdmAdapterAttributes mdmAdapterAttributes =
                tenantAdapters.getAttributesOptional(MdmAdapterAttributes.class).orElse(null);


        if (Objects.isNull(mdmAdapterAttributes)) {
            return !VALID_TOKEN;
        }

        // The group UUID is fetched from MDM before the token is parsed, so this remote call
        // happens even for tokens that will fail. The result is null when the lookup fails.
        String groupUuid = getGroupUuid(mdmAdapterAttributes);

        Claims claims = getClaimsFromToken(jwtToken);
        boolean valid = StringUtils.isNotEmpty(groupUuid) && isValidClaims(claims, tenantAdapters.getTenantId());

        // These group checks run only for tokens that already passed the basic checks, and they
        // stop at the first mismatch.
        if (valid && (!isGroupIdMatching(claims, mdmAdapterAttributes)
                || !isGroupUuidMatching(claims, groupUuid)
                || !isConsoleUrlMatching(claims, mdmAdapterAttributes, groupUuid))) {
            throw new MdmInvalidGroupException();
        }
        return valid;
    }

    /**
     * Checks only the claims, the read or write permission and the tenant audience; no group or
     * console comparison is made.
     */
    public boolean isValidAdminToken(final String jwtToken, final String tenantCode) {
        Claims claims = getClaimsFromToken(jwtToken);
        return isValidClaims(claims, tenantCode);
    }


    /**
     * Unlike the two overloads above, it rejects blank arguments with IllegalArgumentException and
     * requires the permission claim to equal the given permission, rather than accepting either
     * hub permission.
     */
    public boolean isValidAdminToken(final String jwtToken, final String tenantCode, final String permission) {

        Preconditions.checkArgument(org.springframework.util.StringUtils.hasText(jwtToken),
                "Token can't be null or empty");
        Preconditions.checkArgument(org.springframework.util.StringUtils.hasText(tenantCode),
                "Tenant can't be null or empty");
        Preconditions.checkArgument(org.springframework.util.StringUtils.hasText(permission),
                "Permission can't be null or empty");

        Claims claims = getClaimsFromToken(jwtToken);
        return isValidClaims(claims, tenantCode, permission);
    }

    /**
     * Short-circuit order matters: the presence check comes first, so the later checks never see
     * null claims.
     */
    private boolean isValidClaims(Claims claims, String tenantCode) {
        return isClaimsPresent(claims) && isTokenWithCorrectPermissions(claims) && isTokenFromSameTenant(claims, tenantCode);
    }

    private boolean isValidClaims(Claims claims, String tenantCode, String permission) {
        return isClaimsPresent(claims) && isTokenWithPermission(claims, permission) && isTokenFromSameTenant(claims, tenantCode);
    }

    public boolean isClaimsPresent(Claims claims) {
        return Objects.nonNull(claims);
    }

    /**
     * The resolver chooses the verification key for each token. Any parse failure, such as a bad
     * signature, an expired token or a malformed string, is logged and turns into null, which
     * isClaimsPresent then rejects.
     */
    private Claims getClaimsFromToken(String jwtToken) {
        try {
            Claims claims = Jwts.parser().setSigningKeyResolver(signingKeyResolver).parseClaimsJws(jwtToken).getBody();
            LOGGER.info("JWT Token verified and parsed successfully");
            return claims;
        } catch (Exception e) {
            LOGGER.error("Failed to parse JWT token with exception : ", e);
        }

        return null;
    }

    /**
     * The claim is serialized to JSON and read back as a list of strings. Example:
     * ["ViewWSOneHubConfiguration"] passes, while a missing claim or an empty list fails. Either
     * the read or the write permission is enough.
     */
    private boolean isTokenWithCorrectPermissions(Claims claims) {
        Optional<Object> permissionOpt = Optional.ofNullable(claims.get(PERMISSION_CLAIM));
        String permission = permissionOpt.map(JsonUtils::convertToJson).orElse(null);
        LOGGER.info("Token permissions are {}", permission);

        if (StringUtils.isEmpty(permission)) {
            return !VALID_TOKEN;
        }

        List<String> permissionsList = JsonUtils.convertFromJsonToList(permission, List.class, String.class);

        return !org.springframework.util.StringUtils.isEmpty(permissionsList) && (permissionsList.contains(AW_ADMIN_READ_PERMISSION) ||
                permissionsList.contains(AW_ADMIN_WRITE_PERMISSION));
    }

    /**
     * The claim's toString is compared with the given permission, ignoring case. A missing claim
     * gives false.
     */
    private boolean isTokenWithPermission(Claims claims, String permission) {
        Optional<Object> permissionOpt = Optional.ofNullable(claims.get(PERMISSION_CLAIM));
        return permissionOpt.map(claimPermission -> permission.equalsIgnoreCase(claimPermission.toString()))
                .orElse(!VALID_TOKEN);
    }

    /**
     * The aud claim is used as a URL host when it parses as a URL, and as raw text otherwise.
     * WebUtils.resolveTenant is applied to that value, and the result must equal the tenant code,
     * ignoring case. A missing or empty result gives false.
     */
    private boolean isTokenFromSameTenant(Claims claims, String tenantCode) {
        Optional<Object> tenantUrlOpt = Optional.ofNullable(claims.get("aud"));
        String tenantFromToken = tenantUrlOpt.map(audience -> {
            try {
                return new URL(audience.toString()).getHost();
            } catch (MalformedURLException e) {
                return audience.toString();
            }
        }).map(WebUtils::resolveTenant).orElse(null);

        LOGGER.info("Tenant id from token is {}", tenantFromToken);

        if (StringUtils.isEmpty(tenantFromToken)) {
            return !VALID_TOKEN;
        }

        return tenantFromToken.equalsIgnoreCase(tenantCode);
    }

    /**
     * The og_id claim must exactly match the adapter's organization group id, and both must be
     * non-blank.
     */
    private boolean isGroupIdMatching(final Claims claims, final MdmAdapterAttributes mdmAdapterAttributes) {
        String groupId = mdmAdapterAttributes.getOrganizationGroupId();

        String groupIdFromAwToken =
                Optional.ofNullable(claims.get("og_id")).map(Object::toString).orElse(null);

        LOGGER.info(
                "Group id from adapter is {}, group id from token is {}",
                groupId,
                groupIdFromAwToken);
        return org.springframework.util.StringUtils.hasText(groupIdFromAwToken) &&
                org.springframework.util.StringUtils.hasText(groupId) && groupIdFromAwToken.equals(groupId);
    }

    /**
     * The og_uuid claim must exactly match the UUID fetched from MDM, and both must be non-blank.
     */
    private boolean isGroupUuidMatching(final Claims claims, final String groupUuid) {
        String groupUuidFromToken =
                Optional.ofNullable(claims.get("og_uuid")).map(Object::toString).orElse(null);

        LOGGER.info(
                "Group uuid from mdm is {}, group uuid from token is {}",
                groupUuid,
                groupUuidFromToken);
        return org.springframework.util.StringUtils.hasText(groupUuidFromToken) &&
                org.springframework.util.StringUtils.hasText(groupUuid) && groupUuidFromToken.equals(groupUuid);
    }

    /**
     * Returns VALID_TOKEN on every path. When the adapter disables the check it returns early;
     * otherwise a matching URL, a different URL and a lookup failure are only logged. An
     * MdmInvalidGroupException therefore never comes from this check.
     */
    private boolean isConsoleUrlMatching(final Claims claims, final MdmAdapterAttributes mdmAdapterAttributes,
                                         final String groupUuid) {

        if (!mdmAdapterAttributes.checkConsoleUrlOnHubConsoleLaunch()) {
            LOGGER.info("Current AirWatch version : {} is less than AirWatch version 18.11",
                    mdmAdapterAttributes.getProductVersion());
            return VALID_TOKEN;
        }

        // The origination_url claim is compared exactly with the console URL that the adapter
        // looks up for the group UUID.
        String consoleUrlFromToken = Optional.ofNullable(claims.get("origination_url")).map(Object::toString).orElse(null);

        try {
            String consoleUrl = mdmAdapter.getMdmConsoleUrl(mdmAdapterAttributes, groupUuid);
            if (org.springframework.util.StringUtils.hasText(consoleUrl) &&
                    org.springframework.util.StringUtils.hasText(consoleUrlFromToken) && consoleUrlFromToken.equals(consoleUrl)) {
                LOGGER.info("AirWatch Console URLs from token and from AirWatch Site URLs API are same");
            } else {
                LOGGER.warn("AirWatch Console URLs from token : {}, "
                                + "AirWatch Console URL from Site URLs API : {} are different",
                        consoleUrlFromToken,
                        consoleUrl);
            }
        } catch (IllegalArgumentException | SiteUrlsNotFoundException | MdmApiForbiddenException e) {
            LOGGER.error("Failed to retrieve MDM Console URL From AirWatch Site URLs with exception : ", e);
        } catch (Exception e) {
            LOGGER.error("Unexpected exception in retrieving MDM Console URL from AirWatch : ", e);
        }

        return VALID_TOKEN;
    }

    /**
     * Returns null when the adapter throws InvalidGroupException or IllegalArgumentException,
     * which makes isValidAdminToken return false. Any other exception propagates to the caller.
     */
    private String getGroupUuid(final MdmAdapterAttributes mdmAdapterAttributes) {
        try {
            return mdmAdapter.getGroupUuidById(mdmAdapterAttributes);
        } catch (InvalidGroupException | IllegalArgumentException e) {
            LOGGER.error("Failed to retrieve groupUuid from groupId with exception : ", e);
        }
        return null;
    }
}
