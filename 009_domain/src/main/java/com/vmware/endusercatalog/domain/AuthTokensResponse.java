/*
 * Holds access and refresh tokens, a lifetime and a token type. Jackson reads them from the
 * snake_case keys named below and creates the object only through the Lombok builder, since the
 * class has no setters or public constructor.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Getter;
import lombok.NonNull;

@Getter
@lombok.Builder(builderClassName = "Builder")
@JsonDeserialize(builder = AuthTokensResponse.Builder.class)
public class AuthTokensResponse {

    @NonNull
    @JsonProperty(value = "access_token")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String accessToken;

    @NonNull
    @JsonProperty(value = "refresh_token")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String refreshToken;

    /**
     * A missing expires_in leaves the builder's long at 0.
     */
    @JsonProperty(value = "expires_in")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final long expiresIn;

    @NonNull
    @JsonProperty(value = "token_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private final String tokenType;


    /**
     * Extra keys in a token reply are ignored rather than rejected.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
