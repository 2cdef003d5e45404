/*
 * Pairs an app key with a display name so apps can be sorted alphabetically. Both values are
 * required.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

/**
 * Equality and hashing use only appKey, while sorting uses only the name.
 */
@Data
@EqualsAndHashCode(of = { "appKey" })
public class AppOrdering implements Serializable, Comparable<AppOrdering> {
    private static final long serialVersionUID = 8255102539390273161L;
    private final AppKey appKey;
    private final String appName;

    public AppOrdering(AppKey appKey, String appName) {
        Preconditions.checkArgument(appKey != null, "AppKey can't be null");
        Preconditions.checkArgument(appName != null, "AppName can't be null");
        this.appKey = appKey;
        this.appName = appName;
    }

    // Compares names case-insensitively, so two orderings with different keys and the same name
    // compare as 0 though not equal.
    @Override
    public int compareTo(AppOrdering o) {
        Preconditions.checkArgument(o != null, "Input can't be null");
        return appName.toLowerCase().compareTo(o.getAppName().toLowerCase());
    }
}
