/*
 * Holds the string names used when building and reading SCIM user queries and responses: paging
 * parameters, user attribute keys, schema extension URNs and a prefix for a starts-with search
 * filter.
 */
package com.vmware.endusercatalog.workspace;

public final class WorkspaceAdapterConstants {

    /**
     * A private constructor means the class is never instantiated; its members are only read
     * statically.
     */
    private WorkspaceAdapterConstants() {}

    public static final String FILTER = "filter";
    public static final String USER_START_INDEX = "startIndex";
    public static final String USER_COUNT = "count";
    public static final String USER_TOTAL_RESULTS = "totalResults";
    public static final String USER_ITEMS_PER_PAGE = "itemsPerPage";
    /**
     * Capitalized because SCIM list responses name the array of returned resources "Resources".
     */
    public static final String USER_RESOURCES = "Resources";
    public static final String USER_ID = "id";
    public static final String USER_TITLE = "title";
    public static final String USER_EMPLOYEE_NUMBER = "employeeNumber";
    public static final String USER_DISPLAY_NAME = "displayName";
    public static final String USER_GIVEN_NAME = "givenName";
    public static final String USER_FAMILY_NAME = "familyName";
    public static final String USER_EMAILS = "emails";
    public static final String USER_EMAIL = "email";
    public static final String USER_VALUE = "value";
    /**
     * Schema URN under which the user-summary hierarchy attributes of the workspace extension are
     * nested in a SCIM resource.
     */
    public static final String USER_SCIM_SCHEMA_USER_SUMMARY = "urn:scim:schemas:extension:workspace:usersummaryhierarchy:1.0";
    public static final String USER_IMAGE_URL = "imageURL";
    /**
     * SCIM paging is 1-based, so the first page starts at "1", kept as a string so it can go
     * straight into a query parameter.
     */
    public static final String USER_START_INDEX_VALUE = "1";
    /**
     * Prefix for a SCIM filter using the "sw" (starts with) operator; the trailing space lets the
     * search term be appended directly, e.g. adding "ann" gives "searchTokens sw ann".
     */
    public static final String USER_SEARCH_TOKEN = "searchTokens sw ";
    public static final String USER_DIRECT_REPORTS = "directReports";
    public static final String USER_MANAGEMENT_HIERARCHY = "managementHierarchy";
    public static final String USER_COUNTRY = "country";
    public static final String USER_POSTAL_CODE = "postalCode";
    public static final String USER_LOCALITY = "locality";
    public static final String USER_REGION = "region";
    public static final String USER_SLACK = "slack";
    public static final String USER_SKYPE_FOR_BUSINESS = "skypeForBusiness";
    public static final String USER_SOCIAL_CAST = "socialCast";
    public static final String USER_LINKED_IN_PROFILE_URL = "linkedInProfileUrl";
    public static final String USER_MOBILE = "mobile";
    public static final String USER_COST_CENTER = "costCenter";
    public static final String USER_BUSINESS_UNIT = "businessUnit";
    public static final String USER_MANAGER_DN = "managerDN";
    public static final String USER_DISTINGUISHED_NAME = "distinguishedName";
    public static final String USER_PHYSICAL_DELIVERY_OFFICE_NAME = "physicalDeliveryOfficeName";
    public static final String USER_SKILLS = "skills";
    /**
     * Enterprise extension URN; WorkspaceApiUrls addresses employeeNumber under this same URN.
     */
    public static final String USER_ENTERPRISE_EXTENSION = "urn:scim:schemas:extension:enterprise:1.0";
}
