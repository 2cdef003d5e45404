/*
 * Holds one app's cached state and converts it to and from compact JSON. Jackson writes the
 * annotated fields and the two install getters under short keys. It reads JSON back only through
 * the nested Builder, whose withJson-prefixed methods accept those keys and forward to the plain
 * with methods that Java callers use. The constructor turns the builder's enum names into enum
 * values and packs install status and message into a new InstallInfo. After construction only
 * favorite, favorite order, display status, install status and visibility can change, through
 * chained setters.
 */
package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AppDisplayStatus;
import com.vmware.endusercatalog.domain.InstallInfo;
import com.vmware.endusercatalog.domain.InstallStatus;

import java.util.Optional;

/**
 * Cacheable form of an app's state, serialized with short JSON keys.
 */
@JsonDeserialize(builder = CacheableAppState.Builder.class)
public class CacheableAppState {

   @JsonProperty("f")
   private boolean favorite;

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("fo")
   private int favoriteOrder;

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("d")
   private AppDisplayStatus displayStatus;

   @JsonProperty("v")
   private boolean visible;

   /**
    * NON_EMPTY drops the "vpn" key when this is null or empty, and the builder then leaves
    * vpnAppId null on read.
    */
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("vpn")
   private final String vpnAppId;

   /**
    * Not written as its own key: its status and message travel as "i" and "im" through
    * getInstallStatus and getInstallMessage, and the constructor rebuilds it from the builder's
    * copies of those keys.
    */
   @JsonIgnore
   private final InstallInfo installInfo;

   @JsonProperty("m")
   private final boolean mgmtRequired;

   @JsonProperty("ad")
   private final boolean mdmManagedAutoDeployed;

   @JsonProperty("p")
   private final boolean perDeviceActivationRequired;

   @JsonProperty("ar")
   private final boolean approvalRequired;

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("am")
   private final String approvalMessage;

   /**
    * A Boolean rather than a boolean, so an unset value stays null and NON_EMPTY leaves the "s"
    * key out; isSaasAppUsePerAppPassword reads null as false.
    */
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("s")
   private final Boolean saasAppUsePerAppPassword;

   @JsonProperty("t")
   private final boolean thinApp;

   @JsonProperty("tp")
   private final boolean thinAppPackage;

   /**
    * Defaults to "1" in the builder, and only the "cv" JSON key can change it, since the builder
    * has no plain setter for it.
    */
   @JsonProperty("cv")
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   private final String cacheVersion;

   public CacheableAppState(final Builder builder) {
      // A null builder fails with IllegalArgumentException before any field is read.
      Preconditions.checkArgument(null != builder, "Builder cannot be null");
      this.favorite = builder.favorite;
      // AppDisplayStatus.valueOf throws IllegalArgumentException for a name that matches no
      // constant, so such a cached string makes construction fail, while a null name leaves the
      // status null.
      this.displayStatus =
            (null != builder.displayStatus ? AppDisplayStatus.valueOf(builder.displayStatus)
                  : null);
      this.visible = builder.visible;
      // Always created, even when the builder holds no install data, so getInstallStatus and
      // getInstallMessage can read it without a null check.
      this.installInfo = new InstallInfo();
      // Skipping valueOf on null keeps an absent "i" key as an unset status instead of an
      // exception; a non-null unknown name still throws.
      if (null != builder.installStatus) {
         this.installInfo.setInstallStatus(InstallStatus.valueOf(builder.installStatus));
      }
      this.installInfo.setInstallMessage(builder.installMessage);
      this.mgmtRequired = builder.mgmtRequired;
      this.mdmManagedAutoDeployed = builder.mdmManagedAutoDeployed;
      this.perDeviceActivationRequired = builder.perDeviceActivationRequired;
      this.thinAppPackage = builder.thinAppPackage;
      this.thinApp = builder.thinApp;
      this.saasAppUsePerAppPassword = builder.saasAppUsePerAppPassword;
      this.cacheVersion = builder.cacheVersion;
      this.approvalRequired = builder.approvalRequired;
      this.approvalMessage = builder.approvalMessage;
      this.favoriteOrder = builder.favoriteOrder;
      this.vpnAppId = builder.vpnAppId;
   }

   @JsonIgnore
   public boolean isFavorite() {
      return favorite;
   }

   @JsonIgnore
   public int getFavoriteOrder() {
      return favoriteOrder;
   }

   public AppDisplayStatus getDisplayStatus() {
      return displayStatus;
   }

   @JsonIgnore
   public boolean isVisible() {
      return visible;
   }

   /**
    * Returns the held InstallInfo itself, so changes a caller makes to it also change what
    * getInstallStatus and getInstallMessage report and serialize.
    */
   public InstallInfo getInstallInfo() {
      return installInfo;
   }

   @JsonIgnore
   public boolean isMgmtRequired() {
      return mgmtRequired;
   }

   @JsonIgnore
   public boolean isMdmManagedAutoDeployed() {
      return mdmManagedAutoDeployed;
   }

   public String getVpnAppId() {
      return vpnAppId;
   }

   @JsonIgnore
   public boolean isPerDeviceActivationRequired() {
      return perDeviceActivationRequired;
   }

   @JsonIgnore
   public boolean isApprovalRequired() {
      return approvalRequired;
   }

   @JsonIgnore
   public String getApprovalMessage() {
      return approvalMessage;
   }

   @JsonIgnore
   public boolean isThinAppPackage() {
      return thinAppPackage;
   }

   @JsonIgnore
   public boolean isThinApp() {
      return thinApp;
   }

   @JsonIgnore
   public boolean isSaasAppUsePerAppPassword() {
      // Maps an unset flag to false; for example, an entry cached without an "s" key reads back as
      // false.
      return Optional.ofNullable(this.saasAppUsePerAppPassword).orElse(Boolean.FALSE);
   }

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("i")
   public String getInstallStatus() {
      // Writes the enum's name under "i" so that the builder's withJsonI can pass it back to
      // InstallStatus.valueOf; an unset status gives null, and NON_EMPTY then omits the key.
      return (null == installInfo.getInstallStatus() ? null : installInfo.getInstallStatus().name());
   }

   @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
   @JsonProperty("im")
   public String getInstallMessage() {
      // Serialized as "im" and read back through withJsonIm, which refills the new InstallInfo in
      // the constructor.
      return installInfo.getInstallMessage();
   }

   /**
    * Only the non-final fields have setters, and each returns this so calls chain, for example
    * state.setFavorite(true).setFavoriteOrder(2).
    */
   public CacheableAppState setFavorite(final boolean favorite) {
      this.favorite = favorite;
      return this;
   }

   public CacheableAppState setFavoriteOrder(final int favoriteOrder) {
      this.favoriteOrder = favoriteOrder;
      return this;
   }

   public CacheableAppState setDisplayStatus(final AppDisplayStatus displayStatus) {
      this.displayStatus = displayStatus;
      return this;
   }

   public CacheableAppState setInstallStatus(final InstallStatus installStatus) {
      // Writes into the same InstallInfo that getInstallInfo returns, so the new status is what
      // the "i" key carries next.
      this.installInfo.setInstallStatus(installStatus);
      return this;
   }

   public CacheableAppState setVisible(final boolean visible) {
      this.visible = visible;
      return this;
   }

   /**
    * Setters prefixed with "withJson" are used by Jackson and take the short JSON keys.
    */
   @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "withJson")
   @JsonIgnoreProperties(ignoreUnknown = true)
   public static class Builder {
      /**
       * Kept when the JSON has no "cv" key, and always kept for instances built from Java.
       */
      private String cacheVersion = "1";
      private boolean favorite;
      /**
       * -1 remains when neither withFavoriteOrder nor the "fo" key supplies an order.
       */
      private int favoriteOrder = -1;
      private String displayStatus;
      private boolean visible;
      private String installStatus;
      private String installMessage;
      private boolean mgmtRequired;
      private boolean mdmManagedAutoDeployed;
      private boolean perDeviceActivationRequired;
      private boolean thinAppPackage;
      private boolean thinApp;
      private Boolean saasAppUsePerAppPassword;
      private boolean approvalRequired;
      private String approvalMessage;
      private String vpnAppId;

      public Builder withDisplayStatus(final String displayStatus) {
         this.displayStatus = displayStatus;
         return this;
      }

      /**
       * Jackson strips the withJson prefix and lowercases the leading capitals, so this method
       * receives "d" and withJsonFO receives "fo"; the plain with methods lack the prefix and are
       * not used by Jackson.
       */
      public Builder withJsonD(final String displayStatus) {
         return withDisplayStatus(displayStatus);
      }

      public Builder withFavorite(final boolean favorite) {
         this.favorite = favorite;
         return this;
      }

      public Builder withJsonF(final boolean favorite) {
         return withFavorite(favorite);
      }

      public Builder withFavoriteOrder(final int favoriteOrder) {
         this.favoriteOrder = favoriteOrder;
         return this;
      }

      public Builder withJsonFO(final int favoriteOrder) {
         return withFavoriteOrder(favoriteOrder);
      }

      public Builder withInstallStatus(final String installStatus) {
         this.installStatus = installStatus;
         return this;
      }

      public Builder withJsonI(final String installStatus) {
         return withInstallStatus(installStatus);
      }

      public Builder withInstallMessage(final String installMessage) {
         this.installMessage = installMessage;
         return this;
      }

      public Builder withJsonIm(final String installMessage) {
         return withInstallMessage(installMessage);
      }

      public Builder withMgmtRequired(final boolean mgmtRequired) {
         this.mgmtRequired = mgmtRequired;
         return this;
      }

      public Builder withJsonM(final boolean mgmtRequired) {
         return withMgmtRequired(mgmtRequired);
      }

      public Builder withMdmManagedAutoDeployed(final boolean mdmManagedAutoDeployed) {
         this.mdmManagedAutoDeployed = mdmManagedAutoDeployed;
         return this;
      }

      public Builder withJsonVpn(final String vpnAppId) {
         return this.withVpnAppId(vpnAppId);
      }

      public Builder withVpnAppId(final String vpnAppId) {
         this.vpnAppId = vpnAppId;
         return this;
      }

      public Builder withJsonAd(final boolean mdmManagedAutoDeployed) {
         return withMdmManagedAutoDeployed(mdmManagedAutoDeployed);
      }

      public Builder withPerDeviceActivationRequired(final boolean perDeviceActivationRequired) {
         this.perDeviceActivationRequired = perDeviceActivationRequired;
         return this;
      }

      public Builder withApprovalRequired(final boolean approvalRequired) {
         this.approvalRequired = approvalRequired;
         return this;
      }

      public Builder withApprovalMessage(final String approvalMessage) {
         this.approvalMessage = approvalMessage;
         return this;
      }

      public Builder withJsonAr(final boolean approvalRequired) {
         return withApprovalRequired(approvalRequired);
      }

      public Builder withJsonAm(final String approvalMessage) {
         return withApprovalMessage(approvalMessage);
      }

      public Builder withJsonP(final boolean perDeviceActivationRequired) {
         return withPerDeviceActivationRequired(perDeviceActivationRequired);
      }

      public Builder withSaasAppUsePerAppPassword(final Boolean saasAppUsePerAppPassword) {
         this.saasAppUsePerAppPassword = saasAppUsePerAppPassword;
         return this;
      }

      public Builder withJsonS(final Boolean saasAppUsePerAppPassword) {
         return withSaasAppUsePerAppPassword(saasAppUsePerAppPassword);
      }

      public Builder withThinApp(final boolean thinApp) {
         this.thinApp = thinApp;
         return this;
      }

      public Builder withJsonT(final boolean thinApp) {
         return withThinApp(thinApp);
      }

      public Builder withThinAppPackage(final boolean thinAppPackage) {
         this.thinAppPackage = thinAppPackage;
         return this;
      }

      public Builder withJsonTp(final boolean thinAppPackage) {
         return withThinAppPackage(thinAppPackage);
      }

      public Builder withVisible(final boolean visible) {
         this.visible = visible;
         return this;
      }

      public Builder withJsonV(final boolean visible) {
         return withVisible(visible);
      }

      public Builder withJsonCv(final String cacheVersion) {
         this.cacheVersion = cacheVersion;
         return this;
      }

      /**
       * Enum names set on the builder are only parsed here, inside the constructor, so a bad name
       * surfaces at build time.
       */
      public CacheableAppState build() {
         return new CacheableAppState(this);
      }
   }
}
