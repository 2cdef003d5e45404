/*
 * Holds one category name and sorts by that name with case folded, while Lombok's equals and
 * hashCode compare the exact name.
 */
package com.vmware.endusercatalog.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Optimized model for passing category names only
 */
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class AppCategory implements Serializable, Comparable<AppCategory> {

    private static final long serialVersionUID = 4861252252090021903L;

    private final String categoryName;


    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public int compareTo(AppCategory o) {
        // A null argument throws IllegalArgumentException. "Games" and "games" compare as 0,
        // though equals treats them as different.
        Preconditions.checkArgument(o != null, "Input can't be null");
        return categoryName.toLowerCase().compareTo(o.getCategoryName().toLowerCase());
    }
}
