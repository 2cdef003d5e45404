/*
 * Builds the UserContext that authentication result handlers return. It merges request data from
 * an AuthContext, identity data from UserDetails and the tenant's feature toggles into one object.
 * Subclasses implement handle and call createUserCatalogContext with the group id, enrollment flag
 * and mismatch flag that they determine.
 */
package com.vmware.endusercatalog.auth;

import com.vmware.endusercatalog.domain.AuthErrorType;
import com.vmware.endusercatalog.domain.UserContext;
import com.vmware.endusercatalog.domain.UserContextSettings;
import com.vmware.endusercatalog.domain.toggles.FeatureType;
import com.vmware.endusercatalog.toggles.TogglesService;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAuthenticationResultHandler implements AuthenticationResultHandler {

	/**
	 * Filled by Spring injection, so a handler created with new outside the container has no
	 * toggles service and cannot build a context.
	 */
	@Autowired
	private TogglesService togglesService;

	@Override
	public UserContext createUserCatalogContext(AuthContext authContext, UserDetails userDetails,
			AuthErrorType authErrorType, String groupId, boolean deviceEnrolled, boolean userMismatch,
			Optional<UserContextSettings> userContextSettingsOpt) {
		// Toggles are fetched once per context, keyed by the tenant code that AuthContext has
		// already lower-cased.
		Map<FeatureType, Boolean> userToggles = togglesService.getToggles(authContext.getTenantCode());
		UserContext.Builder userContextBldr = new UserContext.Builder()
			.withTenantCode(authContext.getTenantCode())
			.withDeviceUdid(authContext.getDeviceId())
			.withAuthenticatedUserId(userDetails.getExternalUserId())
			.withAuthenticatedUserName(userDetails.getUserName())
			.withDeviceType(authContext.getDeviceType())
			.withUserLocale(authContext.getLocale())
			.withUserAgent(authContext.getUserAgent())
			.withToggles(userToggles)
			.withAuthErrorType(authErrorType)
			.withDeviceEnrolled(deviceEnrolled)
			.withUserIdMismatch(userMismatch)
			.withGroupId(groupId)
			.withDomainName(userDetails.getDomainName())
			.withDirectoryName(userDetails.getDirectoryName())
			.withAuthenticatedUserUUID(userDetails.getUserUUID())
			.withAuthAdapter(authContext.getAuthAdapter());
		
		// The parent group id is set only when settings are supplied; an empty Optional leaves it
		// unset on the builder.
		userContextSettingsOpt.ifPresent(userContextSettings -> userContextBldr.withParentGroupId(userContextSettings.getParentGroupId()));
		
		return userContextBldr.build();
	}

}
