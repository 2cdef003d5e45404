/*
 * Holds the connection attributes of an Okta adapter: the inherited url plus an API key and a user
 * search parameter. The JSON constructor reads both extra values from the node under the key names
 * in the public constants, then rejects a blank url, key or parameter. The string constructor
 * takes the values directly. Jackson writes the two fields, and null values are left out of the
 * output.
 */
package com.vmware.endusercatalog.domain.okta;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OktaAdapterAttributes extends AdapterAttributes {

    private static final long serialVersionUID = 8390654508998634382L;

    /**
     * These key names are looked up in the attribute JSON and are also quoted in the error
     * messages.
     */
    public static final String API_KEY_NAME = "apiKey";
    public static final String USER_SEARCH_PARAM = "userSearchParam";

    @JsonProperty
    private final String apiKey;
    @JsonProperty
    private final String userSearchParam;

    public OktaAdapterAttributes(JsonNode attributes) {
        super(attributes, AdapterType.OKTA);
        this.apiKey = getValueFromJsonNode(attributes, API_KEY_NAME);
        this.userSearchParam = getValueFromJsonNode(attributes, USER_SEARCH_PARAM);
        // The checks run only after every field is assigned, because getUrl and the getters read
        // the stored values; any failed check throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.getUrl()), "Attribute url value is missing.");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.getApiKey()), "Attribute " + OktaAdapterAttributes.API_KEY_NAME
                + " value is missing.");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.getUserSearchParam()), "Attribute " + OktaAdapterAttributes.USER_SEARCH_PARAM
                + " value is missing.");
    }

    public OktaAdapterAttributes(String url, String apiKey, String userSearchParam) {
        super(url, AdapterType.OKTA);
        this.apiKey = apiKey;
        this.userSearchParam = userSearchParam;
        // Spring's isEmpty rejects only null or "", so a whitespace-only key or parameter passes
        // here, although the JSON constructor's isNotBlank checks would reject it.
        if (org.springframework.util.StringUtils.isEmpty(apiKey)) {
            throw new IllegalArgumentException("Attribute value is missing for " + API_KEY_NAME);
        }
        if (org.springframework.util.StringUtils.isEmpty(userSearchParam)) {
            throw new IllegalArgumentException("Attribute value is missing for " + USER_SEARCH_PARAM);
        }
    }
}
