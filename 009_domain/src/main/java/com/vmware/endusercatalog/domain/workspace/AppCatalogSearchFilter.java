/*
 * Immutable search criteria for the app catalog, holding an optional search term and whether it
 * targets categories or apps; instances are created and copied through the Lombok builder.
 */
package com.vmware.endusercatalog.domain.workspace;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder(builderClassName = "Builder", toBuilder = true)
@ToString
@Getter
public class AppCatalogSearchFilter {

    public static enum SEARCHTYPE {
        CATEGORY, APP
    }

    private final Optional<String> searchBy;

    private final SEARCHTYPE searchType;

}
