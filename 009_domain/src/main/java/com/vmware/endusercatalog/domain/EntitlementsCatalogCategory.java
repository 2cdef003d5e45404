/*
 * Immutable category name with its list of UserEntitlement, set only through the Jackson-annotated
 * constructor. The list is stored as passed, not copied, so later changes to that list show
 * through this object; an absent entitlements property leaves it null.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

/**
 * A catalog category with the user's entitlements that fall in it.
 */
@Getter
public class EntitlementsCatalogCategory implements Serializable {
    private static final long serialVersionUID = -2405839120183384112L;

    private final String categoryName;
    private final List<UserEntitlement> entitlements;

    @JsonCreator
    public EntitlementsCatalogCategory(@JsonProperty("categoryName") String categoryName,
            @JsonProperty("entitlements") List<UserEntitlement> entitlements) {
        this.categoryName = categoryName;
        this.entitlements = entitlements;
    }
}
