/*
 * Wraps one AppDetails for JSON output and adds hypermedia links built from it. Most getters
 * delegate to the wrapped object, and their Jackson annotations decide which values appear. The
 * constructor adds a self link, one "screenshots" link per screenshot URL, an "icon" link, and a
 * "launch" link when the entitlement has a non-empty launch URL. Getters that read the entitlement
 * return null or false when there is none, so apps without an entitlement still serialize.
 * Password vault credentials and the app key id live only here and are set after construction; the
 * support email and phone setters write through to the wrapped AppDetails.
 */
package com.vmware.endusercatalog.api.web.resources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.vmware.endusercatalog.api.web.ApiRequest;
import com.vmware.endusercatalog.domain.AppDetails;
import com.vmware.endusercatalog.domain.AppRatingStatisticsData;
import com.vmware.endusercatalog.domain.AppSubType;
import com.vmware.endusercatalog.domain.AppType;
import com.vmware.endusercatalog.domain.InstallStatus;
import com.vmware.endusercatalog.domain.workspace.PasswordVaultAppCredentials;

import java.util.List;
import java.util.Map;

import org.springframework.hateoas.Link;

/**
 * The WebResource representation of an AppDetails.
 */
public class AppDetailsResource extends BaseWebResource {
   /**
    * Nearly every getter reads from this object. It holds the caller's instance, so the support
    * setters below change that instance.
    */
   private final AppDetails appDetails;
   /**
    * Null until setPvAppCredentials is called. Because its getter is NON_NULL, it is left out of
    * the JSON until then.
    */
   private PasswordVaultAppCredentials pvAppCredentials;
   private String appKeyAppId;

   /**
    * appDetails must not be null, because its screenshots are read straight away.
    */
   public AppDetailsResource(AppDetails appDetails, ApiRequest apiRequest) {
      this.appDetails = appDetails;

      addSelfLink(apiRequest);


      // A null screenshot list adds no links. Each URL becomes its own link with the same rel, so
      // two screenshots give two "screenshots" links. The JSON field is ignored, which leaves
      // these links as the only output.
      if (appDetails.getScreenshots() != null) {
         for (String screenshotUrl : appDetails.getScreenshots()) {
            add(new Link(screenshotUrl, "screenshots"));
         }
      }
      if (appDetails.getIconUrl() != null) {
         add(new Link(appDetails.getIconUrl(), "icon"));
      }
      // An entitlement whose launch URL is an empty string adds no "launch" link.
      if (appDetails.getEntitlement() != null && !appDetails.getEntitlement().getLaunchUrl().isEmpty()) {
         add(new Link(appDetails.getEntitlement().getLaunchUrl(), "launch"));
      }
   }

   @JsonInclude
   public int getCurrentUserAppRating() {
      return appDetails.getCurrentUserAppRating();
   }

   @JsonInclude
   public AppRatingStatisticsData getAppRatingStats() {
      return appDetails.getAppRatingStats();
   }

   public AppType getType() {
      return appDetails.getType();
   }

   public String getName() {
      return appDetails.getName();
   }

   public InstallStatus getInstallStatus() {
      return appDetails.getInstallStatus();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getDescription() {
      return appDetails.getDescription();
   }

   @JsonInclude
   public List<String> getCategories() {
      return appDetails.getCategories();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getVersion() {
      return appDetails.getVersion();
   }

   @JsonInclude(Include.NON_EMPTY)
   public long getSize() {
      return appDetails.getSize();
   }

   @JsonInclude
   public String getPrice() {
      return appDetails.getPrice();

   }

   @JsonInclude(Include.NON_EMPTY)
   public int getRating() {
      return appDetails.getRating();
   }

   @JsonInclude
   public AppSubType getSubType() {
      return appDetails.getSubType();
   }

   @JsonIgnore
   public List<String> getScreenshots() {
      return appDetails.getScreenshots();
   }

   /**
    * Reads the flag from AppDetails itself. isVisible below reads the entitlement's flag instead.
    */
   @JsonInclude(Include.NON_EMPTY)
   public boolean getVisible() {
      return appDetails.getVisible();
   }

   public boolean isUseAirwatchBrowser() {
      return appDetails.isUseAirwatchBrowser();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getInstallMessage() {
      return appDetails.getInstallMessage();
   }

   @JsonInclude(Include.NON_EMPTY)
   public boolean getMgmtRequired() {
      return appDetails.getMgmtRequired();
   }

   @JsonInclude(Include.NON_EMPTY)
   public boolean isPerDeviceActivationRequired() {
      return appDetails.isPerDeviceActivationRequired();
   }

   /**
    * Exposed as "thinapp" through the is-prefix, though the value comes from
    * isThinappFromAppDetails.
    */
   @JsonInclude(Include.NON_EMPTY)
   public boolean isThinapp() {
      return appDetails.isThinappFromAppDetails();
   }

   /**
    * Null when there is no entitlement. NON_EMPTY then drops it, and it also drops an empty
    * string.
    */
   @JsonInclude(Include.NON_EMPTY)
   public String getVpnAppId() {
      return appDetails.getEntitlement() == null ? null : appDetails.getEntitlement().getVpnAppId();
   }

   @JsonInclude(Include.NON_EMPTY)
   public boolean isThinappPackage() {
      return appDetails.isThinappPackageFromAppDetails();
   }

   @JsonInclude(Include.NON_EMPTY)
   public boolean isApprovalRequired() {
      return appDetails.isApprovalRequired();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getApprovalMessage() {
      return appDetails.getApprovalMessage();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getVersionHash() {
      return appDetails.getVersionHash();
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getPackageFamilyName() {
      return appDetails.getPackageFamilyName();
   }

   /**
    * Null when there is no entitlement. This getter has no annotation, so the mapper's default
    * inclusion applies.
    */
   public String getAppId() {
      return appDetails.getEntitlement() == null ? null : appDetails.getEntitlement().getAppId();
   }

   public boolean isFavorite() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isFavoriteApp();
   }

   /**
    * False when there is no entitlement; otherwise the entitlement's own visibility flag.
    */
   public boolean isVisible() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isVisible();
   }

   public boolean isMgmtRequired() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isMgmtRequired();
   }
   public boolean isMdmManagedAutoDeployed() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isMdmManagedAutoDeployed();
   }

   /**
    * Returns null rather than an empty map when there is no entitlement.
    */
   public Map<String, Object> getOptionalAppInfo() {
      return appDetails.getEntitlement() == null ? null : appDetails.getEntitlement().getOptionalAppInfo();
   }

   /**
    * NON_NULL drops only a missing URL, so an empty launch URL is still written as "".
    */
   @JsonInclude(Include.NON_NULL)
   public String getLaunchUrl() {
      return appDetails.getEntitlement() == null ? null : appDetails.getEntitlement().getLaunchUrl();
   }

   public boolean isResetAllowed() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isResetAllowed();
   }

   public boolean isUsePerAppPassword() {
      return appDetails.getEntitlement() != null && appDetails.getEntitlement().isUsePerAppPassword();
   }

   @JsonInclude(Include.NON_NULL)
   public PasswordVaultAppCredentials getPvAppCredentials() {
      return pvAppCredentials;
   }

   /**
    * Holds the given object as is; callers set it after construction when credentials apply.
    */
   public void setPvAppCredentials(PasswordVaultAppCredentials pvAppCredentials) {
      this.pvAppCredentials = pvAppCredentials;
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getSupportEmail() {
      return this.appDetails.getSupportEmail();
   }

   /**
    * Writes into the wrapped AppDetails, so getSupportEmail and any other holder of that object
    * see the new value.
    */
   public void setSupportEmail(String supportEmail) {
      this.appDetails.setSupportEmail(supportEmail);
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getSupportPhone() {
      return this.appDetails.getSupportPhone();
   }

   public void setSupportPhone(String supportPhone) {
      this.appDetails.setSupportPhone(supportPhone);
   }

   @JsonInclude(Include.NON_EMPTY)
   public String getCreator() {
      return appDetails.getCreator();
   }

   /**
    * Ignored by Jackson, so it is readable only in code.
    */
   @JsonIgnore
   public String getAppKeyAppId() {
      return appKeyAppId;
   }

   public void setAppKeyAppId(String appKeyAppId) {
      this.appKeyAppId = appKeyAppId;
   }

   public boolean isFromCache() {
      return appDetails.isFromCache();
   }

   /**
    * Reads isRequiresApproval, a flag separate from the one behind isApprovalRequired.
    */
   public boolean isApprovalRequiredForMdmApp() {
      return appDetails.isRequiresApproval();
   }

   /**
    * Serialized as "appStateReason", while the value comes from getAppStatusReason.
    */
   @JsonInclude(Include.NON_EMPTY)
   public String getAppStateReason() {
      return appDetails.getAppStatusReason();
   }
   public boolean isLoadFromDbFailed(){return appDetails.isLoadFromDbFailed();}

}
