/*
 * Holds the settings for connecting to and authenticating with the AirWatch API: service URLs, API
 * key, organization group, a client certificate and its private key password. Instances come from
 * the nested Builder, which Jackson also uses when deserializing by calling its with-prefixed
 * methods and then build(). Every field except the certificate is final, so only the certificate
 * can be replaced after construction, through setCertificate. On serialization null or empty
 * values are left out, and the certificate's Base64 body stays out of JSON while its metadata map
 * is written.
 */
package com.vmware.endusercatalog.domain.mdm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration in order to connect to and authenticate with AirWatch.
 *
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = AirWatchConfig.Builder.class)
public class AirWatchConfig implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 8390839274998634382L;

    public static final String PASSWORD_MASK = "__PASSWORD_MASK__";

    @JsonProperty
    private final String apiServicesUrl;

    @JsonProperty
    private final String deviceServicesUrl;

    @JsonProperty
    private final String apiKey;

    @JsonProperty
    private final String organizationGroupId;

    /**
     * Not final, unlike the other fields, so setCertificate can swap it after construction.
     */
    @JsonProperty
    private Certificate certificate;

    @JsonProperty
    private final String privateKeyPassword;

    /**
     * Copies each builder value as is; nothing is validated, so any field may end up null.
     */
    public AirWatchConfig(final Builder builder) {
        this.apiServicesUrl = builder.apiServicesUrl;
        this.deviceServicesUrl = builder.deviceServicesUrl;
        this.apiKey = builder.apiKey;
        this.organizationGroupId = builder.organizationGroupId;
        this.certificate = builder.certificate;
        this.privateKeyPassword = builder.privateKeyPassword;
    }

    public String getApiServicesUrl() {
        return apiServicesUrl;
    }

    public String getDeviceServicesUrl() {
        return deviceServicesUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getOrganizationGroupId() {
        return organizationGroupId;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(final Certificate certificate) {
        this.certificate = certificate;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    /**
     * Builder class for {@link AirWatchConfig}.
     */
    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder {

        /**
         * Staging values; each with-method overwrites one and returns the same builder, so when a
         * setter is called twice the last value wins.
         */
        private String apiServicesUrl;
        private String deviceServicesUrl;
        private String apiKey;
        private String organizationGroupId;
        private Certificate certificate;
        private String privateKeyPassword;

        public Builder withApiServicesUrl(final String apiServicesUrl) {
            this.apiServicesUrl = apiServicesUrl;
            return this;
        }

        public Builder withDeviceServicesUrl(final String deviceServicesUrl) {
            this.deviceServicesUrl = deviceServicesUrl;
            return this;
        }

        public Builder withApiKey(final String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder withOrganizationGroupId(final String organizationGroupId) {
            this.organizationGroupId = organizationGroupId;
            return this;
        }

        public Builder withCertificate(final Certificate certificate) {
            this.certificate = certificate;
            return this;
        }

        public Builder withPrivateKeyPassword(final String privateKeyPassword) {
            this.privateKeyPassword = privateKeyPassword;
            return this;
        }

        /**
         * Creates AirWatchConfig.
         *
         * @return AirWatchConfig.
         */
        public AirWatchConfig build() {
            // Each call returns a new instance, but the Certificate reference is shared with the
            // builder, so later changes to that certificate show in every instance built from it.
            return new AirWatchConfig(this);
        }

    }

    /**
     * Inner class representing certificate and associated metadata.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Certificate implements Serializable {

        private static final long serialVersionUID = 8390839216384034382L;

        /**
         * Key names for metadata entries; withMetadata accepts any string key, not only these.
         */
        public static final String KEY_ISSUER = "Issuer";
        public static final String KEY_VALID_FROM = "Valid-From";
        public static final String KEY_VALID_TO = "Valid-To";
        public static final String KEY_THUMBPRINT = "Thumbprint";

        /**
         * Excluded from JSON in both directions, so a deserialized Certificate has a null Base64
         * body until withBase64EncodedCert is called.
         */
        @JsonIgnore
        private String base64EncodedCert;

        /**
         * Created empty with each Certificate; withMetadata puts into it, so a repeated key
         * replaces the earlier value.
         */
        private final Map<String, String> metadata = new HashMap<>();

        public Certificate withMetadata(final String key, final String value) {
            this.metadata.put(key, value);
            return this;
        }

        public Certificate withBase64EncodedCert(final String base64EncodedCert) {
            this.base64EncodedCert = base64EncodedCert;
            return this;
        }

        public String getBase64EncodedCert() {
            return base64EncodedCert;
        }

        /**
         * Returns the live map, not a copy, so callers can change the certificate's metadata
         * through it.
         */
        public Map<String, String> getMetadata() {
            return metadata;
        }

    }

}
