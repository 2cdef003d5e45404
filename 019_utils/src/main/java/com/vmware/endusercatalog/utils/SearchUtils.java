package com.vmware.endusercatalog.utils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for search methods.
 */
public final class SearchUtils {

    private SearchUtils() { }

    /**
     * Indicates whether the value fulfill search key.
     *
     * @param value     value that will be checked.
     * @param searchKey searching string.
     * @return true if the value is found, otherwise false.
     */
    public static boolean isValueMatchingSearchKey(final String value, final String searchKey) {
        // When either side is null or empty, it matches only if both are equal, e.g. both null or
        // both "".
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(searchKey)) {
            return StringUtils.equals(value, searchKey);
        }
        final String searchByText = searchKey.toLowerCase();
        final String valueInLowerCase = value.toLowerCase();

        final List<String> tokens = Arrays.asList(valueInLowerCase.split(" "));
        // This is a case-insensitive prefix match on any space-separated word, so "Mail Client"
        // matches "cli".
        final boolean matches = tokens.stream().anyMatch(token -> token.trim().startsWith(searchByText));

        // The whole-value prefix check covers search keys that contain a space, such as "mail c".
        return matches || valueInLowerCase.startsWith(searchByText);
    }
}
