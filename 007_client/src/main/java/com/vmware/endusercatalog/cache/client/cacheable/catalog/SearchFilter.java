package com.vmware.endusercatalog.cache.client.cacheable.catalog;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.springframework.util.StringUtils;

/**
 * Holds the app search criteria. Defines different attributes on which apps can be filtered while
 * searching for them. These attributes form the primary cache keys used to store the result of an
 * API call.
 *
 */
public class SearchFilter {

  /**
   * These values form cache keys, so any normalisation here decides which requests share a cached
   * result.
   */
  private final Optional<String> searchBy;
  private final Optional<String> category;
  private final Optional<String> appType;
  private final Optional<String> label;
  private final boolean favoriteApps;
  private final boolean installedApps;
  private final boolean launchableApps;
  private final boolean visibleApps;
  private final boolean thinAppPackages;
  private final boolean thinApps;
  private final boolean mdmManagedAutoDeployed;
  /**
   * This is the only mutable field. It is not taken from the builder, and only the setter changes
   * it after construction.
   */
  private boolean skipCategoryApps;
  private final boolean searchByDescription;
  private final boolean nativeApps;
  private final boolean excludeVirtualApps;
  private final boolean hideHubApp;

  public SearchFilter(Builder builder) {
    // Throws IllegalArgumentException rather than NullPointerException for a null builder.
    Preconditions.checkArgument(builder != null, "Builder cannot be null");
    // searchBy, category and label go through the same WebUtils helper, while appType takes its
    // own path below.
    this.searchBy = WebUtils.getTrimmedLowerCaseOptionalParamValue(builder.searchBy);
    this.category = WebUtils.getTrimmedLowerCaseOptionalParamValue(builder.category);
    // A null, empty or whitespace-only appType becomes empty. Any other value is kept as given,
    // without trimming or case change.
    this.appType = StringUtils.hasText(builder.appType) ? Optional.of(builder.appType)
        : Optional.empty();
    this.label = WebUtils.getTrimmedLowerCaseOptionalParamValue(builder.label);
    this.favoriteApps = builder.favorite;
    this.installedApps = builder.installed;
    this.launchableApps = builder.launchable;
    this.visibleApps = builder.visible;
    this.thinAppPackages = builder.thinAppPackages;
    this.thinApps = builder.thinApps;
    this.mdmManagedAutoDeployed = builder.mdmManagedAutoDeployed;
    this.searchByDescription = builder.searchByDescription;
    this.excludeVirtualApps = builder.excludeVirtualApps;
    // Always false when built, whatever the builder holds. Callers that need it must call
    // setSkipCategoryApps afterwards.
    this.skipCategoryApps = false;
    this.nativeApps = builder.nativeApps;
    this.hideHubApp = builder.hideHubApp;
  }

  public Optional<String> getSearchBy() {
    return searchBy;
  }

  public Optional<String> getCategory() {
    return category;
  }

  public Optional<String> getAppType() {
    return appType;
  }

  public Optional<String> getLabel() {
    return label;
  }

  public boolean isFavoriteApps() {
    return favoriteApps;
  }

  /**
   * Returns whether the user apps are being searched, which are the installed, launchable and
   * visible apps.
   *
   * @return true if search is for user apps
   */
  public boolean isLauncherApps() {
    // All three flags must be set. Setting only installed or only launchable gives false here.
    return installedApps && launchableApps && visibleApps;
  }

  /**
   * Returns whether the search results are only for thin app packages
   *
   * @return true if search is only for thin app packages
   */
  public boolean isThinAppPackages() {
    return thinAppPackages;
  }

  /**
   * Returns whether the app is managed and auto deployed by an MDM solution
   *
   * @return true if app is MDM managed and auto deployed
   */
  public boolean isMdmManagedAutoDeployed() {
    return mdmManagedAutoDeployed;
  }

  /**
   * Returns whether the search results are only for thin apps (= Apps with only app binaries
   * downloaded / "thin" downloaded).
   *
   * @return true if search is only for thin apps
   */
  public boolean isThinApps() {
    return thinApps;
  }

  /**
   * Changing this after the filter has been used changes its toString but not the other key
   * fields.
   */
  public void setSkipCategoryApps(boolean skipCategoryApps) {
    this.skipCategoryApps = skipCategoryApps;
  }

  public boolean skipCategoryApps() {
    return skipCategoryApps;
  }

  /**
   * @return true if to search by description
   */
  public boolean isSearchByDescription() {
    return searchByDescription;
  }

  public boolean isNativeApps() {
    return nativeApps;
  }

  public boolean isExcludeVirtualApps() {
    return excludeVirtualApps;
  }

  public boolean isHideHubApp() {
    return hideHubApp;
  }

  @Override
  @SuppressFBWarnings(justification = "generated code")
  public String toString() {
    // Prints installed, launchable and visible separately, because isLauncherApps collapses them
    // into one value.
    return "SearchFilter(searchBy=" + getSearchBy() + ", category=" + getCategory() + ", appType=" + getAppType()
        + ", label=" + getLabel() + ", favoriteApps=" + isFavoriteApps() + ", installedApps=" + installedApps
        + ", launchableApps=" + launchableApps + ", visibleApps=" + visibleApps + ", thinAppPackages="
        + isThinAppPackages() + ", thinApps=" + isThinApps() + ", mdmManagedAutoDeployed="
        + isMdmManagedAutoDeployed() + ", skipCategoryApps=" + skipCategoryApps + ", searchByDescription="
        + isSearchByDescription() + ", nativeApps=" + isNativeApps() + ", excludeVirtualApps="
        + isExcludeVirtualApps() + ", hideHubApp=" + isHideHubApp() + ")";
  }

  /**
   * Unset strings stay null, and unset flags stay false. Every build() creates a new filter, so
   * one builder may be reused.
   */
  public static class Builder {

    private String searchBy;
    private boolean searchByDescription;
    private String category;
    private String appType;
    private String label;
    private boolean favorite;
    private boolean installed;
    private boolean launchable;
    private boolean visible;
    private boolean thinAppPackages;
    private boolean thinApps;
    private boolean mdmManagedAutoDeployed;
    private boolean nativeApps;
    private boolean excludeVirtualApps;
    private boolean hideHubApp;

    public Builder withSearchBy(String searchBy) {
      this.searchBy = searchBy;
      return this;
    }

    public Builder withSearchByDescription(boolean searchByDescription) {
      this.searchByDescription = searchByDescription;
      return this;
    }

    public Builder withCategory(String category) {
      this.category = category;
      return this;
    }

    public Builder withAppType(String appType) {
      this.appType = appType;
      return this;
    }

    public Builder withLabel(String label) {
      this.label = label;
      return this;
    }

    /**
     * Flag setters like this one can only turn a flag on. Once set, it cannot be cleared on the
     * same builder.
     */
    public Builder withFavoriteApps() {
      this.favorite = true;
      return this;
    }

    public Builder withInstalledApps() {
      this.installed = true;
      return this;
    }

    public Builder withLaunchableApps() {
      this.launchable = true;
      return this;
    }

    public Builder withVisibleApps() {
      this.visible = true;
      return this;
    }

    /**
     * thinAppPackages and thinApps exclude each other; whichever setter is called last wins.
     */
    public Builder withThinAppPackages() {
      this.thinAppPackages = true;
      this.thinApps = false;
      return this;
    }

    public Builder withThinApps() {
      this.thinApps = true;
      this.thinAppPackages = false;
      return this;
    }

    public Builder withNativeApps() {
      this.nativeApps = true;
      return this;
    }

    /**
     * Unlike the flag setters, this takes a boolean, so it can also reset the value to false.
     */
    public Builder withMdmManagedAutoDeployed(boolean mdmManagedAutoDeployed) {
      this.mdmManagedAutoDeployed = mdmManagedAutoDeployed;
      return this;
    }

    public Builder withExcludeVirtualApps() {
      this.excludeVirtualApps = true;
      return this;
    }

    public Builder withHideHubApp() {
      this.hideHubApp = true;
      return this;
    }

    public SearchFilter build() {
      return new SearchFilter(this);
    }
  }
}
