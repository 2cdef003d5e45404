/*
 * Authenticates catalog requests against a workspace identity server and manages the OAuth tokens
 * used to talk to it. An incoming bearer token is decoded as a suite token and checked for
 * validity and revocation. Its subject is then looked up through a SCIM user endpoint, called with
 * a client-credentials service token, and the result is matched against the caller's device and
 * tenant. The service token is cached per client access id in a shared cache under a lock, and
 * fetched again when absent. Suite-token key and revocation URLs are set through
 * SuiteTokenConfiguration from the root tenant URL at startup, or from an adapter's URL while none
 * is set, before tokens are decoded.
 */
package com.vmware.endusercatalog.workspace;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.vmware.endusercatalog.adapters.AdminTermsNotAcceptedException;
import com.vmware.endusercatalog.auth.AuthContext;
import com.vmware.endusercatalog.auth.AuthenticationService;
import com.vmware.endusercatalog.auth.OAuth2Token;
import com.vmware.endusercatalog.auth.UserDetails;
import com.vmware.endusercatalog.auth.token.AuthTokenValidationParams;
import com.vmware.endusercatalog.cache.client.CacheBucketType;
import com.vmware.endusercatalog.cache.client.CacheEngineClient;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheValue;
import com.vmware.endusercatalog.cache.client.cacheable.EucCacheable;
import com.vmware.endusercatalog.client.HttpRequestData;
import com.vmware.endusercatalog.client.RestHttpClient;
import com.vmware.endusercatalog.client.UnMappedRestClientException;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.DeploymentMode;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserType;
import com.vmware.endusercatalog.domain.workspace.HostedGlobalClientDetails;
import com.vmware.endusercatalog.domain.workspace.WorkspaceAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;
import com.vmware.endusercatalog.utils.JsonUtils;
import com.vmware.endusercatalog.utils.UrlUtils;
import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenConfiguration;
import com.vmware.horizon.common.api.token.SuiteTokenException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The only fields that change after injection are rootTenantId, set in init, and the injected
 * collaborators. Each call otherwise works from its arguments and the shared cache.
 */
@Profile("realOutbound")
@Component("wsAuthService")
public class WorkspaceAuthService implements AuthenticationService {

	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkspaceAuthService.class);

	private static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	private static final String SUITE_TOKEN_DECODE_ERROR = "Suite token decode error ";

	private static final String UNABLE_DECODE_SUITE_TOKEN = "Unable to decode suite token";

	private static final String WORKSPACE_ERROR = "Error response from workspace {}";

	private static final String ADAPTER_ATTR_CHECK_ARGUMENT_ERROR = "Adapter attributes can't be null.";

	private static final String USER_ID_TEMPLATE_NAME = "userId";

	/**
	 * Authorization scheme used when forwarding a user or service token to the workspace server.
	 * The token endpoints instead receive Basic client credentials from getAuthHeaderValue.
	 */
	private static final String AUTHORIZATION_HEADER_PREFIX = "HZN ";

	private static final String SCIM_USER_DETAIL_ID_ATTR = "id";

	/**
	 * Field names read from the token endpoint's JSON response in getAccessToken.
	 */
	private static final String OAUTH_TOKEN_EXPIRES_IN = "expires_in";

	private static final String OAUTH_TOKEN_ACCESS_TOKEN = "access_token";

	// fetching service access token again 10 min before expiry
	private static final int OAUTH_CACHE_EXPIRY_BUFFER_SECONDS = 10 * 60;

	/**
	 * User types allowed to authenticate without an externalId (see getUserDetails). A null user
	 * type is not in the set, so isProvisionedUser treats it as provisioned.
	 */
	private static final Set<UserType> INTERNAL_USER_TYPES = new HashSet<UserType>();

	/**
	 * Argument passed to SuiteToken.isValid. isValidToken(SuiteToken) passes true. The user path
	 * (isValidSuiteToken) and getUserNameFromAccessToken pass !VALID_TOKEN, that is false.
	 */
	private static final boolean VALID_TOKEN = true;

	static {
		INTERNAL_USER_TYPES.add(UserType.JIT);
		INTERNAL_USER_TYPES.add(UserType.OPERATOR);
		INTERNAL_USER_TYPES.add(UserType.LOCAL);
	}

	/**
	 * Defaults to empty. An empty value leaves rootTenantId empty, because new URL("") throws. It
	 * also means init configures no suite-token URLs and getAccessTokenJson never uses the root
	 * override.
	 */
	@Value("${euc.workspace.root.url:}")
	private String rootTenantUrl;

	/**
	 * Only SVA changes behaviour here: it makes isTokenOfRootTenant accept a token from any
	 * tenant.
	 */
	@Value("${euc.deploy.mode:UNKNOWN}")
	private DeploymentMode deployMode;

	@Autowired
	@Qualifier("workspaceRestHttpClient")
	private RestHttpClient httpClient;

	@Autowired
	private CacheEngineClient cacheEngineClient;

	/**
	 * Stays empty until init runs. It also stays empty if rootTenantUrl does not parse as a URL or
	 * its host has fewer than two dot-separated labels.
	 */
	private Optional<String> rootTenantId = Optional.empty();

	/**
	 * Runs once after injection. It derives the root tenant id first and then, only if
	 * rootTenantUrl has text, points key and revocation lookups at the root tenant.
	 */
	@PostConstruct
	public void init() {
		rootTenantId = getWorkspaceRootTenantId();
		configureSuiteTokenPublicKeyUrl(this.rootTenantUrl);
	}

	/**
	 * Returns details only for a request that carries a token (native app or browser) whose device
	 * and principal match the looked-up user. A bad, revoked or unknown token, or unaccepted
	 * terms, makes getExternalUserId throw rather than return empty. Empty comes back for requests
	 * without a token, a failed second decode, or a mismatch.
	 */
	public Optional<UserDetails> authenticate(AuthContext authContext, AdapterAttributes adapterAttributes) {
		checkArgument(authContext != null, "Auth context can't be null.");
		checkArgument(adapterAttributes != null, "Adapter attributes can't be null.");

		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		// Runs before the token-presence check, so the key URL gets configured even on token-less
		// requests. It changes nothing once a public key URL is already reported.
		configureSuiteTokenPublicKeyUrl(wsAdapterAttributes);

		if (!authContext.isNativeAppRequestWithAuthToken() && !authContext.isBrowserRequestWithAuthToken()) {
			return Optional.empty();
		}

		// First decode of the token: it validates the token and fetches the SCIM user. The token
		// is decoded again below for the device and user match.
		Optional<UserDetails> userDetails = getExternalUserId(authContext, adapterAttributes);
		try {
			SuiteToken suiteToken = getSuiteTokenFromAuthContext(authContext);
			if (isValidUserDeviceDetails(authContext, suiteToken, userDetails)) {
				return userDetails;
			} else {
				LOGGER.error("User device details mismatch exception");
			}
		} catch (SuiteTokenException e) {
			LOGGER.error("Could not retrieve Suite token from auth context: {}", e.getMessage());
		}
		return Optional.empty();
	}

	@Override
	public String getAccessToken(AdapterAttributes adapterAttributes) {
		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		Optional<EucCacheable> eucCacheable = cacheEngineClient.getData(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId());
		if (!eucCacheable.isPresent()) {
			try {
				cacheEngineClient.lock(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId());
				eucCacheable = cacheEngineClient.getData(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId());
				if (!eucCacheable.isPresent()) {
					LOGGER.info("Service Access Token not found in cache, fetching a fresh one");
					JsonNode jsonNode = getAccessTokenJson(adapterAttributes);
					int tokenExpirySeconds = jsonNode.get(OAUTH_TOKEN_EXPIRES_IN).asInt();
					String accessToken = jsonNode.get(OAUTH_TOKEN_ACCESS_TOKEN).asText();
					// Example: expires_in 3600 gives a cache TTL of 3000 seconds, so the cached
					// token is dropped ten minutes early. A token lasting 600 seconds or less is
					// returned but never cached, so each call fetches it again.
					if (tokenExpirySeconds > OAUTH_CACHE_EXPIRY_BUFFER_SECONDS) {
						int ttlInSeconds = tokenExpirySeconds - OAUTH_CACHE_EXPIRY_BUFFER_SECONDS;
						cacheEngineClient.putData(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId(),
								new EucCacheValue.Builder().withCacheableData(accessToken).build(), ttlInSeconds);
					}
					return accessToken;
				} else {
					LOGGER.debug("While waiting for lock, some other thread loaded access token for client {}", wsAdapterAttributes.getAccessId());
				}
			} finally {
				cacheEngineClient.unlock(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId());
			}
		}
		// Reached on a first-read hit, or when another holder filled the entry while this one
		// waited. The stored bytes are decoded, decompressed and parsed back into a String.
		return JsonUtils.convertFromJsonBytes(eucCacheable.get().getDecodedAndDecompressedCachedData(), String.class);
	}

	@Override
	public String getAccessTokenForUser(UserContext userContext, AdapterAttributes adapterAttributes) {

		if (StringUtils.isEmpty(userContext.getAccessToken())) {
			LOGGER.info("HZN token is not found. Hence getting the vIDM admin token");
			return getAccessToken(WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes));
		} else {
			return userContext.getAccessToken();
		}
	}

	@Override
	public void removeCachedAccessToken(AdapterAttributes adapterAttributes) {
		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		cacheEngineClient.removeData(CacheBucketType.SERVICE_TOKENS, wsAdapterAttributes.getAccessId());
	}

	/**
	 * Requests a client_credentials token with Basic credentials. The grant type goes in the query
	 * string and no body is sent. A non-2xx reply throws UnMappedRestClientException carrying the
	 * URI, the method and the status code.
	 */
	private JsonNode getAccessTokenJson(AdapterAttributes adapterAttributes) {
		Preconditions.checkArgument(adapterAttributes != null, ADAPTER_ATTR_CHECK_ARGUMENT_ERROR);
		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		// The root tenant URL is used only when it has text and the adapter's access id equals the
		// hosted global client's access id. Otherwise the adapter's own URL is used. Both append
		// the same token path.
		String oauthServerUrl = StringUtils.hasText(rootTenantUrl) && HostedGlobalClientDetails.getAccessId().equals(wsAdapterAttributes.getAccessId())
				? this.rootTenantUrl + "/SAAS/API/1.0/oauth2/token" : wsAdapterAttributes.getUrl() + "/SAAS/API/1.0/oauth2/token";
		StringBuilder url = new StringBuilder(oauthServerUrl).append('?').append("grant_type=client_credentials");
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", getAuthHeaderValue(wsAdapterAttributes));
		List<MediaType> mediaTypes = new ArrayList<>();
		mediaTypes.add(MediaType.APPLICATION_JSON);
		httpHeaders.setAccept(mediaTypes);

		HttpRequestData requestData = new HttpRequestData(url.toString(), HttpMethod.POST, httpHeaders, null);
		ResponseEntity<JsonNode> responseEntity = this.httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			return responseEntity.getBody();
		} else {
			LOGGER.debug("Error response from workspace: {}", responseEntity);
			throw new UnMappedRestClientException(
					new Object[] { requestData.getUri().toString(), requestData.getHttpMethod(), responseEntity.getStatusCode().value() });
		}
	}

	/**
	 * Exchanges an authorization code for a user token, authenticating the client with Basic
	 * credentials. tenantCode is only null-checked and is not sent. On a 2xx reply, access_token
	 * and expires_in are read from the body into the returned OAuth2Token.
	 */
	public OAuth2Token verifyAuthCodeAndObtainAccessToken(String authCode, AdapterAttributes adapterAttributes, String tenantCode, String redirectUrl) {
		checkArgument(authCode != null, "Auth code can't be null.");
		checkArgument(adapterAttributes != null, ADAPTER_ATTR_CHECK_ARGUMENT_ERROR);
		checkArgument(tenantCode != null, "Tenant code can't be null.");
		checkArgument(redirectUrl != null, "Redirect RUL can't be null.");

		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new ImmutablePair<>("grant_type", "authorization_code"));
		params.add(new ImmutablePair<>("code", authCode));
		params.add(new ImmutablePair<>("redirect_uri", redirectUrl));
		String oauth2AccessTokenUrl = wsAdapterAttributes.getUrl() + "/SAAS/auth/oauthtoken" + getQueryString(params);

		HttpHeaders httpHeaders = new HttpHeaders();

		httpHeaders.set(HttpHeaders.AUTHORIZATION, getAuthHeaderValue(wsAdapterAttributes));

		List<MediaType> mediaTypes = new ArrayList<>();
		mediaTypes.add(MediaType.APPLICATION_JSON);
		httpHeaders.setAccept(mediaTypes);
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);

		HttpRequestData requestData = new HttpRequestData(oauth2AccessTokenUrl, HttpMethod.POST, httpHeaders, null);

		ResponseEntity<JsonNode> responseEntity = this.httpClient.executeRequestSync(requestData, JsonNode.class);
		if (responseEntity.getStatusCode().is2xxSuccessful()) {
			return new OAuth2Token(responseEntity.getBody().get("access_token").asText(), responseEntity.getBody().get("expires_in").asLong());
		} else {
			LOGGER.debug("Error response from workspace: {}", responseEntity.getBody());
			throw new UnMappedRestClientException(
					new Object[] { requestData.getUri().toString(), requestData.getHttpMethod(), responseEntity.getStatusCode().value() });
		}
	}

	/**
	 * Returns a path only, with no host. Combining it with a workspace base URL is left to the
	 * caller.
	 */
	public String getAuthServerAuthorizeUri() {
		return "/SAAS/auth/oauth2/authorize";
	}

	/**
	 * Sends a DELETE for the caller's own token using the HZN scheme. A non-2xx reply is only
	 * logged at debug level, so this method raises nothing for it.
	 */
	public void logout(AuthContext authContext, AdapterAttributes adapterAttributes) {
		checkArgument(authContext != null, "Auth context can't be null.");
		checkArgument(adapterAttributes != null, ADAPTER_ATTR_CHECK_ARGUMENT_ERROR);
		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		HttpHeaders httpHeaders = new HttpHeaders();
		String invalidateAccessTokenUrl = wsAdapterAttributes.getUrl() + "/SAAS/API/1.0/REST/auth/logout";
		httpHeaders.set(HttpHeaders.AUTHORIZATION, AUTHORIZATION_HEADER_PREFIX + authContext.getAuthorizationToken());

		HttpRequestData requestData = new HttpRequestData(invalidateAccessTokenUrl, HttpMethod.DELETE, httpHeaders, null);
		ResponseEntity<String> responseEntity = this.httpClient.executeRequestSync(requestData, String.class);
		if (!responseEntity.getStatusCode().is2xxSuccessful()) {
			LOGGER.debug(WORKSPACE_ERROR, responseEntity);
		}
	}

	/**
	 * Returns the user name from a token that decodes, passes isValid(false) and is not revoked.
	 * Otherwise it throws InvalidSuiteTokenException, or SuiteTokenDeserializationException when
	 * decoding fails. It configures the adapter's key and revocation URLs first, in case none are
	 * set yet.
	 */
	public String getUserNameFromAccessToken(String accessToken, AdapterAttributes adapterAttributes) {
		checkArgument(accessToken != null, "Access token can't be null.");
		checkArgument(adapterAttributes != null, ADAPTER_ATTR_CHECK_ARGUMENT_ERROR);

		WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
		configureSuiteTokenPublicKeyUrl(wsAdapterAttributes);

		try {
			SuiteToken suiteToken = getSuiteToken(accessToken);
			if (!suiteToken.isValid(!VALID_TOKEN) || hasSuiteTokenRevoked(suiteToken)) {
				throw new InvalidSuiteTokenException();
			}

			return suiteToken.getUserName();
		} catch (SuiteTokenException e) {
			LOGGER.debug(SUITE_TOKEN_DECODE_ERROR, e);
			throw new SuiteTokenDeserializationException(e);
		}
	}

	/**
	 * Accepts only a root-tenant service token. The token must pass isValid(true), have principal
	 * type SERVICE, carry the admin scope and belong to the root tenant (any tenant in SVA mode).
	 * Predicates.and checks these in that order and stops at the first false. Failure throws
	 * instead of returning false.
	 */
	public void checkValidServiceAuthToken(String accessToken) {
		checkArgument(accessToken != null, "Access token can't be null.");
		try {
			SuiteToken suiteToken = getSuiteToken(accessToken);
			if (!Predicates.and(token -> isValidToken((SuiteToken) token), token -> isTokenPrincipalTypeService((SuiteToken) token),
					token -> isTokenAdminScoped((SuiteToken) token), token -> isTokenOfRootTenant((SuiteToken) token)).apply(suiteToken)) {
				throw new InvalidSuiteTokenException();
			}
		} catch (SuiteTokenException e) {
			LOGGER.debug(SUITE_TOKEN_DECODE_ERROR, e);
			throw new SuiteTokenDeserializationException(e);
		}
	}

	/**
	 * A decodable token that fails isValid(true) returns false. A token that cannot be decoded
	 * throws SuiteTokenDeserializationException instead.
	 */
	public boolean isValidToken(String accessToken) {
		try {
			SuiteToken suiteToken = getSuiteToken(accessToken);
			if (!isValidToken(suiteToken)) {
				return false;
			}
			return true;
		} catch (SuiteTokenException e) {
			LOGGER.debug(UNABLE_DECODE_SUITE_TOKEN, e);
			throw new SuiteTokenDeserializationException(e);
		}
	}

	/**
	 * Both overloads delegate to isValidAdminTokenFromSameTenant. This one takes the tenant id
	 * from the adapter mapping.
	 */
	public boolean isValidAdminToken(String accessToken, TenantAdapters tenantAdapters) {
		return isValidAdminTokenFromSameTenant(accessToken, tenantAdapters.getTenantId());
	}

	public boolean isValidAdminToken(String accessToken, String tenantCode) {
		return isValidAdminTokenFromSameTenant(accessToken, tenantCode);
	}

	/**
	 * True only for a token that passes isValid(true), has the admin scope and matches the tenant.
	 * The tenant can match by tenant id, ignoring case, or by the audience host.
	 */
	private boolean isValidAdminTokenFromSameTenant(String accessToken, String tenantCode) {
		try {
			SuiteToken suiteToken = getSuiteToken(accessToken);
			return isValidToken(suiteToken) && isTokenAdminScoped(suiteToken) && isTokenFromSameTenant(suiteToken, tenantCode);
		} catch (SuiteTokenException e) {
			LOGGER.debug(UNABLE_DECODE_SUITE_TOKEN, e);
			throw new SuiteTokenDeserializationException(e);
		}
	}

	/**
	 * Returns the decoded expires value without checking validity or revocation. The units are
	 * whatever SuiteToken reports.
	 */
	public long getAccessTokenExpiryTime(AuthContext authContext) {
		SuiteToken suiteToken;
		try {
			suiteToken = getSuiteToken(authContext.getAuthorizationToken());
		} catch (SuiteTokenException e) {
			LOGGER.debug(UNABLE_DECODE_SUITE_TOKEN, e);
			throw new SuiteTokenDeserializationException(e);
		}
		return suiteToken.getExpires();
	}

	/**
	 * A null or blank token returns false before any decode is attempted, so only non-blank
	 * undecodable tokens throw.
	 */
	public boolean isValidToken(AuthTokenValidationParams tokenValidationParams) {
		String accessToken = tokenValidationParams.getToken();
		if (org.apache.commons.lang3.StringUtils.isBlank(accessToken)) {
			return false;
		}

		return isValidToken(accessToken);
	}

	private boolean isTokenFromSameTenant(SuiteToken suiteToken, String tenantCode) {
		return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(suiteToken.getTenantId(), tenantCode) || isTenantMatchesFromAudience(suiteToken, tenantCode);
	}

	private boolean isTenantMatchesFromAudience(SuiteToken suiteToken, String tenantCode) {
		String audienceUrl = suiteToken.getAudience();
		if (org.springframework.util.StringUtils.isEmpty(audienceUrl)) {
			return false;
		}
		URI audienceTenantUri;
		try {
			audienceTenantUri = new URI(audienceUrl);
		} catch (URISyntaxException e) {
			LOGGER.error("Audience URL from token is invalid for tenant : {}", tenantCode);
			return false;
		}
		return org.apache.commons.lang3.StringUtils.isNotEmpty(audienceTenantUri.getHost()) && org.springframework.util.StringUtils
				.startsWithIgnoreCase(audienceTenantUri.getHost(), tenantCode + ".");
	}

	private boolean isValidToken(SuiteToken suiteToken) {
		return suiteToken.isValid(VALID_TOKEN);
	}

	/**
	 * Outside SVA mode the token's tenant id is compared, ignoring case, with the id derived in
	 * init. With no root id the result is false.
	 */
	private boolean isTokenOfRootTenant(SuiteToken suiteToken) {
		if (DeploymentMode.SVA == deployMode) {
			return true;
		}
		return rootTenantId.map(rootTenant -> rootTenant.equalsIgnoreCase(suiteToken.getTenantId())).orElse(Boolean.FALSE);
	}

	/**
	 * Scopes are split on whitespace and must contain exactly "admin". Example: "user admin"
	 * passes, while "Admin" or "admin:read" do not.
	 */
	private boolean isTokenAdminScoped(SuiteToken suiteToken) {
		String[] scopes = suiteToken.getScope().split("\\s+");
		return new ArrayList<>(Arrays.asList(scopes)).contains("admin");
	}

	/**
	 * Exact, case-sensitive comparison of SERVICE's string form with the token's principal type.
	 */
	private boolean isTokenPrincipalTypeService(SuiteToken suiteToken) {
		return SuiteToken.PrincipalType.SERVICE.toString().equals(suiteToken.getPrincipalType());
	}

	/**
	 * HTTP Basic value: Base64 of "accessId:secret" in UTF-8. Example: id c and secret s encode
	 * "c:s" to "Yzpz", giving "Basic Yzpz".
	 */
	private String getAuthHeaderValue(WorkspaceAdapterAttributes wsAdapterAttributes) {

		String clientId = wsAdapterAttributes.getAccessId();
		String clientSecret = wsAdapterAttributes.getSecret();
		String encodedSecret = new String(java.util.Base64.getEncoder().encode((clientId + ':' + clientSecret).getBytes(UTF8_CHARSET)), UTF8_CHARSET);
		return "Basic " + encodedSecret;
	}

	/**
	 * Falls back to the adapter's URL only while SuiteTokenConfiguration reports no public key
	 * URL. Once one is reported, this does nothing.
	 */
	private void configureSuiteTokenPublicKeyUrl(WorkspaceAdapterAttributes wsAdapterAttributes) {
		if (org.springframework.util.StringUtils.isEmpty(SuiteTokenConfiguration.getPublicKeyUrl())) {
			String wsUrl = wsAdapterAttributes.getUrl();
			configureSuiteTokenPublicKeyUrl(wsUrl);
		}
	}

	/**
	 * Points public key and revocation lookups at wsUrl and turns on including the tenant in
	 * revocation requests. A null or blank wsUrl is ignored and nothing is changed.
	 */
	private void configureSuiteTokenPublicKeyUrl(String wsUrl) {
		if (StringUtils.hasText(wsUrl)) {
			SuiteTokenConfiguration suiteTokenConfiguration = new SuiteTokenConfiguration();
			suiteTokenConfiguration.setPublicKeyUrl(wsUrl + "/SAAS/API/1.0/REST/auth/token?attribute=publicKey");
			suiteTokenConfiguration.setRevokeCheckUrl(wsUrl + "/SAAS/API/1.0/REST/auth/token?attribute=isRevoked");
			SuiteTokenConfiguration.setIncludeTenantInRevokeRequest(true);
		}
	}

	SuiteToken getSuiteTokenFromAuthContext(AuthContext authContext) throws SuiteTokenException {
		String accessToken = authContext.getAuthorizationToken();
		return getSuiteToken(accessToken);
	}

	/**
	 * Every decode in this class goes through this method. It is package-private and not final, so
	 * a subclass in the package can replace decoding.
	 */
	SuiteToken getSuiteToken(String accessToken) throws SuiteTokenException {
		return SuiteToken.decodeSuiteToken(accessToken);
	}

	/**
	 * Checks the token with isValid(false) and rejects it if the auth context or the token reports
	 * it revoked. It then fetches the subject's SCIM record using the cached service token. The
	 * error-body variant of the client lets a 403 be inspected: tenant.terms.not.accepted becomes
	 * AdminTermsNotAcceptedException, and any other failure ExternalUserIdNotFoundException.
	 */
	private Optional<UserDetails> getExternalUserId(AuthContext authContext, AdapterAttributes adapterAttributes) {
		SuiteToken suiteToken;
		try {
			suiteToken = getSuiteToken(authContext.getAuthorizationToken());
		} catch (SuiteTokenException e) {
			LOGGER.debug(SUITE_TOKEN_DECODE_ERROR, e);
			throw new SuiteTokenDeserializationException(e);
		}

		if (isValidSuiteToken(authContext, suiteToken)) {
			final String suiteTokenId = suiteToken.getSubject();
			WorkspaceAdapterAttributes wsAdapterAttributes = WorkspaceAdapter.typecastWsAdapterAttributes(adapterAttributes);
			HttpHeaders httpHeaders = new HttpHeaders();

			String wsUserDetailUriTemplate = wsAdapterAttributes.getUrl()
					+ "/SAAS/jersey/manager/api/scim/Users/{userId}?attributes=urn:scim:schemas:extension:workspace:1.0:internalUserType,urn:scim:schemas:extension:workspace:1.0:directoryName,externalId";
			// The token subject fills {userId}. The query asks only for the internal user type,
			// the directory name and externalId.
			String wsUserDetailUri = UrlUtils.replaceUriTemplateParams(wsUserDetailUriTemplate, USER_ID_TEMPLATE_NAME, suiteTokenId);

			// On a cache miss this may take the cache lock and call the token endpoint before the
			// user lookup runs.
			httpHeaders.set(HttpHeaders.AUTHORIZATION, AUTHORIZATION_HEADER_PREFIX + getAccessToken(wsAdapterAttributes));
			httpHeaders.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE);

			HttpRequestData requestData = new HttpRequestData(wsUserDetailUri, HttpMethod.GET, httpHeaders, null);
			ResponseEntity<JsonNode> responseEntity = httpClient.executeRequestSyncAndGetErrorBody(requestData, JsonNode.class);
			if (responseEntity.getStatusCode().is2xxSuccessful()) {
				return getUserDetails(responseEntity, suiteToken);
			} else if (isTermsNotAccepted(responseEntity)) {
				throw new AdminTermsNotAcceptedException(responseEntity.getBody());
			} else {
				throw new ExternalUserIdNotFoundException(suiteTokenId);
			}
		} else {
			throw new InvalidSuiteTokenException();
		}
	}

	/**
	 * Checks in order. A non-blank externalId yields a provisioned user (flag true), with the SCIM
	 * id and directory name only when id is present. With no externalId, the internal types JIT,
	 * OPERATOR and LOCAL use the token subject for both ids (flag false). Any other type,
	 * including none, throws.
	 */
	private Optional<UserDetails> getUserDetails(ResponseEntity<JsonNode> responseEntity, SuiteToken suiteToken) {
		JsonNode externalIdNode = responseEntity.getBody().get("externalId");
		String userTypeStr = getScimExtensionAttribute(responseEntity.getBody(), "internalUserType");
		// The value is upper-cased before the enum lookup. An unrecognised type makes valueOf
		// throw IllegalArgumentException.
		UserType userType = StringUtils.hasText(userTypeStr) ? UserType.valueOf(userTypeStr.toUpperCase()) : null;
		String directoryName = getScimExtensionAttribute(responseEntity.getBody(), "directoryName");

		if (isIdPresent(externalIdNode)) {
			JsonNode idNode = responseEntity.getBody().get(SCIM_USER_DETAIL_ID_ATTR);
			if (isIdPresent(idNode)) {
				return Optional
						.of(new UserDetails(externalIdNode.textValue(), idNode.textValue(), suiteToken.getUserName(), userType, suiteToken.getDomain(), true, directoryName));
			}
			// Without a SCIM id the shorter constructor is used, so directoryName is not passed.
			return Optional.of(new UserDetails(externalIdNode.textValue(), suiteToken.getUserName(), userType, suiteToken.getDomain(), true));
		}
		// internal users (JIT, operator, local) without an external id are identified by the token subject
		if (!isProvisionedUser(userType)) {
			return Optional.of(new UserDetails(suiteToken.getSubject(), suiteToken.getSubject(), suiteToken.getUserName(), userType, suiteToken.getDomain(), false, directoryName));
		} else {
			throw new ExternalUserIdNotFoundException(suiteToken);
		}

	}

	/**
	 * Returns null when the extension object or attribute is missing, or when its text is empty or
	 * blank. Non-text nodes also give null, since textValue returns null for them.
	 */
	private String getScimExtensionAttribute(JsonNode jsonNode, String attrName) {
		return Optional.ofNullable(jsonNode.get("urn:scim:schemas:extension:workspace:1.0")).map(schemaExt -> schemaExt.get(attrName))
				.filter(attrNode -> StringUtils.hasText(attrNode.textValue())).map(JsonNode::textValue).orElse(null);
	}

	private boolean isProvisionedUser(UserType userType) {
		return !INTERNAL_USER_TYPES.contains(userType);
	}

	/**
	 * A null node, a non-text node (textValue null) and blank text all count as absent.
	 */
	private boolean isIdPresent(JsonNode node) {
		String id = node == null ? "" : node.textValue();
		return StringUtils.hasText(id);
	}

	/**
	 * path, unlike get, yields missing nodes instead of null. So absent errors, an empty array or
	 * no code give empty text, and the comparison is false rather than throwing.
	 */
	private boolean isTermsNotAccepted(ResponseEntity<JsonNode> responseEntity) {
		return responseEntity.getStatusCode().value() == HttpStatus.FORBIDDEN.value() && responseEntity.getBody() != null && "tenant.terms.not.accepted"
				.equals(responseEntity.getBody().path("errors").path(0).path("code").asText());
	}

	/**
	 * Validity uses isValid(false). Revocation is taken from both the auth context flag and the
	 * token's own revocation status.
	 */
	private boolean isValidSuiteToken(AuthContext authContext, SuiteToken suiteToken) {
		return suiteToken.isValid(!VALID_TOKEN) && !isTokenRevoked(authContext, suiteToken);
	}

	private boolean isTokenRevoked(AuthContext authContext, SuiteToken suiteToken) {
		return authContext.isAuthorizationTokenRevoked() || hasSuiteTokenRevoked(suiteToken);
	}

	protected Optional<String> getWorkspaceRootTenantId() {
		URL url = null;
		try {
			url = new URL(rootTenantUrl);
			String host = url.getHost();
			String[] parts = org.springframework.util.StringUtils.split(host, ".");
			if (parts != null && parts.length > 1) {
				return Optional.of(parts[0]);
			}
		} catch (MalformedURLException e) {
			LOGGER.info("Not a valid vIDM root url");
		}
		return Optional.empty();
	}

	private String getQueryString(List<Pair<String, String>> params) {

		StringBuilder queryStr = new StringBuilder();

		params.stream().forEach(pair -> {
			if (queryStr.length() > 0) {
				queryStr.append('&');
			}
			queryStr.append(pair.getKey()).append('=').append(encodeQueryValue(pair.getValue()));
		});

		// A '?' is always prepended, so an empty list yields "?". For example, the pairs
		// (grant_type, authorization_code) and (code, c1) give
		// "?grant_type=authorization_code&code=c1". Keys are appended as given and values are
		// URL-encoded in UTF-8.
		return queryStr.insert(0, '?').toString();
	}

	/**
	 * URLEncoder form-encodes the value, so a space becomes + and / becomes %2F. UTF-8 is a
	 * required charset, so the checked exception is only rethrown unchecked.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, UTF8_CHARSET.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean hasSuiteTokenRevoked(SuiteToken suiteToken) {
		// a missing revocation status is treated as revoked
		Boolean isRevoked = suiteToken.isRevoked();
		return isRevoked == null || isRevoked;
	}

	/**
	 * Both matches are computed before returning, so a request failing both gets two separate log
	 * lines. Absent details return false before either matcher runs, since both read the details.
	 */
	private boolean isValidUserDeviceDetails(AuthContext authContext, SuiteToken decodedToken, Optional<UserDetails> userDetails) {

		if (!userDetails.isPresent()) {
			LOGGER.error("User details are not present");
			return false;
		}
		boolean isDeviceIdMatching = isTokenIssuedToSameDevice(decodedToken, authContext);
		boolean isPrincipalUserMatching = isTokenIssuedToSameUser(decodedToken, authContext, userDetails);
		if (!isDeviceIdMatching) {
			LOGGER.error(
					"Suite token is not issued to the same device. DeviceId from Suite Token is {}, "
							+ "WorkspaceId from Suite Token is {} and DeviceId from auth context is {}",
					decodedToken.getDeviceId(), decodedToken.getWorkspaceId(), authContext.getDeviceId());
		}
		if (!isPrincipalUserMatching) {
			LOGGER.error(
					"Suite token is not issued to the same user. Principal User from Suite Token is {},"
							+ " Username from user details is {} Tenant code from auth context is {}",
					decodedToken.getPrincipal(), userDetails.get().getUserName(), authContext.getTenantCode());
		}

		return isDeviceIdMatching && isPrincipalUserMatching;
	}

	/**
	 * Matches against the token's workspace id, which must have text and equal the request's
	 * device id, ignoring case.
	 */
	private boolean isDeviceIdMatchingWithWid(String deviceIdFromAuthContext, String deviceIdFromDecodedToken) {
		return StringUtils.hasText(deviceIdFromDecodedToken) && deviceIdFromDecodedToken.equalsIgnoreCase(deviceIdFromAuthContext);
	}

	/**
	 * Looser match against the token's device id: it only has to end with the request's device id,
	 * ignoring case. Example: token abc-123 and request 123 match.
	 */
	private boolean isDeviceIdMatchingWithDid(String deviceIdFromAuthContext, String deviceIdFromDecodedToken) {
		return StringUtils.hasText(deviceIdFromDecodedToken) && StringUtils.endsWithIgnoreCase(deviceIdFromDecodedToken, deviceIdFromAuthContext);
	}

	/**
	 * A request with a null or blank device id passes without any comparison. Otherwise either the
	 * workspace-id or the device-id match suffices.
	 */
	private boolean isTokenIssuedToSameDevice(SuiteToken decodedToken, AuthContext authContext) {
		String deviceIdFromAuthContext = authContext.getDeviceId();
		if (isBlank(deviceIdFromAuthContext)) {
			return true;
		}
		String wsIdFromDecodedToken = decodedToken.getWorkspaceId();
		String deviceIdFromDecodedToken = decodedToken.getDeviceId();
		return isDeviceIdMatchingWithWid(deviceIdFromAuthContext, wsIdFromDecodedToken) || isDeviceIdMatchingWithDid(deviceIdFromAuthContext, deviceIdFromDecodedToken);
	}

	/**
	 * All three values must have text. The principal must start with the user name and end with
	 * the tenant code, both ignoring case. Example: principal jdoe@t1 with user jdoe and tenant t1
	 * matches.
	 */
	private boolean isTokenIssuedToSameUser(SuiteToken decodedToken, AuthContext authContext, Optional<UserDetails> userDetails) {
		String userNameFromUserDetails = userDetails.get().getUserName();
		String tenantCodeFromAuthContext = authContext.getTenantCode();
		String principalNameFromSuiteToken = decodedToken.getPrincipal();
		return StringUtils.hasText(principalNameFromSuiteToken) && StringUtils.hasText(tenantCodeFromAuthContext) && StringUtils.hasText(userNameFromUserDetails)
				&& StringUtils.startsWithIgnoreCase(principalNameFromSuiteToken, userNameFromUserDetails)
				&& StringUtils.endsWithIgnoreCase(principalNameFromSuiteToken, tenantCodeFromAuthContext);
	}
}
