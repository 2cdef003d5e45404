/*
 * Describes one catalog app in a compact cache form: Jackson writes each field under a short key
 * and reads it back through Builder, whose withJson methods match those keys. The constructor is
 * the one place where builder values become fields. It requires type and subType, turns their
 * names into enum constants and replaces nulls in five text fields with empty strings. Most fields
 * carry a rule that leaves them out of the JSON when null or empty, so absent keys come back as
 * builder defaults. Apart from launchUrl, which setLaunchUrl can change, fields are final once
 * built.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@JsonDeserialize(builder = CacheableAppMetadata.Builder.class)
public class CacheableAppMetadata {

    /**
     * The set is shared with the Builder that made this object, not copied, so adding categories
     * to that builder after build changes this set too.
     */
    @JsonProperty("c")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final Set<String> categories;

    @JsonProperty("cv")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String cacheVersion;

    @JsonProperty("d")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String catalogId;

    @JsonProperty("i")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String iconUrl;

    @JsonProperty("ab")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final boolean useAirwatchBrowser;

    /**
     * The only non-final field, changed through setLaunchUrl after build.
     */
    @JsonProperty("l")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private String launchUrl;

    @JsonProperty("n")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String name;

    @JsonProperty("de")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String description;

    @JsonProperty("p")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String price;

    /**
     * Has no inclusion rule, so it is always written, 0 included.
     */
    @JsonProperty("s")
    private final long size;

    /**
     * Written from the enum and read back as a String through withJsonT, then passed to valueOf in
     * the constructor, so the written form must match an enum constant name.
     */
    @JsonProperty("t")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final AppType type;

    @JsonProperty("st")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final AppSubType subType;

    @JsonProperty("v")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String version;

    @JsonProperty("vh")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String versionHash;

    @JsonProperty("pfn")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String packageFamilyName;

    @JsonProperty("se")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String supportEmail;

    @JsonProperty("sp")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String supportPhone;

    @JsonProperty("cr")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String creator;

    @JsonProperty("arm")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final boolean approvalRequiredMdmApp;

    /**
     * Unlike the other strings it uses NON_NULL, so an empty reason is still written.
     */
    @JsonProperty("asr")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private final String appStateReason;

    @JsonProperty("bi")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final String bundleId;

    /**
     * Checks the builder, type and subType before anything else; AppType.valueOf and
     * AppSubType.valueOf throw IllegalArgumentException for a name that matches no constant.
     */
    public CacheableAppMetadata(Builder builder) {

        Preconditions.checkArgument(builder != null, "Builder cannot be null");
        Preconditions.checkArgument(builder.type != null, "AppType can't be null");
        Preconditions.checkArgument(builder.subType != null, "AppSubType can't be null");
        // Name, description, icon URL, launch URL and version never end up null. Empty strings are
        // left out of the JSON, come back as null and are turned into empty strings again, so a
        // round trip keeps them equal.
        this.name = builder.name == null ? "" : builder.name;
        this.description = Objects.isNull(builder.description) ? "" : builder.description;
        this.iconUrl = builder.iconUrl == null ? "" : builder.iconUrl;
        this.launchUrl = builder.launchUrl == null ? "" : builder.launchUrl;
        this.useAirwatchBrowser = builder.useAirwatchBrowser;
        this.type = AppType.valueOf(builder.type);
        this.subType = AppSubType.valueOf(builder.subType);
        this.version = builder.version == null ? "" : builder.version;
        this.size = builder.size;
        // The remaining fields are copied as given, so price, catalogId and the other plain
        // strings stay null when unset or absent from the JSON.
        this.price = builder.price;
        this.categories = builder.categories;
        this.catalogId = builder.catalogId;
        this.cacheVersion = builder.cacheVersion;
        this.versionHash = builder.versionHash;
        this.packageFamilyName = builder.packageFamilyName;
        this.supportEmail = builder.supportEmail;
        this.supportPhone = builder.supportPhone;
        this.creator = builder.creator;
        this.approvalRequiredMdmApp = builder.approvalRequiredMdmApp;
        this.appStateReason = builder.appStateReason;
        this.bundleId = builder.bundleId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isUseAirwatchBrowser() {
        return useAirwatchBrowser;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public AppType getType() {
        return type;
    }

    public AppSubType getSubType() {
        return subType;
    }

    public long getSize() {
        return size;
    }

    public String getPrice() {
        return price;
    }

    public String getVersion() {
        return version;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    /**
     * May set null, unlike the constructor; a null launch URL is left out of the JSON and comes
     * back as an empty string after reading.
     */
    public CacheableAppMetadata setLaunchUrl(String launchUrl) {
        this.launchUrl = launchUrl;
        return this;
    }

    public String getVersionHash() {
        return versionHash;
    }

    public String getPackageFamilyName() {
        return packageFamilyName;
    }

    public String getCreator() {
        return creator;
    }

    public String getAppStateReason() {
        return appStateReason;
    }

    public boolean isApprovalRequiredMdmApp() {
        return approvalRequiredMdmApp;
    }

    public String getBundleId() {
        return bundleId;
    }

    /**
     * Each withJsonX method is the Jackson entry for JSON key x and forwards to the plain setter,
     * so changing a JsonProperty key needs the matching withJson method changed too; unknown keys
     * are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
    public static class Builder {

        /**
         * Version tag for new entries; only withJsonCv changes it, so objects built in code always
         * carry "1" and read entries keep their stored cv.
         */
        private String cacheVersion = "1";
        private String name;
        private String description;
        private String catalogId;
        private String iconUrl;
        private String launchUrl;
        private String type;
        private String subType;
        private long size;
        private String price;
        private String version;
        /**
         * Starts empty and only grows: withCategory and withCategories add to it, and withJsonC
         * merges stored categories in rather than replacing them.
         */
        private final Set<String> categories = new HashSet<>();
        private boolean useAirwatchBrowser;
        private String versionHash;
        private String packageFamilyName;
        private String supportEmail;
        private String supportPhone;
        private String creator;
        private boolean approvalRequiredMdmApp;
        private String appStateReason;
        private String bundleId;

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withJsonDe(String description) {
            return withDescription(description);
        }

        public Builder withCategory(String category) {
            this.categories.add(category);
            return this;
        }

        /**
         * A null argument makes addAll throw NullPointerException.
         */
        public Builder withCategories(Set<String> categories) {
            this.categories.addAll(categories);
            return this;
        }

        public Builder withJsonC(Set<String> categories) {
            return withCategories(categories);
        }

        public Builder withJsonCv(String cacheVersion) {
            this.cacheVersion = cacheVersion;
            return this;
        }

        public Builder withCatalogId(String catalogId) {
            this.catalogId = catalogId;
            return this;
        }

        public Builder withJsonD(String catalogId) {
            return withCatalogId(catalogId);
        }

        public Builder withIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
            return this;
        }

        public Builder withUseAirwatchBrowser(boolean useAirwatchBrowser) {
            this.useAirwatchBrowser = useAirwatchBrowser;
            return this;
        }

        public Builder withJsonAb(boolean useAirwatchBrowser) {
            return withUseAirwatchBrowser(useAirwatchBrowser);
        }

        public Builder withJsonI(String iconUrl) {
            return withIconUrl(iconUrl);
        }

        public Builder withLaunchUrl(String launchUrl) {
            this.launchUrl = launchUrl;
            return this;
        }

        public Builder withJsonL(String launchUrl) {
            return withLaunchUrl(launchUrl);
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withJsonN(String name) {
            return withName(name);
        }

        public Builder withPrice(String price) {
            this.price = price;
            return this;
        }

        public Builder withJsonP(String price) {
            return withPrice(price);
        }

        public Builder withSize(long size) {
            this.size = size;
            return this;
        }

        public Builder withJsonS(long size) {
            return withSize(size);
        }

        /**
         * Takes the enum constant's name as a String; checking waits until build, where a null or
         * unknown name fails.
         */
        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withJsonT(String type) {
            return withType(type);
        }

        public Builder withSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder withJsonSt(String subType) {
            return withSubType(subType);
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withJsonV(String version) {
            return withVersion(version);
        }

        public Builder withVersionHash(String versionHash) {
            this.versionHash = versionHash;
            return this;
        }

        public Builder withJsonVh(String versionHash) {
            return withVersionHash(versionHash);
        }

        public Builder withPackageFamilyName(String packageFamilyName) {
            this.packageFamilyName = packageFamilyName;
            return this;
        }

        public Builder withJsonPfn(String packageFamilyName) {
            return withPackageFamilyName(packageFamilyName);
        }

        public Builder withSupportEmail(String supportEmail) {
            this.supportEmail = supportEmail;
            return this;
        }

        public Builder withJsonSe(String supportEmail) {
            return withSupportEmail(supportEmail);
        }

        public Builder withSupportPhone(String supportPhone) {
            this.supportPhone = supportPhone;
            return this;
        }

        public Builder withJsonSp(String supportPhone) {
            return withSupportPhone(supportPhone);
        }

        public Builder withCreator(String creator) {
            this.creator = creator;
            return this;
        }

        public Builder withJsonCr(String creator) {
            return withCreator(creator);
        }

        public Builder withApprovalRequiredForMdm(boolean approvalRequiredForMdm) {
            this.approvalRequiredMdmApp = approvalRequiredForMdm;
            return this;
        }

        public Builder withJsonArm(boolean isApprovalRequiredForMdmApp) {
            return withApprovalRequiredForMdm(isApprovalRequiredForMdmApp);
        }

        public Builder withJsonAsr(String appStateReason) {
            return withAppStateReason(appStateReason);
        }

        public Builder withAppStateReason(String appStateReason) {
            this.appStateReason = appStateReason;
            return this;
        }

        public Builder withJsonBi(String bundleId) {
            return withBundleId(bundleId);
        }

        public Builder withBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        /**
         * May be called more than once; every result shares this builder's categories set.
         */
        public CacheableAppMetadata build() {
            return new CacheableAppMetadata(this);
        }
    }
}
