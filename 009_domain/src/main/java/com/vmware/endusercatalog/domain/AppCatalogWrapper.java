/*
 * Immutable result of a catalog fetch: the items, the category names, the merged status and the
 * error texts. It is made only through its Lombok builder, which Jackson also uses, calling
 * builder methods named exactly like the JSON fields and skipping unknown ones.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Wrapper object for App catalog
 */
@Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@ToString
@JsonDeserialize(builder = AppCatalogWrapper.Builder.class)
public class AppCatalogWrapper {
    private final List<AppCatalogItem> appCatalogItemList;
    private final Set<String> catalogCategories;
    private final AppCatalogResponseStatus appCatalogResponseStatus;
    private final List<String> errorMessages;

    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
        private List<AppCatalogItem> appCatalogItemList;
        private Set<String> catalogCategories;
        /**
         * These start at SUCCESS and an empty immutable list, so a build or a JSON document that
         * omits them yields these values rather than null.
         */
        private AppCatalogResponseStatus appCatalogResponseStatus = AppCatalogResponseStatus.SUCCESS;
        private List<String> errorMessages = Collections.emptyList();
    }
}
