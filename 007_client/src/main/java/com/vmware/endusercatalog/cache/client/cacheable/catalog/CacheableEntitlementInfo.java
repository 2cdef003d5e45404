/*
 * Combines an app's cached metadata, optional state, state and adapter type into one entitlement
 * entry with compact JSON keys. Java callers build it, and so does Jackson, through the nested
 * Builder. The constructor requires metadata, state and adapter type and parses the adapter type
 * name, while optional state may stay null. Helper predicates read type, subtype, install status
 * and visibility from the held objects to classify the app. Ordering, equality and hashing all
 * follow the app name compared case-insensitively, and an AppKey breaks ties.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.AppKey;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallStatus;

import java.util.Optional;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Cacheable form of an entitlement, serialized with short JSON keys.
 */
@JsonDeserialize(builder = CacheableEntitlementInfo.Builder.class)
public class CacheableEntitlementInfo implements Comparable<CacheableEntitlementInfo> {

   public CacheableAppMetadata getAppMetadata() {
      return appMetadata;
   }

   public CacheableAppOptionalState getOptionalState() {
      return optionalState;
   }

   public CacheableAppState getAppState() {
      return appState;
   }

   public AdapterType getAdapterType() {
      return adapterType;
   }

   @JsonProperty("cv")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final String cacheVersion;

   @JsonProperty("a")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final CacheableAppMetadata appMetadata;

   /**
    * The one part the constructor lets stay null, in which case NON_EMPTY leaves the "o" key out
    * of the JSON.
    */
   @JsonProperty("o")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final CacheableAppOptionalState optionalState;

   @JsonProperty("s")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final CacheableAppState appState;

   @JsonProperty("t")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final AdapterType adapterType;

   public CacheableEntitlementInfo(final Builder builder) {
      Preconditions.checkArgument(null != builder, "Builder cannot be null");
      // Checked here so that the predicates and compareTo can call on metadata, state and adapter
      // type without null checks.
      Preconditions.checkArgument(null != builder.appMetadata, "App metadata cannot be null");
      Preconditions.checkArgument(null != builder.appState, "App state cannot be null");
      Preconditions.checkArgument(null != builder.adapterType, "Adapter type cannot be null");
      this.appMetadata = builder.appMetadata;
      this.optionalState = builder.optionalState;
      this.appState = builder.appState;
      // AdapterType.valueOf throws IllegalArgumentException when the stored name matches no
      // constant, so an unknown "t" value makes deserialization fail.
      this.adapterType = AdapterType.valueOf(builder.adapterType);
      this.cacheVersion = builder.cacheVersion;
   }

   /**
    * True only when the app is installed, is visible, and is either of a launchable type or a
    * ThinApp; an unset install status counts as not installed.
    */
   protected boolean isLauncherApp() {
      return isAppInstalled() && appState.isVisible() && (AppType.isLaunchable(appMetadata.getType())
            || appState.isThinApp());
   }

   protected boolean isOktaApp() {
      return AppType.OKTA == appMetadata.getType();
   }

   protected boolean isWebApp() {
      final AppType appType = appMetadata.getType();
      return AppType.WEB == appType || AppType.ANYAPP == appType;
   }

   /**
    * A native app with the ThinApp subtype also counts here, so such an app is virtual but never
    * an MDM native app.
    */
   protected boolean isVirtualApp() {
      final AppType appType = appMetadata.getType();
      final AppSubType appSubType = appMetadata.getSubType();
      return AppType.VIRTUAL == appType || (AppType.NATIVE == appType && AppSubType.THINAPP == appSubType);
   }

   /**
    * Checks if the app is a native app that is neither a ThinApp nor an App-V package.
    */
   protected boolean isMdmNativeApp() {
      final AppType appType = appMetadata.getType();
      final AppSubType appSubType = appMetadata.getSubType();
      return AppType.NATIVE == appType && AppSubType.THINAPP != appSubType && AppSubType.APPV != appSubType;
   }

   private boolean isAppInstalled() {
      // Parses the name stored under "i" back into an InstallStatus; a null name gives false
      // without parsing.
      return Optional.ofNullable(appState.getInstallStatus()).map(installStatus -> InstallStatus.isAppInstalled(
            InstallStatus.valueOf(installStatus))).orElse(Boolean.FALSE);
   }

   @Override
   public int compareTo(final CacheableEntitlementInfo other) {
      // Both names must be non-null, since toLowerCase is called on each; for example, "Mail" and
      // "mail" compare as 0 here and fall through to the AppKey comparison.
      int compared =
            getAppMetadata().getName().toLowerCase().compareTo(other.getAppMetadata().getName().toLowerCase());
      if (0 == compared) {
         final CacheableAppMetadata thisAppMetaData = getAppMetadata();
         final CacheableAppMetadata otherAppMetaData = other.getAppMetadata();
         // The keys combine adapter type, catalog id, type and subtype, so two entries with the
         // same name still differ when any of these differs.
         final AppKey thisAppkey =
               new AppKey(getAdapterType(), thisAppMetaData.getCatalogId(), thisAppMetaData.getType(),
                          thisAppMetaData.getSubType());
         final AppKey otherAppKey =
               new AppKey(other.getAdapterType(), otherAppMetaData.getCatalogId(), otherAppMetaData.getType(),
                          otherAppMetaData.getSubType());
         compared = thisAppkey.compareTo(otherAppKey);
      }
      return compared;
   }

   @Override
   public boolean equals(Object other) {
      // Equal exactly when compareTo returns 0, so sorted and hash-based collections treat the
      // same entries as duplicates.
      return other instanceof CacheableEntitlementInfo && compareTo((CacheableEntitlementInfo) other) == 0;
   }

   @Override
   public int hashCode() {
      // Hashes only the lowercased name, which entries equal under compareTo always share.
      final String name = getAppMetadata().getName();
      return new HashCodeBuilder().append(null == name ? null : name.toLowerCase()).toHashCode();
   }

   /**
    * Setters prefixed with "withJson" are used by Jackson and take the short JSON keys.
    */
   @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {
      /**
       * Kept when the JSON carries no "cv" key.
       */
      private String cacheVersion = "1";
      private CacheableAppMetadata appMetadata;
      private CacheableAppOptionalState optionalState;
      private CacheableAppState appState;
      private String adapterType;

      public Builder withAppMetadata(final CacheableAppMetadata appMetadata) {
         this.appMetadata = appMetadata;
         return this;
      }

      /**
       * Reads the "a" key, because Jackson strips the withJson prefix and lowercases what remains.
       */
      public Builder withJsonA(final CacheableAppMetadata appMetadata) {
         return withAppMetadata(appMetadata);
      }

      public Builder withAppOptionalData(final CacheableAppOptionalState optionalState) {
         this.optionalState = optionalState;
         return this;
      }

      public Builder withJsonO(final CacheableAppOptionalState optionalState) {
         return withAppOptionalData(optionalState);
      }

      public Builder withAppState(final CacheableAppState appState) {
         this.appState = appState;
         return this;
      }

      public Builder withJsonS(final CacheableAppState appState) {
         return withAppState(appState);
      }

      public Builder withAdapterType(final String adapterType) {
         this.adapterType = adapterType;
         return this;
      }

      public Builder withJsonT(final String adapterType) {
         return withAdapterType(adapterType);
      }

      public Builder withJsonCv(final String cacheVersion) {
         this.cacheVersion = cacheVersion;
         return this;
      }

      /**
       * Nothing is checked while the builder fills; the null checks and the adapter type parse run
       * only when this calls the constructor.
       */
      public CacheableEntitlementInfo build() {
         return new CacheableEntitlementInfo(this);
      }
   }
}
