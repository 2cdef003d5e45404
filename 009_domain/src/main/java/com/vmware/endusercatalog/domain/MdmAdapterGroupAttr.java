/*
 * Immutable, serializable adapter group attributes: a group id, an API key and an optional
 * awDomain. They are built directly through Builder, or parsed from a JSON node via
 * asMdmAdapterGroupAttributesBuilder and then Builder.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Optional;

public class MdmAdapterGroupAttr implements Serializable {
  /**
   * JSON field names read by the node-based constructor.
   */
  static final String GROUP_ID_NAME = "groupId";
  static final String API_KEY_NAME = "apiKey";
  static final String AIRWATCH_DOMAIN_NAME = "awDomain";
  private static final long serialVersionUID = 966325986706366232L;

  private final String groupId;
  private final String apiKey;
  private final String awDomain;

  public MdmAdapterGroupAttr(JsonNode attributes) {
    this(asMdmAdapterGroupAttributesBuilder(attributes));
  }

  /**
   * The Builder path applies no lowercasing, so values passed there are stored exactly as given.
   */
  public MdmAdapterGroupAttr(Builder builder) {
    this.groupId = builder.groupId;
    this.apiKey = builder.apiKey;
    this.awDomain = builder.awDomain;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getAwDomain() {
    return awDomain;
  }

  private static Builder asMdmAdapterGroupAttributesBuilder(JsonNode attributes) {
    String groupId = AdapterAttributes.getValueFromJsonNode(attributes, GROUP_ID_NAME);
    // The API key is lowercased, but the group id is kept as read; awDomain, read through the
    // optional accessor, is lowercased when present and stays null otherwise.
    String apiKey = AdapterAttributes.getValueFromJsonNode(attributes, API_KEY_NAME).toLowerCase();
    Optional<String> airwatchDomainOptional =
        Optional.ofNullable(AdapterAttributes.getOptionalValueFromJsonNode(attributes,
            AIRWATCH_DOMAIN_NAME));
    final String awDomain = airwatchDomainOptional.map(String::toLowerCase).orElse(null);

    return new Builder(groupId, apiKey).withAWDomain(awDomain);
  }

  public static class Builder {
    private final String groupId;
    private final String apiKey;
    private String awDomain;

    public Builder(String groupId, String apiKey) {
      this.groupId = groupId;
      this.apiKey = apiKey;
    }

    public Builder withAWDomain(String awDomain) {
      this.awDomain = awDomain;
      return this;
    }

    public MdmAdapterGroupAttr build() {
      return new MdmAdapterGroupAttr(this);
    }
  }
}
