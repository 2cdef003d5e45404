/*
 * Request body listing the managed apps to install.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InstallManagedApps implements Serializable {

  private static final long serialVersionUID = -884398423238061375L;

  private final List<AppKey> appKeys = new ArrayList<>();

  @JsonCreator
  public InstallManagedApps(@JsonProperty("appIds") List<String> appIds) {
    // A null or empty appIds leaves the key list empty, not null; otherwise each id becomes an
    // AppKey, in order.
    if (Objects.nonNull(appIds) && !appIds.isEmpty()) {
      appIds.forEach(appId -> appKeys.add(AppKey.createAppKey(appId)));
    }
  }

  public List<AppKey> getAppKeys() {
    return appKeys;
  }
}
