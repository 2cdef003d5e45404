/*
 * App labels with lowercase names; only NEW needs app metadata.
 */
package com.vmware.endusercatalog.domain;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum LabelType {
  NEW("new"),
  RECENT("recent"),
  POPULAR("popular");

  /**
   * Filled by the static block once all constants exist, so getLabelType("recent") returns RECENT,
   * while "RECENT" or any unknown name returns null.
   */
  private static final Map<String, LabelType> LABEL_TYPES = new HashMap<>();

  static {
    EnumSet<LabelType> labelTypes = EnumSet.allOf(LabelType.class);
    labelTypes.forEach(labelType -> LABEL_TYPES.put(labelType.name, labelType));
  }

  private final String name;

  LabelType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public boolean needsAppMetaData() {
    return this == LabelType.NEW;
  }

  public static LabelType getLabelType(String name) {
    return LABEL_TYPES.get(name);
  }
}
