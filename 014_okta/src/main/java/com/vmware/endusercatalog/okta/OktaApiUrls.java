/*
 * Relative OKTA API paths, each appended to the configured base URL; braces mark placeholders the
 * adapter fills with a user or login id.
 */
package com.vmware.endusercatalog.okta;

/**
 * Holds the OKTA API URLs relative paths.
 */
final class OktaApiUrls {
    private static final int PAGE_SIZE = 200;
    static final String CURRENT_USER_DETAILS_URI_PART = "/api/v1/users/{loginId}";
    /**
     * Limits each page to 200 apps and filters by user id; any further pages follow the Link
     * header.
     */
    static final String USER_ASSIGNED_APPS_URI_PART = "/api/v1/apps?limit=" + PAGE_SIZE
                                 + "&filter=user.id eq \"{oktaUserId}\"";
    static final String USER_APPLINKS_URI_PART = "/api/v1/users/{oktaUserId}/appLinks";
    static final String CHANGE_PASSWORD_URI = "/api/v1/users/{oktaUserId}/credentials/change_password";
    static final String PASSWORD_POLICIES_URI = "/api/v1/policies?type=PASSWORD";
    private OktaApiUrls() {

    }
}
