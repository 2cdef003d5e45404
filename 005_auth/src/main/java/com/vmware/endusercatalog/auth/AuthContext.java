/*
 * Describes the calling request: its tenant, optional device identity, authorization token, base
 * URL and client details, assembled through the nested Builder. The constructor turns blank
 * strings into null and lower-cases the tenant. It then rejects a request unless it is a browser
 * call, with neither device field set, or a device call carrying both device fields and a token.
 * The authenticated user name and adapter type stay settable so later authentication steps can
 * fill them in. Static resolveTenant derives a tenant from a host name and refuses IP literals.
 */
package com.vmware.endusercatalog.auth;

import static org.springframework.util.StringUtils.hasText;

import com.google.common.net.InetAddresses;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.utils.WebUtils;

import java.util.Locale;

public final class AuthContext {

	private final String deviceId;
	private final String deviceType;
	private final String tenantCode;
	private final String authorizationToken;
	private final String baseUrl;
	private final boolean authorizationTokenRevoked;
	private final String userAgent;
	private final Locale locale;
	private String authenticatedUserName;
	private AdapterType authAdapter;

	AuthContext(final Builder builder) {
		// The tenant is checked before normalization, so a null, empty or whitespace-only tenant
		// throws at once, with no message parameters.
		if (!hasText(builder.tenantCode)) {
			throw new InvalidAuthContextException();
		}
		
		// Blank device values become null so that the null checks in isBrowserRequest and
		// isRequestWithDeviceParams treat "" and "  " as absent.
		deviceId = hasText(builder.deviceId) ? builder.deviceId : null;
		deviceType = hasText(builder.deviceType) ? builder.deviceType : null;
		// The tenant is already known to have text, so this only folds case, for example "Tenant1"
		// becomes "tenant1".
		tenantCode = org.apache.commons.lang3.StringUtils.lowerCase(builder.tenantCode);
		authorizationToken = hasText(builder.authorizationToken) ? builder.authorizationToken : null;
		// Same blank-to-null rule as the device fields, for example "  " becomes null.
		baseUrl = org.apache.commons.lang3.StringUtils.defaultIfBlank(builder.baseUrl, null);
		authorizationTokenRevoked = builder.authorizationTokenRevoked;
		// User agent and locale are kept as given and may be null.
		userAgent = builder.userAgent;
		locale = builder.locale;
		authAdapter = builder.authAdapter;
		
		// Example: device id "d1" with no device type and token "t" is neither a browser nor a
		// full device request, so it throws. Both device fields null and no token is a valid
		// browser request. The revoked flag never affects validity and only fills the exception
		// parameters.
		if(!isValidRequest()) {
			throw new InvalidAuthContextException(tenantCode, deviceId, deviceType, authorizationTokenRevoked);
		}
	}

	public void setAuthenticatedUserName(String authenticatedUserName) {
		this.authenticatedUserName = authenticatedUserName;
	}

	public String getAuthenticatedUserName() {
		return authenticatedUserName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
	
	public boolean isAuthorizationTokenRevoked() {
		return authorizationTokenRevoked;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public Locale getLocale() {
		return locale;
	}

	public AdapterType getAuthAdapter() {
		return authAdapter;
	}

	public void setAuthAdapter(AdapterType authAdapter) {
		this.authAdapter = authAdapter;
	}

	private boolean isValidRequest() {
		return this.isBrowserRequest() || this.isNativeAppRequestWithAuthToken();
	}
	
	/**
	 * Token presence plays no part here, so a browser request may or may not carry a token.
	 */
	public boolean isBrowserRequest() {
		return this.deviceId == null && this.deviceType == null;
	}
	
	public boolean isBrowserRequestWithAuthToken() {
		return this.isBrowserRequest() && this.hasAuthorizationToken();
	}

	/**
	 * Requires both device fields and a non-blank token, since blank tokens were turned into null.
	 */
	public boolean isNativeAppRequestWithAuthToken() {
		return this.isRequestWithDeviceParams() && this.hasAuthorizationToken();
	}
	
	private boolean isRequestWithDeviceParams() {
		return this.deviceId != null && this.deviceType != null;
	}
	
	private boolean hasAuthorizationToken() {
		return this.authorizationToken != null;
	}
	
	public static String resolveTenant(String hostNameValue) {
		if (hasText(hostNameValue)) {
			if (InetAddresses.isInetAddress(hostNameValue)) {
				// At this point, we know it is an IP address.
				throw new TenantResolutionFailedException(hostNameValue);
			}
			return WebUtils.resolveTenant(hostNameValue);
		} else {
			throw new TenantResolutionFailedException(hostNameValue);
		}
	}

	public static class Builder {

		String deviceId;
		String deviceType;
		String tenantCode;
		String authorizationToken;
		String baseUrl;
		boolean authorizationTokenRevoked;
		String userAgent;
		Locale locale;
		AdapterType authAdapter;

		public Builder withDeviceId(final String deviceId) {
			this.deviceId = deviceId;
			return this;
		}

		public Builder withDeviceType(final String deviceType) {
			this.deviceType = deviceType;
			return this;
		}

		public Builder withTenantCode(final String tenantCode) {
			this.tenantCode = tenantCode;
			return this;
		}
		
		/**
		 * Resolution happens right here, so a bad host throws while the builder is being filled,
		 * not in build.
		 */
		public Builder withResolveTenantCode(final String hostName) {
			this.tenantCode = AuthContext.resolveTenant(hostName);
			return this;
		}

		public Builder withAuthorizationToken(final String authorizationToken) {
			this.authorizationToken = authorizationToken;
			return this;
		}

		public Builder withBaseUrl(final String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}
		
		public Builder withAuthorizationTokenRevoked(final boolean revoked) {
			this.authorizationTokenRevoked = revoked;
			return this;
		}
		
		public Builder withUserAgent(final String userAgent) {
			this.userAgent = userAgent;
			return this;
		}
		
		public Builder withLocale(Locale locale) { 
			this.locale = locale; 
			return this; 
		}
		
		public Builder withAuthAdapter(AdapterType authAdapter) {
			this.authAdapter = authAdapter;
			return this;
		}

		/**
		 * May throw InvalidAuthContextException, since all validation runs in the constructor.
		 */
		public AuthContext build() {
			return new AuthContext(this);
		}
	}

}
