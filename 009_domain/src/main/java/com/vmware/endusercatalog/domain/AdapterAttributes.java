/*
 * Holds an adapter's optional URL together with its adapter type, which every constructor requires
 * to be non-null. The JsonNode constructor reads the "url" field, the String constructor takes the
 * URL directly, and the type-only constructor leaves it null. Protected helpers read text or
 * nested maps out of a JSON object for subclasses. Lombok builds getters, toString, and
 * equals/hashCode over the fields without calling the superclass.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.utils.JsonUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
public class AdapterAttributes implements Serializable {

  public static final String URL_NAME = "url";
  private static final String ADAPTER_TYPE_IS_NULL = "Adapter type is null";

  private static final long serialVersionUID = 8088455621985350878L;
  private String url;

  @Getter
  @JsonIgnore
  private final AdapterType adapterType;

  public AdapterAttributes(JsonNode attributes, AdapterType adapterType) {
    Preconditions.checkArgument(attributes != null, "Adapter attributes are null.");
    // An absent key gives a null url, but a key present with JSON null gives a NullNode, whose
    // asText is the string "null".
    this.url = getOptionalValueFromJsonNode(attributes, URL_NAME);

    Preconditions.checkArgument(adapterType != null, ADAPTER_TYPE_IS_NULL);
    this.adapterType = adapterType;
  }

  public AdapterAttributes(String url, AdapterType adapterType) {
    this.url = url;

    Preconditions.checkArgument(adapterType != null, ADAPTER_TYPE_IS_NULL);
    this.adapterType = adapterType;
  }

  public AdapterAttributes(AdapterType adapterType) {
    Preconditions.checkArgument(adapterType != null, ADAPTER_TYPE_IS_NULL);
    this.adapterType = adapterType;
  }

  /**
   * For required attributes: an absent key throws IllegalArgumentException, for example "Attribute
   * url value is missing."; a present non-text value is turned into text, so the number 5 becomes
   * "5".
   */
  protected static String getValueFromJsonNode(JsonNode attributes, String attribute) {
    JsonNode jsonNode = attributes.get(attribute);
    if (jsonNode == null) {
      throw new IllegalArgumentException(String.format("Attribute %s value is missing.", attribute));
    }
    return jsonNode.asText();
  }

  protected static String getOptionalValueFromJsonNode(JsonNode attributes, String attribute) {
    JsonNode jsonNode = attributes.get(attribute);
    if (jsonNode == null) {
      return null;
    }
    return jsonNode.asText();
  }

  /**
   * Returns an empty Optional only when JsonUtils returns null; unlike the other helpers this is
   * an instance method.
   */
  protected Optional<Map<String, String>> getOptionalObjectFromJsonNode(JsonNode attributes, String attribute) {

    return Optional.ofNullable(JsonUtils.convertJsonNodeToMap(attributes.get(attribute), String.class, String.class));
  }
}
