/*
 * String names shared as keys: tenant code, device type, device udid, identity provider, the
 * access-token cookie, the auth context name, the revoked header and the adapter type name.
 */
package com.vmware.endusercatalog.auth;

public final class AuthContextReference {

	private AuthContextReference() {
		// No instantiation allowed
	}

	public static final String TENANT_CODE = "tenantCode";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DEVICE_UDID = "deviceUdid";
	public static final String IDENTITY_PROVIDER = "idp";
	public static final String ACCESS_TOKEN_COOKIE = "HZN";
	public static final String AUTH_CONTEXT_NAME = "AUTH_CONTEXT";
	public static final String AUTH_COOKIE_REVOKED_HEADER = "Horizon-Revoked";
	public static final String AUTH_ADAPTER_TYPE = "AUTH_ADAPTER_TYPE";
}
