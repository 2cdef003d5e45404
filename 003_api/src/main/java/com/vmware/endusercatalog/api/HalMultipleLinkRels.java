package com.vmware.endusercatalog.api;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The link rels whose links are always written to HAL "_links" as a JSON array, even when a
 * resource holds only one link with that rel. For example "screenshots" stays an array for an app
 * with a single screenshot. Every other rel keeps the usual HAL form, where a single link is
 * written as an object.
 */
public class HalMultipleLinkRels {

    private final Set<String> rels;

    public HalMultipleLinkRels(String... rels) {
        this.rels = new HashSet<>(Arrays.asList(rels));
    }

    public boolean contains(String rel) {
        return rels.contains(rel);
    }
}
