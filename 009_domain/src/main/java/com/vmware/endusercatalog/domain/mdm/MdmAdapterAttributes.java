/*
 * Holds the connection and credential settings for an MDM adapter, read from a JSON attribute node
 * or supplied through the nested Builder, and turns them into HTTP authorization header values.
 * Construction validates the credentials: exactly one of certificate-based or basic credentials
 * must be present. The certificate path loads a private key and certificate from a base64 PKCS12
 * payload or from the Windows root store, then checks the certificate's validity period. An
 * optional map from domain names to per-group attribute lists lets getApiKey and
 * getAirwatchDomainName pick group-specific values, once the caller has set the domain, group and
 * directory context. Version-gated feature checks compare the mutable productVersion against fixed
 * thresholds.
 */
package com.vmware.endusercatalog.domain.mdm;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.endusercatalog.domain.AdapterAttributes;
import com.vmware.endusercatalog.domain.AdapterType;
import com.vmware.endusercatalog.domain.MdmAdapterGroupAttr;
import com.vmware.horizon.security.SecurityProviderHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.springframework.util.StringUtils;

/**
 * Equality and hashing leave out the loaded key material and the per-request context (domain,
 * group, directory). Two instances built from the same configuration therefore compare equal even
 * after different context setters have run. toString also skips the key material, the context and
 * the two lookup functions.
 */
@EqualsAndHashCode(callSuper = true, exclude = {"certificate", "privateKey", "authenticationType", "domainName",
        "groupId", "directoryName"})
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString(exclude = {"certificate", "privateKey", "authenticationType", "domainName", "groupId", "directoryName",
        "deriveMdmAdapterGroupAttrPropertyFunction", "getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction"})
public class MdmAdapterAttributes extends AdapterAttributes {

    private static final long serialVersionUID = 8390654508998634382L;

    // Product version thresholds used by the feature checks below; each is compared component by
    // component in isMdmVersionEqualOrAbove.
    private static final String MDM_V_9_2 = "9.2";
    private static final String MDM_V_9_2_2 = "9.2.2";
    static final String MDM_V_18_10 = "18.10";
    static final String MDM_V_18_11 = "18.11";

    // JSON attribute names read by asMdmAdapterAttributesBuilder; GROUPMAPS names the
    // domain-to-group map object.
    static final String ORGANIZATION_GROUP_ID = "organizationGroupId";
    static final String BASE_64_ENCODED_CERT = "base64EncodedCert";
    static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";
    static final String ACCESS_ID_NAME = "accessId";
    static final String SECRET_NAME = "secret";
    public static final String USE_WINDOWS_KEY_STORE = "useWindowsKeyStore";
    static final String GROUPMAPS = "domainOGMaps";
    static final String PRODUCT_VERSION = "productVersion";
    static final String DEVICE_SERVICES_URL = "deviceServicesUrl";

    /**
     * CMS authentication header value prefix.
     */
    public static final String CMSURL_1 = "CMSURL`1 ";

    public static final String USER_NAME = "userName";

    /**
     * API key attribute name.
     */
    public static final String API_KEY_NAME = "apiKey";

    // Key store type and provider for the Windows path, plus the alias under which both the
    // certificate and the private key are looked up there.
    private static final String WINDOWS_ROOT = "Windows-ROOT";
    private static final String SUN_MS_CAPI = "SunMSCAPI";
    private static final String AW_END_USER_CATALOG_ROOT = "AW End User Catalog Root";
    // Digest used only for the certificate thumbprint, not for the CMS signature, which uses
    // SHA512withRSA.
    private static final String CMS_CERTIFICATE_HASH_ALGORITHM = "SHA-1";
    // Same layout as Date.toString, but pinned to the US locale and UTC so the output does not
    // depend on the host's settings.
    private static final String CERT_VALIDITY_DATE_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static final String CERT_VALIDITY_DATE_TIME_ZONE = "UTC";

    // parentGroupId template property name.
    public static final String PARENT_GROUP_ID = "parentGroupId";

    // locationGroupId template property name.
    public static final String LOCATION_GROUP_ID_TEMPLATE_NAME = "locationGroupId";

    // eulaContentId template property name.
    public static final String EULA_CONTENT_ID_TEMPLATE_NAME = "eulaContentId";

    // deviceId template property name.
    public static final String DEVICE_ID_TEMPLATE_NAME = "deviceId";

    @JsonProperty
    private final String apiKey;

    @JsonProperty
    private final String organizationGroupId;

    @JsonProperty
    private final String base64EncodedCert;

    @JsonProperty
    private final String privateKeyPassword;

    @JsonProperty
    private final String accessId;

    @JsonProperty
    private final String secret;

    // Domain name to the list of group attribute entries for that domain; null when the JSON has
    // no such map or it is empty, so callers must treat null as "single group setup".
    @JsonProperty
    private final Map<String, List<MdmAdapterGroupAttr>> domainOGMaps;

    // Mutable after construction; every version-gated check reads it on each call, so setting it
    // changes their results immediately.
    @JsonProperty
    private String productVersion;

    @JsonProperty
    private String deviceServicesUrl;

    @JsonProperty
    private final boolean useWindowsKeyStore;

    // Populated only by extractCertificateDetails during construction, and only for CMS
    // authentication; it stays null for BASIC, so the certificate getters require a CMS-configured
    // instance.
    @JsonIgnore
    private X509Certificate certificate;

    @JsonIgnore
    private PrivateKey privateKey;

    @JsonIgnore
    private final MdmAuthenticationType authenticationType;

    // Per-request context fields: they are set only through setters that ignore blank input, and
    // until they are set the group-specific lookups fall back to instance-level values.
    @JsonIgnore
    private String domainName;

    @JsonIgnore
    private String groupId;

    @JsonIgnore
    private String directoryName;

    // Given a group attribute list and a group id, returns the chosen property of the first entry
    // whose group id matches and whose property has text. Entries with a matching id but a blank
    // property are skipped, so a later duplicate entry for the same group can still supply the
    // value.
    private final transient BiFunction<
            Pair<List<MdmAdapterGroupAttr>, String>, Function<MdmAdapterGroupAttr, String>, Optional<String>
            > deriveMdmAdapterGroupAttrPropertyFunction =
            (mdmAdapterGroupAttrsAndGroupPair, getMdmAdapterGroupAttrPropertyFunction) ->
                    mdmAdapterGroupAttrsAndGroupPair.getLeft()
                            .stream()
                            .filter(mdmAdapterGroupAttr ->
                                    mdmAdapterGroupAttr.getGroupId().equals(mdmAdapterGroupAttrsAndGroupPair.getRight())
                                            && StringUtils.hasText(getMdmAdapterGroupAttrPropertyFunction.apply(mdmAdapterGroupAttr)))
                            .map(getMdmAdapterGroupAttrPropertyFunction::apply)
                            .findFirst()
                            .map(Optional::of)
                            .orElseGet(Optional::empty);

    // Looks up the domain or directory key in domainOGMaps and delegates to the function above. It
    // returns empty when the map is null or empty, when either the key or the group id is blank,
    // or when the key is absent. The key is matched exactly, so callers lower-case it to match the
    // keys stored by getOptionalMapFromJsonNode.
    private final transient BiFunction<
            Function<MdmAdapterGroupAttr, String>, Pair<String, String>, Optional<String>
            > getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction =
            (getMdmAdapterGroupAttrPropertyFunction, domainOrDirectoryAndGroupPair) ->
                    Optional.ofNullable(getDomainOGMaps())
                            .filter(orgMap ->
                                    !orgMap.isEmpty()
                                            && StringUtils.hasText(domainOrDirectoryAndGroupPair.getLeft())
                                            && StringUtils.hasText(domainOrDirectoryAndGroupPair.getRight())
                                            && orgMap.containsKey(domainOrDirectoryAndGroupPair.getLeft()))
                            .flatMap(orgMap -> deriveMdmAdapterGroupAttrPropertyFunction.apply(
                                    Pair.of(orgMap.get(domainOrDirectoryAndGroupPair.getLeft()),
                                            domainOrDirectoryAndGroupPair.getRight()),
                                    getMdmAdapterGroupAttrPropertyFunction))
                            .map(Optional::of)
                            .orElseGet(Optional::empty);

    /**
     * Constructor.
     *
     * @param attributes MDM adapter attributes.
     */
    public MdmAdapterAttributes(final JsonNode attributes) {
        // Parsing runs first and the resulting builder goes through the same validating
        // constructor as Builder.build().
        this(MdmAdapterAttributes.asMdmAdapterAttributesBuilder(attributes));
    }

    // All validation happens here, so any failure surfaces as an IllegalArgumentException from the
    // constructor or from build().
    public MdmAdapterAttributes(final MdmAdapterAttributes.Builder builder) {
        super(builder.url, AdapterType.MDM);

        // The credential fields must be assigned before deriveAuthType runs, because it reads them
        // and loads the key material from them.
        apiKey = builder.apiKey;
        organizationGroupId = builder.organizationGroupId;
        base64EncodedCert = builder.base64EncodedCert;
        privateKeyPassword = builder.privateKeyPassword;
        useWindowsKeyStore = builder.useWindowsKeyStore;
        accessId = builder.accessId;
        secret = builder.secret;
        domainOGMaps = builder.domainOGMaps;
        // Authentication is derived before the url check. A payload that has neither credentials
        // nor a url therefore fails with the auth-details message, not the url message.
        authenticationType = deriveAuthType();
        checkArgument(isNotBlank(getUrl()), "Attribute url value is missing.");
        // These two are assigned after validation; deriveAuthType does not read them.
        productVersion = builder.productVersion;
        deviceServicesUrl = builder.deviceServicesUrl;
    }

    // Tries the domain name first, then the lower-cased directory name, each paired with the
    // current group id. If neither yields a non-blank key it returns the instance-level apiKey.
    // Example: with domainName "corp" and groupId "g1", a "corp" entry for g1 that has an api key
    // wins; otherwise the directory is tried, and then the default key.
    public String getApiKey() {
        final Function<MdmAdapterGroupAttr, String> apiKeyGroupAttr = MdmAdapterGroupAttr::getApiKey;
        return getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction.apply(
                apiKeyGroupAttr,
                Pair.of(getDomainName(), getGroupId()))
                .orElseGet(() ->
                        getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction.apply(
                                apiKeyGroupAttr,
                                Pair.of(org.apache.commons.lang3.StringUtils.lowerCase(getDirectoryName(),
                                        Locale.getDefault()), getGroupId())
                        ).orElse(apiKey));
    }

    // Same two-step lookup as getApiKey, but it uses the arguments rather than the stored context
    // and lower-cases both names. It returns null instead of a default when neither the domain nor
    // the directory resolves.
    public String getAirwatchDomainName(String domain, String directoryName, String groupId) {
        final Function<MdmAdapterGroupAttr, String> awDomainGroupAttr = MdmAdapterGroupAttr::getAwDomain;
        return getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction.apply(
                awDomainGroupAttr,
                Pair.of(org.apache.commons.lang3.StringUtils.lowerCase(domain, Locale.getDefault()), groupId))
            .orElseGet(() -> getMdmAdapterGroupAttrPropertyByDomainOrDirectoryFunction.apply(
                awDomainGroupAttr,
                Pair.of(org.apache.commons.lang3.StringUtils.lowerCase(directoryName, Locale.getDefault()), groupId))
            .orElse(null));
    }

    public String getOrganizationGroupId() {
        return organizationGroupId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getDeviceServicesUrl() {
        return deviceServicesUrl;
    }

    @JsonIgnore
    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @JsonIgnore
    public void setDeviceServicesUrl(String deviceServicesUrl) {
        this.deviceServicesUrl = deviceServicesUrl;
    }

    // These five feature checks share the 9.2 threshold and all return false when productVersion
    // is null or empty.
    @JsonIgnore
    public boolean isDirectEnrollmentSupported() {
        return isMDMVersion92orAbove();
    }

    @JsonIgnore
    public boolean isDepSupported() {
        return isMDMVersion92orAbove();
    }

    @JsonIgnore
    public boolean isCatalogSettingsSupported() {
        return isMDMVersion92orAbove();
    }

    @JsonIgnore
    public boolean isMdmSiteUrlsApiSupported() {
        return isMDMVersion92orAbove();
    }

    @JsonIgnore
    public boolean isChildOGPromptShownWhenMdmEnrolled() {
        return isMDMVersion92orAbove();
    }

    // The empty guard matters because isMdmVersionEqualOrAbove would split an empty string into a
    // single empty component and answer false through parse failure; null would throw instead.
    private boolean isMDMVersion92orAbove() {
        return StringUtils.isEmpty(productVersion) ? false : isMdmVersionEqualOrAbove(productVersion, MDM_V_9_2);
    }

    // Returns false when no product version is known, whatever threshold is asked for.
    @JsonIgnore
    public boolean isMdmVersionEqualOrAboveVersion(String version) {
        return StringUtils.isEmpty(productVersion) ? false : isMdmVersionEqualOrAbove(productVersion,version);
    }

    @JsonIgnore
    public boolean isMacOsPromoBannerSupported() {
        return StringUtils.isEmpty(productVersion) ? false : isMdmVersionEqualOrAbove(productVersion, MDM_V_9_2_2);
    }

    @JsonIgnore
    public boolean isHubCatalogSupported() {
        return isMdmVersionEqualOrAboveVersion(MDM_V_18_10);
    }

    @JsonIgnore
    public boolean checkConsoleUrlOnHubConsoleLaunch() {
        return isMdmVersionEqualOrAboveVersion(MDM_V_18_11);
    }

    public Map<String, List<MdmAdapterGroupAttr>> getDomainOGMaps() {
        return domainOGMaps;
    }

    public MdmAuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public String getDomainName() {
        return domainName;
    }

    // Blank input is ignored rather than clearing the field, so once set, the context can only be
    // replaced, never reset. The stored value is lower-cased so that it matches JSON-parsed map
    // keys.
    public void setDomainName(final String domainName) {
        if (StringUtils.hasText(domainName)) {
            this.domainName = domainName.toLowerCase();
        }
    }

    public String getGroupId() {
        return groupId;
    }

    // As with the domain name, blank input is ignored and the previous group id is kept; no case
    // change is applied.
    public void setGroupId(final String groupId) {
        if (StringUtils.hasText(groupId)) {
            this.groupId = groupId;
        }
    }

    public String getDirectoryName() {
        return directoryName;
    }

    // Stored as given; getApiKey lower-cases it at lookup time.
    public void setDirectoryName(final String directoryName) {
        if (StringUtils.hasText(directoryName)) {
            this.directoryName = directoryName;
        }
    }

    // True only when the map exists and has at least one domain. Maps parsed from JSON are never
    // empty, because an empty map is turned into null there.
    @JsonIgnore
    public boolean isMultiOrgGroupSetup() {
        return Optional.ofNullable(domainOGMaps)
                .map(orgMap -> !orgMap.isEmpty())
                .orElse(Boolean.FALSE);
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @JsonIgnore
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @JsonIgnore
    public String getCertificateIssuer() {
        return certificate.getIssuerDN().toString();
    }

    @JsonIgnore
    public String getCertificateValidFrom() {
        return format(certificate.getNotBefore());
    }

    @JsonIgnore
    public String getCertificateValidTo() {
        return format(certificate.getNotAfter());
    }

    // Hashes the DER encoding of the certificate with SHA-1 and renders it as lower-case hex,
    // giving 40 characters. A missing digest algorithm is rethrown as CertificateException, so
    // callers need to handle only that one checked type.
    @JsonIgnore
    public String getCertificateThumbprint() throws CertificateException {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(CMS_CERTIFICATE_HASH_ALGORITHM);
            final byte[] der = certificate.getEncoded();
            messageDigest.update(der);
            final byte[] digest = messageDigest.digest();

            return new String(Hex.encodeHex(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("Failed to extract thumbprint from CMS certificate.", e);
        }
    }

    public String getBase64EncodedCert() {
        return base64EncodedCert;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    // The uri is the content signed for CMS; basic authentication ignores it.
    public String getApiAuthHeaderValue(final String uri) {
        if (authenticationType == MdmAuthenticationType.CMS) {
            return createAuthHeaderValueUsingCms(uri);
        }

        return createAuthHeaderValueUsingBasic();
    }

    // Returns the group ids of the domain's entries in their stored order, or empty when the
    // domain is null, the map is null, or the key is absent. The key is not lower-cased here, so a
    // mixed-case domain will not match JSON-parsed keys.
    public Optional<List<String>> getOrgGroups(String domainName) {
        return Optional.ofNullable(domainName)
                .filter(domain -> domainOGMaps != null && domainOGMaps.containsKey(domain))
                .map(domain -> Optional.of(domainOGMaps.get(domain)
                        .stream()
                        .map(MdmAdapterGroupAttr::getGroupId)
                        .collect(Collectors.toList())))
                .orElseGet(Optional::empty);
    }

    // Credentials are tested for presence by null checks only, so blank strings still count as
    // provided. Certificate material is loaded here as a side effect, which is why a bad PKCS12
    // payload fails construction.
    private MdmAuthenticationType deriveAuthType() {
        MdmAuthenticationType authType;
        if (isBothAuthDetailsProvided()) {
            throw new IllegalArgumentException("Contains CMS and BASIC auth credentials");
        } else if (isCertBasedAuth()) {
            extractCertificateDetails();
            authType = MdmAuthenticationType.CMS;
        } else if (isBasicAuth()) {
            authType = MdmAuthenticationType.BASIC;
        } else {
            throw new IllegalArgumentException("Auth details are missing for MDM adapter.");
        }

        return authType;
    }

    private boolean isCertBasedAuth() {
        // The Windows flag alone selects certificate authentication, even when no payload or
        // password is given.
        return ((base64EncodedCert != null && privateKeyPassword != null) || useWindowsKeyStore);
    }

    private boolean isBasicAuth() {
        return accessId != null && secret != null;
    }

    private boolean isBothAuthDetailsProvided() {
        return isCertBasedAuth() && isBasicAuth();
    }

    // Encodes "accessId:secret" as UTF-8 and then base64. For example, accessId "a" and secret "b"
    // give "a:b", which produces the header value "Basic YTpi".
    private String createAuthHeaderValueUsingBasic() {
        return new StringBuilder("Basic ")
                .append(Base64.getEncoder().encodeToString(
                        new StringBuilder(accessId)
                                .append(':')
                                .append(secret)
                                .toString()
                                .getBytes(StandardCharsets.UTF_8)))
                .toString();
    }

    // Builds a detached CMS signature (the second generate argument is false, so the signed bytes
    // are not embedded) over the UTF-8 bytes of the input. The signer certificate is embedded, and
    // the DER result is base64-encoded behind the CMSURL_1 prefix. Library failures are wrapped in
    // MdmAuthHeaderValueCreationException.
    private String createAuthHeaderValueUsingCms(final String dataToBeSigned) {
        try {
            JcaCertStore certs = new JcaCertStore(Collections.singletonList(certificate));
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA512withRSA");
            // For the Windows key store the private key comes from SunMSCAPI, so the provider is
            // left to JCA selection; otherwise the helper's JCE provider is used.
            if (!useWindowsKeyStore) {
                contentSignerBuilder.setProvider(SecurityProviderHelper.getJceProvider());
            }

            JcaDigestCalculatorProviderBuilder digestCalculatorProviderBuilder =
                    new JcaDigestCalculatorProviderBuilder();
            if (!useWindowsKeyStore) {
                digestCalculatorProviderBuilder.setProvider(SecurityProviderHelper.getJceProvider());
            }

            // The signer info ties the private key to the certificate, and addCertificates then
            // embeds the certificate itself in the signed structure.
            generator.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(digestCalculatorProviderBuilder.build())
                            .build(contentSignerBuilder.build(privateKey), certificate));
            generator.addCertificates(certs);

            CMSTypedData msg = new CMSProcessableByteArray(dataToBeSigned.getBytes(StandardCharsets.UTF_8));
            CMSSignedData signedData = generator.generate(msg, false);

            return new StringBuilder(CMSURL_1)
                    .append(Base64.getEncoder().encodeToString(signedData.getEncoded()))
                    .toString();
        } catch (CertificateException | OperatorCreationException | CMSException | IOException e) {
            throw new MdmAuthHeaderValueCreationException(e);
        }
    }

    // Reads both the certificate and the private key from the single fixed alias in the Windows
    // root store.
    private void extractKeysFromWindowsKeyStore()
            throws NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
            KeyStoreException, IOException, UnrecoverableKeyException {
        KeyStore keyStore = getWindowsKeyStore();
        certificate = (X509Certificate) keyStore.getCertificate(AW_END_USER_CATALOG_ROOT);
        privateKey = (PrivateKey) keyStore.getKey(AW_END_USER_CATALOG_ROOT, "".toCharArray());
    }

    // Takes the first alias that holds a key entry and reads its key and certificate. The store
    // password is reused as the key password, and aliases that hold only certificates are skipped.
    // If no key entry exists, both fields stay null and the caller rejects the payload.
    private void extractKeys() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException,
            UnrecoverableKeyException {
        KeyStore keyStore = getKeyStore();
        Enumeration<String> aliases = keyStore.aliases();
        for (; aliases.hasMoreElements(); ) {
            final String alias = aliases.nextElement();
            if (privateKey == null && keyStore.isKeyEntry(alias)) {
                privateKey = (PrivateKey) keyStore.getKey(alias, privateKeyPassword.toCharArray());
                certificate = (X509Certificate) keyStore.getCertificate(alias);
                break;
            }
        }
    }

    // After loading, it requires both a key and a certificate. checkValidity then rejects an
    // expired or not-yet-valid certificate, and because those exceptions are
    // CertificateExceptions, they are rethrown as the same IllegalArgumentException as parse
    // errors.
    private void extractCertificateDetails() {
        try {
            if (useWindowsKeyStore) {
                extractKeysFromWindowsKeyStore();
            } else {
                extractKeys();
            }

            if (privateKey == null) {
                throw new IllegalArgumentException("Private key not found in the payload.");
            }

            if (certificate == null) {
                throw new IllegalArgumentException("Public certificate/ key in the payload.");
            }

            certificate.checkValidity();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | CertificateException |
                IOException | NoSuchProviderException e) {
            throw new IllegalArgumentException("Auth cert de-serialization error.", e);
        }
    }

    // Protected so that tests can substitute a key store. It is reached from the constructor, so
    // an override runs before any subclass fields are initialised.
    @VisibleForTesting
    protected KeyStore getWindowsKeyStore() throws KeyStoreException, NoSuchProviderException,
            IOException, NoSuchAlgorithmException, CertificateException {
        // load(null, null) is required before a KeyStore can be read; for this provider it opens
        // the system store.
        KeyStore keyStore = KeyStore.getInstance(WINDOWS_ROOT, SUN_MS_CAPI);
        keyStore.load(null, null);

        return keyStore;
    }

    private KeyStore getKeyStore()
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // The MIME decoder tolerates line breaks in the payload, and the same password unlocks
        // both the PKCS12 store and, in extractKeys, its key entry.
        byte[] certBytes = Base64.getMimeDecoder().decode(base64EncodedCert);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(certBytes), privateKeyPassword.toCharArray());

        return keyStore;
    }

    // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
    private String format(final Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(CERT_VALIDITY_DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(CERT_VALIDITY_DATE_TIME_ZONE));

        return dateFormat.format(date);
    }

    // Builds a map from domain name to group attribute entries. It returns empty when the
    // attribute is absent or the object has no fields. A blank domain name or a domain with no
    // entries fails with IllegalArgumentException.
    static Optional<Map<String, List<MdmAdapterGroupAttr>>> getOptionalMapFromJsonNode(JsonNode attributes,
                                                                                             String attribute) {
        final JsonNode domainOgMapNode = attributes.get(attribute);
        return Optional.ofNullable(domainOgMapNode)
                .map(domainOgMap -> {
                    //let's create a domain to an OG list map
                    final Map<String, List<MdmAdapterGroupAttr>> domainOgListMap = new HashMap<>();
                    final Iterator<String> domainNames = domainOgMap.fieldNames();
                    while (domainNames.hasNext()) {
                        final String domainName = domainNames.next();
                        checkArgument(StringUtils.hasText(domainName),
                                "Domain name cannot be empty");
                        final List<MdmAdapterGroupAttr> mdmAdapterGroupAttrList = new ArrayList<>();
                        final Iterator<JsonNode> nodeIterator = domainOgMap.get(domainName).iterator();
                        while (nodeIterator.hasNext()) {
                            final JsonNode nextOgNode = nodeIterator.next();
                            //create an mdm adapter group attribute object for every og node
                            final MdmAdapterGroupAttr mdmAdapterGroupAttr = new MdmAdapterGroupAttr(nextOgNode);
                            mdmAdapterGroupAttrList.add(mdmAdapterGroupAttr);
                        }
                        //let's check that the group attributes list has at least one group
                        checkArgument(!mdmAdapterGroupAttrList.isEmpty(),
                                "The OG list for a given domain cannot be empty");
                        // Keys are lower-cased in the default locale; two names differing only in
                        // case collapse into one key, and the later one's list replaces the
                        // earlier.
                        domainOgListMap.put(domainName.toLowerCase(Locale.getDefault()), mdmAdapterGroupAttrList);
                    }

                    return domainOgListMap;
                }).filter(domainOgListMap -> !domainOgListMap.isEmpty())
                .map(Optional::of)
                .orElseGet(Optional::empty);
    }

    // Parses both versions as dot-separated integers; any non-numeric component makes the answer
    // false. It skips equal leading components, but never past the second-to-last shared position,
    // and then compares the next pair. Examples: "9.2.2" vs "9.2" is true (2 >= 2); "9.1.5" vs
    // "9.2" is false (1 < 2); "18.10" vs "9.2" is true, decided at 18 >= 9. Only the shared length
    // is compared, so "9.2" also counts as at or above "9.2.2".
    private static boolean isMdmVersionEqualOrAbove(final String mdmVersion,
                                                    final String version) {
        String[] mdmVersionStringArray = mdmVersion.split("\\.");
        String[] versionStringArray = version.split("\\.");
        final int[] mdmVersionIntArray;
        final int[] versionIntArray;
        try {
            mdmVersionIntArray = Stream.of(mdmVersionStringArray).mapToInt(Integer::parseInt).toArray();
            versionIntArray = Stream.of(versionStringArray).mapToInt(Integer::parseInt).toArray();
        } catch (NumberFormatException e) {
            return false;
        }
        int minArrayLength = Math.min(versionIntArray.length, mdmVersionIntArray.length) - 1;
        int arrayIndex = 0;

        while (arrayIndex < minArrayLength && versionIntArray[arrayIndex] == mdmVersionIntArray[arrayIndex]) {
            arrayIndex++;
        }

        return (mdmVersionIntArray[arrayIndex] >= versionIntArray[arrayIndex]);
    }

    // The url is read as optional so that the constructor can report it missing; apiKey goes
    // through getValueFromJsonNode instead. The use-windows flag is true only for the text "true"
    // in any case, and absent means false.
    private static MdmAdapterAttributes.Builder asMdmAdapterAttributesBuilder(final JsonNode attributes) {
        checkArgument(Objects.nonNull(attributes), "Adapter attributes are null.");

        final String awApiServerUrl =
                MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, "url");

        final String apiKey = MdmAdapterAttributes.getValueFromJsonNode(attributes, API_KEY_NAME);

        return new MdmAdapterAttributes
                .Builder(awApiServerUrl, apiKey)
                .withOrganizationGroupId(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, ORGANIZATION_GROUP_ID))
                .withBase64EncodedCertificate(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, BASE_64_ENCODED_CERT))
                .withPrivateKeyPassword(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, PRIVATE_KEY_PASSWORD))
                .withUseWindowsKeystore(
                        Boolean.parseBoolean(getOptionalValueFromJsonNode(attributes, USE_WINDOWS_KEY_STORE)))
                .withAccessId(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, ACCESS_ID_NAME))
                .withSecret(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, SECRET_NAME))
                .withDomainOGMaps(
                        MdmAdapterAttributes.getOptionalMapFromJsonNode(attributes, GROUPMAPS)
                                .map(Collections::unmodifiableMap).orElse(null))
                .withProductVersion(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, PRODUCT_VERSION))
                .withDeviceServicesUrl(
                        MdmAdapterAttributes.getOptionalValueFromJsonNode(attributes, DEVICE_SERVICES_URL));
    }

    /**
     * Builder for the MDM adapter attributes.
     */
    public static class Builder {

        /**
         * Only url and apiKey are fixed at creation; every other field is optional and defaults to
         * null or false.
         */
        private final String url;
        private final String apiKey;
        private String organizationGroupId;
        private String base64EncodedCert;
        private String privateKeyPassword;
        private String accessId;
        private String secret;
        private Map<String, List<MdmAdapterGroupAttr>> domainOGMaps;
        private String productVersion;
        private String deviceServicesUrl;
        private boolean useWindowsKeyStore;

        /**
         * Create the builder with mandatory fields.
         *
         * @param url     of the Airwatch API.
         * @param apiKey API key for the entire instance of the adapter.
         */
        public Builder(final String url, final String apiKey) {
            this.url = url;
            this.apiKey = apiKey;
        }

        public MdmAdapterAttributes.Builder withOrganizationGroupId(final String organizationGroupId) {
            this.organizationGroupId = organizationGroupId;
            return this;
        }

        public MdmAdapterAttributes.Builder withBase64EncodedCertificate(final String base64EncodedCert) {
            this.base64EncodedCert = base64EncodedCert;

            return this;
        }

        public MdmAdapterAttributes.Builder withPrivateKeyPassword(final String privateKeyPassword) {
            this.privateKeyPassword = privateKeyPassword;

            return this;
        }

        public MdmAdapterAttributes.Builder withUseWindowsKeystore(final boolean useWindowsKeyStore) {
            this.useWindowsKeyStore = useWindowsKeyStore;
            return this;
        }

        public MdmAdapterAttributes.Builder withAccessId(final String accessId) {
            this.accessId = accessId;

            return this;
        }

        public MdmAdapterAttributes.Builder withSecret(final String secret) {
            this.secret = secret;

            return this;
        }

        public MdmAdapterAttributes.Builder withDomainOGMaps(final Map<String, List<MdmAdapterGroupAttr>> domainOGMaps) {
            this.domainOGMaps = domainOGMaps;

            return this;
        }

        public MdmAdapterAttributes.Builder withProductVersion(final String productVersion) {
            this.productVersion = productVersion;

            return this;
        }

        public MdmAdapterAttributes.Builder withDeviceServicesUrl(final String deviceServicesUrl) {
            this.deviceServicesUrl = deviceServicesUrl;

            return this;
        }

        /**
         * Returns a fully validated instance; the checks and the key loading run inside the
         * constructor, so invalid credentials throw here.
         */
        public MdmAdapterAttributes build() {
            return new MdmAdapterAttributes(this);
        }
    }
}
