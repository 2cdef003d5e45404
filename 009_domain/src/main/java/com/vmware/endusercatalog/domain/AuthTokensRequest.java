/*
 * Carries a token with a device identifier and device type. It is built through a Lombok builder,
 * which Jackson also uses to read JSON.
 */
package com.vmware.endusercatalog.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@lombok.Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
@JsonDeserialize(builder = AuthTokensRequest.Builder.class)
public class AuthTokensRequest {

    /**
     * NON_EMPTY drops a null or empty string from serialized JSON, so a request holding only a
     * token writes just that one property.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String token;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String deviceUdid;

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private String deviceType;


    /**
     * Lombok fills this empty builder. withPrefix "" lets Jackson call methods like token(...),
     * and unknown JSON keys are skipped instead of failing.
     */
    @JsonPOJOBuilder(withPrefix = "")
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {
    }
}
