package com.vmware.endusercatalog.auth.token;

import com.google.common.base.Preconditions;
import com.vmware.endusercatalog.auth.UnauthorizedAccessException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.DefaultJwtBuilder;
import io.jsonwebtoken.impl.crypto.DefaultJwtSigner;
import io.jsonwebtoken.impl.crypto.DefaultSignerFactory;
import io.jsonwebtoken.impl.crypto.JwtSigner;
import io.jsonwebtoken.impl.crypto.Signer;
import io.jsonwebtoken.impl.crypto.SignerFactory;
import io.jsonwebtoken.lang.Strings;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides utilities to create an immutable JWT Eureka auth token. Token is signed on a given list of claims.
 *  Client uses {@link #signWith(SignatureAlgorithm, PrivateKey)} to trigger the signing operation.
 */
public class AuthToken {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthToken.class);

    private final AuthTokenHeader header;
    private final AuthTokenClaims claims;

    /**
     * The header is built before the claims, so an unsupported type or algorithm fails first. Both
     * steps throw from Preconditions rather than returning a partly filled token.
     */
    private AuthToken(AuthToken.Builder builder) {
        this.header = createHeader(builder);
        this.claims = createClaims(builder);
    }

    /**
     * Returns the headers of the token.
     *
     * @return AuthTokenHeader information
     */
    public AuthTokenHeader getHeader() {
        return header;
    }

    /**
     * Returns the claims that have been encoded within the token.
     *
     * @return AuthTokenClaims information
     */
    public AuthTokenClaims getClaims() {
        return claims;
    }

    /**
     * Triggers the signing operation for this auth token with the given signature algorithm and the private key
     *
     * @param algorithm signature algorithm
     * @param privateKey the private key
     * @return a signed JWT auth token
     */
    public String signWith(final SignatureAlgorithm algorithm, final PrivateKey privateKey) {
        Preconditions.checkNotNull(algorithm, "Algorithm is required for generating signed token.");
        Preconditions.checkNotNull(privateKey, "Private key is required for generating signed token.");

        // The algorithm is written into the stored header before serializing, so the encoded
        // header always names the algorithm actually used. This changes this token's header, and
        // with it equals and hashCode, after every call.
        header.setAlgorithm(algorithm.getValue());
        // The header is a map through its base class. The copy gives setHeader the Map<String,
        // Object> it takes.
        final Map<?, ?> headerObjMap = Map.class.cast(this.header);
        final Map<String, Object> headerMap = headerObjMap.entrySet().stream()
                .collect(Collectors.toMap(e -> (String) e.getKey(), Map.Entry::getValue));
        // CustomJwtBuilder routes signing through CustomSignerFactory, which signs with the given
        // private key using java.security.Signature.
        return new CustomJwtBuilder().setHeader(headerMap).setClaims(claims).signWith(algorithm, privateKey).compact();
    }

    /**
     * Create a token claims object by using the input fields specified.
     * @return an object representing the token claims.
     */
    private AuthTokenClaims createClaims(final AuthToken.Builder builder) {
        // Validation runs before any claim is set, so a rejected builder never produces a
        // half-filled claims object.
        validateClaims(builder);

        final AuthTokenClaims tokenClaims = new AuthTokenClaims();
        addMandatoryClaims(tokenClaims, builder);
        addOptionalClaims(tokenClaims, builder);
        return tokenClaims;
    }

    /**
     * Validate the specified input fields for building the token claims.
     * @param builder the builder instance to be validated
     */
    private void validateClaims(final AuthToken.Builder builder) {
        // Strings.hasText rejects null, empty and whitespace-only values. Only the two dates are
        // checked for null alone. Id, notBefore, domain, external user id, email and group id are
        // optional.
        Preconditions.checkArgument(Strings.hasText(builder.issuer), "Issuer cannot be blank.");
        Preconditions.checkArgument(Strings.hasText(builder.subject), "Subject cannot be blank.");
        Preconditions.checkArgument(Strings.hasText(builder.audience), "Audience cannot be blank.");
        Preconditions.checkNotNull(builder.expiration, "Invalid expiration specified.");
        Preconditions.checkNotNull(builder.issuedAt, "Invalid token issuance time specified.");
        Preconditions.checkArgument(Strings.hasText(builder.deviceId), "Device Id cannot be blank.");
        Preconditions.checkArgument(Strings.hasText(builder.deviceType), "Device type cannot be blank.");
        // The principal must split at its last separator into a non-blank user name and a
        // non-blank tenant id.
        Preconditions.checkArgument(isValidUserPrincipal(builder.principal), "Principal is invalid.");
        Preconditions.checkArgument(Strings.hasText(builder.principalType), "Principal type cannot be blank.");
        Preconditions.checkArgument(Strings.hasText(builder.identityProvider), "Identity provider cannot be blank.");
        Preconditions.checkArgument(Strings.hasText(builder.scope), "Scope of token cannot be blank.");
    }

    /**
     * Check whether the input principal refers to
     * a valid user. The user is represented by a user
     * name and tenant Id in the following format:
     *
     * userName@tenantId
     *
     * Note:
     * The user name may itself contain the "@" character,
     * so the last "@" separates it from the tenant Id.
     *
     * @param principal The input principal
     * @return true if the principal is valid,
     * false otherwise
     */
    private static boolean isValidUserPrincipal(final String principal) {
        // Examples: "a@b@t" gives user "a@b" and tenant "t", so it is valid. "user" has no
        // separator, which yields an empty tenant id, so it is invalid. "@t" yields an empty user
        // name, so it is invalid.
        if (!Strings.hasText(principal)) {
            return false;
        }

        return Strings.hasText(getUserNameFromPrincipal(principal)) && Strings.hasText(getTenantIdFromPrincipal(principal));
    }

    /**
     * Get the user name from the input principal.
     * @param principal the input principal
     * @return the user name from the principal.
     */
    private static String getUserNameFromPrincipal(final String principal) {
        return StringUtils.substringBeforeLast(principal, AuthTokenConstants.PRINCIPAL_SEPARATOR);
    }

    /**
     * Get the tenant Id from the input principal.
     * @param principal the input principal
     * @return the tenant Id from the principal.
     */
    private static String getTenantIdFromPrincipal(final String principal) {
        return StringUtils.substringAfterLast(principal, AuthTokenConstants.PRINCIPAL_SEPARATOR);
    }

    /**
     * Add the mandatory claims to the token instance.
     * @param claims the token claims instance
     * @param builder the builder instance for the claims
     */
    private void addMandatoryClaims(final AuthTokenClaims claims, final AuthToken.Builder builder) {
        // A blank id falls back to a random UUID, so two builds without an id carry different ids
        // and are not equal.
        claims.setDeviceId(builder.deviceId)
                .setDeviceType(builder.deviceType)
                .setPrincipal(builder.principal)
                .setPrincipalType(builder.principalType)
                .setIdentityProvider(builder.identityProvider)
                .setScope(builder.scope)
                .setIssuer(builder.issuer)
                .setSubject(builder.subject)
                .setAudience(builder.audience)
                .setExpiration(builder.expiration)
                .setIssuedAt(builder.issuedAt)
                .setId(Strings.hasText(builder.id) ? builder.id : UUID.randomUUID().toString());
    }

    /**
     * Add optional claims to the token.
     * @param claims the token claims object
     * @param builder the builder instance
     */
    private void addOptionalClaims(final AuthTokenClaims claims, final AuthToken.Builder builder) {
        // Optional claims are set only when present, so an absent value adds no key to the encoded
        // claims.
        if (Objects.nonNull(builder.notBefore)) {
            claims.setNotBefore(builder.notBefore);
        }
        if (Strings.hasText(builder.domain)) {
            claims.setDomain(builder.domain);
        }
        if (Strings.hasText(builder.externalUserId)) {
            claims.setExternalUserId(builder.externalUserId);
        }
        if (Strings.hasText(builder.email)) {
            claims.setEmail(builder.email);
        }
        if (Strings.hasText(builder.groupId)) {
            claims.setGroupId(builder.groupId);
        }
    }

    /**
     * Build the token header by using the input fields specified.
     * @return an object representing the token header data.
     */
    private AuthTokenHeader createHeader(final AuthToken.Builder builder) {
        validateHeaders(builder);

        final AuthTokenHeader headers = new AuthTokenHeader();
        headers.setType(builder.tokenType);
        headers.setAlgorithm(builder.signatureAlgorithm);
        return headers;
    }

    /**
     * Validate the input fields for the header section.
     * @param builder the builder instance.
     */
    private void validateHeaders(final AuthToken.Builder builder) {
        // Only the exact, case-sensitive type "JWT" is accepted. A null type fails here.
        Preconditions.checkArgument("JWT".equals(builder.tokenType), "Unsupported token type '" + builder.tokenType + "'");
        // Only the check matters and the returned value is discarded. The name must be one that
        // SignatureAlgorithm recognizes.
        Preconditions.checkNotNull(SignatureAlgorithm.forName(builder.signatureAlgorithm));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same two parts as equals, so equal tokens hash equally.
        return new HashCodeBuilder(AuthTokenConstants.INITIAL_ODD_NUMBER_TO_GENERATE_HASH,
                AuthTokenConstants.MULTIPLIER_ODD_NUMBER_TO_GENERATE_HASH).append(
                getHeader()).append(getClaims()).build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Only the header and claims are compared. Because of instanceof, a subclass instance can
        // compare equal.
        if (Objects.isNull(o)) {
            return false;
        }
        if (!(o instanceof AuthToken)) {
            return false;
        }

        final AuthToken otherToken = (AuthToken) o;
        return new EqualsBuilder().append(getHeader(), otherToken.getHeader()).append(getClaims(),
                                                                                      otherToken.getClaims()).build();
    }

    /**
     * Creates an instance of the auth token by decoding the existing auth token.
     * @param existingToken the existing auth token instance
     * @return the AuthToken instance
     */
    public static AuthToken fromExistingToken(final Jws<Claims> existingToken) {
        // The token is rebuilt through the builder, so it is held to the same rules as a new
        // token. A decoded token missing a required claim makes this throw.
        validateExistingToken(existingToken);

        final JwsHeader header = existingToken.getHeader();
        final Claims claims = existingToken.getBody();

        // The casts throw ClassCastException if a custom claim holds a non-string value. The
        // header's algorithm is kept as decoded.
        return AuthToken.Builder.anAuthToken().withTokenType(header.getType())
                .withSignatureAlgorithm(header.getAlgorithm()).withIssuer(claims.getIssuer())
                .withSubject(claims.getSubject()).withAudience(claims.getAudience()).withExpiration(claims.getExpiration())
                .withNotBefore(claims.getNotBefore()).withIssuedAt(claims.getIssuedAt()).withId(claims.getId())
                .withDeviceId((String) claims.get(AuthTokenConstants.CLAIM_DEVICE_ID))
                .withDeviceType((String) claims.get(AuthTokenConstants.CLAIM_DEVICE_TYPE))
                .withPrincipal((String) claims.get(AuthTokenConstants.CLAIM_PRINCIPAL))
                .withPrincipalType((String) claims.get(AuthTokenConstants.CLAIM_PRINCIPAL_TYPE))
                .withDomain((String) claims.get(AuthTokenConstants.CLAIM_DOMAIN))
                .withExternalUserId((String) claims.get(AuthTokenConstants.CLAIM_EXTERNAL_USER_ID))
                .withEmail((String) claims.get(AuthTokenConstants.CLAIM_EMAIL))
                .withGroupId((String) claims.get(AuthTokenConstants.CLAIM_GROUP_ID))
                .withIdentityProvider((String) claims.get(AuthTokenConstants.CLAIM_IDENTITY_PROVIDER))
                .withScope((String) claims.get(AuthTokenConstants.CLAIM_SCOPE)).build();
    }

    /**
     * Validate the specified auth token.
     * @param existingToken the auth token to be validated.
     */
    private static void validateExistingToken(final Jws<Claims> existingToken) {
        // The body and header are checked before fromExistingToken dereferences them.
        Preconditions.checkNotNull(existingToken, "Input token cannot be null.");
        Preconditions.checkNotNull(existingToken.getBody(), "The input token claims cannot be null.");
        Preconditions.checkNotNull(existingToken.getHeader(), "The input token header cannot be null.");
    }

    /**
     * Builder class to construct the auth token object.
     */
    public static class Builder {
        /**
         * Setters store values unchecked. All validation happens in build.
         */
        private String tokenType;
        private String signatureAlgorithm;
        private String issuer;
        private String subject;
        private String audience;
        private Date expiration;
        private Date notBefore;
        private Date issuedAt;
        private String id;
        private String deviceId;
        private String deviceType;
        private String principal;
        private String principalType;
        private String domain;
        private String externalUserId;
        private String email;
        private String groupId;
        private String identityProvider;
        private String scope;

        private Builder() {
            // private empty constructor.
        }

        public static AuthToken.Builder anAuthToken() {
            return new AuthToken.Builder();
        }

        public AuthToken.Builder withTokenType(final String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        public AuthToken.Builder withSignatureAlgorithm(final String signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        public AuthToken.Builder withIssuer(final String issuer) {
            this.issuer = issuer;
            return this;
        }

        public AuthToken.Builder withSubject(final String subject) {
            this.subject = subject;
            return this;
        }

        public AuthToken.Builder withAudience(final String audience) {
            this.audience = audience;
            return this;
        }

        public AuthToken.Builder withExpiration(final Date expiration) {
            // The date is copied, so later changes to the caller's Date do not alter the token.
            // The same applies to notBefore and issuedAt.
            this.expiration = Objects.isNull(expiration) ? null : new Date(expiration.getTime());
            return this;
        }

        public AuthToken.Builder withNotBefore(final Date notBefore) {
            this.notBefore = Objects.isNull(notBefore) ? null : new Date(notBefore.getTime());
            return this;
        }

        public AuthToken.Builder withIssuedAt(final Date issuedAt) {
            this.issuedAt = Objects.isNull(issuedAt) ? null : new Date(issuedAt.getTime());
            return this;
        }

        public AuthToken.Builder withId(final String id) {
            this.id = id;
            return this;
        }

        public AuthToken.Builder withDeviceId(final String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public AuthToken.Builder withDeviceType(final String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public AuthToken.Builder withPrincipal(final String principal) {
            this.principal = principal;
            return this;
        }

        public AuthToken.Builder withPrincipalType(final String principalType) {
            this.principalType = principalType;
            return this;
        }

        public AuthToken.Builder withDomain(final String domain) {
            this.domain = domain;
            return this;
        }

        public AuthToken.Builder withExternalUserId(final String externalUserId) {
            this.externalUserId = externalUserId;
            return this;
        }

        public AuthToken.Builder withEmail(final String email) {
            this.email = email;
            return this;
        }

        public AuthToken.Builder withGroupId(final String groupId) {
            this.groupId = groupId;
            return this;
        }

        public AuthToken.Builder withIdentityProvider(final String identityProvider) {
            this.identityProvider = identityProvider;
            return this;
        }

        public AuthToken.Builder withScope(final String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Throws if any rule in validateHeaders or validateClaims fails. The builder itself is
         * left unchanged.
         */
        public AuthToken build() {
            return new AuthToken(this);
        }
    }

    /**
     * Custom JWT token builder that signs the token
     * with a private key.
     *
     */
    public static class CustomJwtBuilder extends DefaultJwtBuilder {
        /**
         * Create a signer that signs with the given private
         * key using the given input signature algorithm.
         *
         * @param algorithm the signing algorithm
         * @param key the signing key
         * @return a signer based on the input parameters.
         */
        protected JwtSigner createSigner(final SignatureAlgorithm algorithm, final Key key) {
            // Swaps in CustomSignerFactory so the key is used as a PrivateKey by the JCA
            // Signature.
            final SignerFactory signerFactory = new CustomSignerFactory();
            return new DefaultJwtSigner(signerFactory, algorithm, key);
        }
    }

    /**
     * Custom signer factory to create the signer
     * for the specified signature algorithm.
     * The key is expected to be a private key.
     */
    static class CustomSignerFactory  extends DefaultSignerFactory {
        @Override
        public Signer createSigner(final SignatureAlgorithm algorithm, final Key key) {
            // A new Signature is created on each call. Signature objects hold state, so sharing
            // one between threads would not be safe.
            return (byte[] data) -> {
                try {
                    final Signature signature = Signature.getInstance(algorithm.getJcaName());
                    // A key that is not a PrivateKey throws ClassCastException, which the catch
                    // below does not handle.
                    signature.initSign((PrivateKey) key);
                    signature.update(data);
                    return signature.sign();
                } catch (InvalidKeyException | SignatureException | NoSuchAlgorithmException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new UnauthorizedAccessException(e);
                }
            };
        }
    }
}
