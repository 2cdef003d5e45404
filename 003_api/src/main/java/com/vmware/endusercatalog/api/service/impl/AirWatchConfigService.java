/*
 * Turns a tenant's MDM adapter attributes into an AirWatchConfig for display, with secrets hidden.
 * getConfiguration looks up the attributes, and asAirWatchConfig copies URLs, organization group
 * and certificate metadata. Along the way it masks the API key and replaces the private key
 * password with a fixed marker. A tenant without MDM attributes yields a config built from an
 * empty builder.
 */
package com.vmware.endusercatalog.api.service.impl;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.api.service.InvalidAirWatchCertificateException;
import com.vmware.endusercatalog.domain.mdm.AirWatchConfig;
import com.vmware.endusercatalog.domain.mdm.MdmAdapterAttributes;
import com.vmware.endusercatalog.repositories.TenantAdapters;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AirWatchConfigService {

    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AirWatchConfigService.class);

    public static final String API_KEY_MASK = "*******";
    /**
     * Count of leading characters kept visible by generateMaskedApiKey, and the most trailing
     * characters it can keep.
     */
    public static final int MIN_LENGTH_TO_MASK_API_KEY = 5;
    /**
     * Named null returned by getMdmAttributes when the tenant has no MDM attributes.
     */
    private static final MdmAdapterAttributes AW_NOT_CONFIGURED = null;

    /**
     * Obtain tenant's AirWatch configuration.
     * Note that the API key and the private key password are returned masked.
     *
     * @param tenantAdapters tenant details configured as an IDP
     * @return a {@link AirWatchConfig} instance containing the configuration
     */
    public AirWatchConfig getConfiguration(TenantAdapters tenantAdapters) {
        MdmAdapterAttributes mdmAttrs = getMdmAttributes(tenantAdapters);
        return asAirWatchConfig(tenantAdapters.getTenantId(), mdmAttrs);
    }

    private AirWatchConfig asAirWatchConfig(String tenantId, MdmAdapterAttributes mdmAttrs) {
        AirWatchConfig.Builder builder = new AirWatchConfig.Builder();
        if (Objects.nonNull(mdmAttrs)) {
            // The real private key password is never copied; the fixed marker string is set
            // whatever the stored value is.
            builder
                    .withApiServicesUrl(mdmAttrs.getUrl())
                    .withDeviceServicesUrl(mdmAttrs.getDeviceServicesUrl())
                    .withApiKey(generateMaskedApiKey(mdmAttrs.getApiKey()))
                    .withOrganizationGroupId(mdmAttrs.getOrganizationGroupId())
                    .withCertificate(getCertificate(tenantId, mdmAttrs))
                    .withPrivateKeyPassword("__PASSWORD_MASK__");
        }
        return builder.build();
    }

    protected String generateMaskedApiKey(String actualKey) {
        // hasText rejects null, empty and whitespace-only keys with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.hasText(actualKey), "API Key can't be null or empty");
        // Keys of five characters or fewer are returned unchanged.
        if ((actualKey.length() <= MIN_LENGTH_TO_MASK_API_KEY)) {
            return actualKey;
        }
        final StringBuilder maskedKey = new StringBuilder()
                .append(actualKey.substring(0, MIN_LENGTH_TO_MASK_API_KEY))
                .append(API_KEY_MASK);
        // The suffix starts no earlier than index 12 (5 visible plus 7 mask), so it never overlaps
        // the prefix: a 20-character key becomes its first 5 characters, seven asterisks and its
        // last 5 (from index 15), a 14-character key keeps only its last 2, and a 10-character key
        // gets no suffix.
        if (actualKey.length() > MIN_LENGTH_TO_MASK_API_KEY + API_KEY_MASK.length()) {
            int suffixStartIndex = Math.max(MIN_LENGTH_TO_MASK_API_KEY + API_KEY_MASK.length(),
                    actualKey.length() - MIN_LENGTH_TO_MASK_API_KEY);
            maskedKey.append(actualKey.substring(suffixStartIndex));
        }
        return maskedKey.toString();
    }

    private AirWatchConfig.Certificate getCertificate(String tenantId, MdmAdapterAttributes mdmAttrs) {
        try {
            // Any exception raised while reading the certificate fields is logged with the tenant
            // id and rethrown as InvalidAirWatchCertificateException.
            return new AirWatchConfig.Certificate()
                    .withMetadata("Issuer", mdmAttrs.getCertificateIssuer())
                    .withMetadata("Valid-From", mdmAttrs.getCertificateValidFrom())
                    .withMetadata("Valid-To", mdmAttrs.getCertificateValidTo())
                    .withMetadata("Thumbprint", mdmAttrs.getCertificateThumbprint());
        }
        catch (Exception e) {
            LOGGER.error("Failed to extract metadata from AirWatch certificate of tenant {}.", tenantId, e);
            throw new InvalidAirWatchCertificateException(e, tenantId);
        }
    }

    private MdmAdapterAttributes getMdmAttributes(TenantAdapters tenantAdapters) {
        // Yields null when the tenant has no MDM attributes; asAirWatchConfig treats that as not
        // configured.
        return tenantAdapters.getAttributesOptional(MdmAdapterAttributes.class)
                .orElse(AW_NOT_CONFIGURED);
    }
}
