/*
 * Carries a list of app ids, a user locale and per-app metadata keyed by string, as a plain value
 * that Jackson writes and reads. Null fields, and empty lists or maps, are left out when it is
 * serialized.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonDeserialize
public class UserEntitlementsData {

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private List<String> appIds;

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Locale userLocale;

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Map<String, PersistableAppMetaData> appMetaData;

  @SuppressFBWarnings(justification = "generated code")
  public UserEntitlementsData(
      List<String> appIds,
      Locale userLocale,
      Map<String, PersistableAppMetaData> appMetaData) {
    this.appIds = appIds;
    this.userLocale = userLocale;
    this.appMetaData = appMetaData;
  }

  /**
   * The no-argument form leaves all three fields null and gives Jackson an instance to create when
   * reading JSON.
   */
  @SuppressFBWarnings(justification = "generated code")
  public UserEntitlementsData() {}

  @SuppressFBWarnings(justification = "generated code")
  public List<String> getAppIds() {
    return appIds;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Locale getUserLocale() {
    return userLocale;
  }

  @SuppressFBWarnings(justification = "generated code")
  public Map<String, PersistableAppMetaData> getAppMetaData() {
    return appMetaData;
  }
}
