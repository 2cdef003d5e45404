/*
 * Groups optional pieces of an app's cached state: thin-app state, a map of thin-app device
 * registration states keyed by String, and view-app state, plus a cache version tag. Jackson
 * writes the fields under keys cv, t, td and v and rebuilds the object through Builder. The
 * Optional-returning getters are ignored by Jackson, so only the fields are serialized. Any piece
 * may be null, and the getters wrap it in Optional.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Optional;

@JsonDeserialize(builder = CacheableAppOptionalState.Builder.class)
public class CacheableAppOptionalState {

    @JsonProperty("cv")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String cacheVersion;

    @JsonProperty("t")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final CacheableThinAppState cachedThinAppState;

    /**
     * Not final, so setThinAppDeviceActivations can replace it after build; the map is held by
     * reference, not copied, both here and in the builder.
     */
    @JsonProperty("td")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private Map<String, CacheableThinAppDeviceRegistrationState> thinAppDeviceActivations;

    @JsonProperty("v")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final CacheableViewAppState cacheableViewAppState;

    /**
     * No field is checked, so a builder with nothing set yields an object whose three getters all
     * return empty Optionals.
     */
    public CacheableAppOptionalState(Builder builder) {
        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        this.cachedThinAppState = builder.cachedThinAppState;
        this.thinAppDeviceActivations = builder.thinAppDeviceActivations;
        this.cacheableViewAppState = builder.cacheableViewAppState;
        this.cacheVersion = builder.cacheVersion;
    }

    @JsonIgnore
    public Optional<CacheableThinAppState> getCachedThinAppState() {
        return Optional.ofNullable(cachedThinAppState);
    }

    /**
     * NON_EMPTY leaves an empty map out of the JSON, so after a round trip it comes back null and
     * this returns an empty Optional rather than an Optional of an empty map.
     */
    @JsonIgnore
    public Optional<Map<String, CacheableThinAppDeviceRegistrationState>> getThinAppDeviceActivations() {
        return Optional.ofNullable(thinAppDeviceActivations);
    }

    @JsonIgnore
    public Optional<CacheableViewAppState> getCacheableViewAppState() {
        return Optional.ofNullable(cacheableViewAppState);
    }

    public CacheableAppOptionalState setThinAppDeviceActivations(Map<String, CacheableThinAppDeviceRegistrationState> thinAppDeviceActivations) {
        this.thinAppDeviceActivations = thinAppDeviceActivations;
        return this;
    }

    /**
     * The withJson methods receive keys t, td, v and cv from Jackson and forward to the plain
     * setters; unknown keys are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
    public static class Builder {

        /**
         * Defaults to "1"; only withJsonCv, used when reading stored JSON, changes it, and the
         * built object has no getter for it.
         */
        private String cacheVersion = "1";
        private CacheableThinAppState cachedThinAppState;
        private Map<String, CacheableThinAppDeviceRegistrationState> thinAppDeviceActivations;
        private CacheableViewAppState cacheableViewAppState;

        public Builder withThinAppState(CacheableThinAppState thinAppState) {
            this.cachedThinAppState = thinAppState;
            return this;
        }

        public Builder withJsonT(CacheableThinAppState thinAppState) {
            return withThinAppState(thinAppState);
        }

        public Builder withThinAppDeviceActivations(Map<String, CacheableThinAppDeviceRegistrationState> thinAppDeviceActivations) {
            this.thinAppDeviceActivations = thinAppDeviceActivations;
            return this;
        }

        public Builder withJsonTd(Map<String, CacheableThinAppDeviceRegistrationState> thinAppDeviceActivations) {
            return withThinAppDeviceActivations(thinAppDeviceActivations);
        }

        public Builder withViewAppState(CacheableViewAppState cacheableViewAppState) {
            this.cacheableViewAppState = cacheableViewAppState;
            return this;
        }

        public Builder withJsonV(CacheableViewAppState cacheableViewAppState) {
            return withViewAppState(cacheableViewAppState);
        }

        public Builder withJsonCv(String cacheVersion) {
            this.cacheVersion = cacheVersion;
            return this;
        }

        public CacheableAppOptionalState build() {
            return new CacheableAppOptionalState(this);
        }
    }
}
