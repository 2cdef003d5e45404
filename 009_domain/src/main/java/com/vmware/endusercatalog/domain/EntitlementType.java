/*
 * The two kinds an entitlements result can be tagged with.
 */
package com.vmware.endusercatalog.domain;

public enum EntitlementType {
    ENTITLEMENT,
    PROFILE;
}
