/*
 * Resolves the public key used to check a signed JWT from the first certificate in its x5c header.
 * At startup, init reads a PEM bundle from the classpath, verifies the first certificate with the
 * second one's key, and keeps the first as the intermediate. On each token, the JWT library calls
 * resolveSigningKey with the header and claims. That method decodes the x5c certificate, verifies
 * it against the intermediate, checks its dates and returns its key. Rejections are raised as
 * InvalidAccessTokenException.
 */
package com.vmware.endusercatalog.mdm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class AirWatchSigningKeyResolver implements SigningKeyResolver {

	@SuppressFBWarnings(justification = "generated code")
	private static final Logger LOGGER = LoggerFactory.getLogger(AirWatchSigningKeyResolver.class);

	/**
	 * Classpath location of the PEM bundle, falling back to mdm_auth_public_keys.pem when the
	 * property is unset.
	 */
	@Value("${mdm.jwt.truststore.path:mdm_auth_public_keys.pem}")
	private String jwtTrustStore;

	/**
	 * Set only when init's chain check passes; each token's x5c certificate is verified against
	 * this certificate's public key.
	 */
	X509Certificate intermediate;

	@PostConstruct
	public void init() {
		try {
			try(final InputStream inputStream = new ClassPathResource(jwtTrustStore).getInputStream()) {
				CertificateFactory cf  = CertificateFactory.getInstance("X.509");

				Collection<?> certificates = cf.generateCertificates(inputStream);
				List<Certificate> certificateList =  certificates.stream().map(Certificate.class::cast).collect(Collectors.toList());
				// The bundle must list the intermediate first and its issuer second; any
				// certificates after the second are ignored.
				if (certificateList.size() >= 2) {
					X509Certificate root = (X509Certificate) certificateList.get(1);
					root.checkValidity();
					X509Certificate candidate = (X509Certificate) certificateList.get(0);
					candidate.verify(root.getPublicKey());
					candidate.checkValidity();
					// Assigned last, so a failed check above leaves the field unchanged.
					intermediate = candidate;
				} else {
					LOGGER.error("Failed to load root or intermediate cert from PEM file");
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so the bean still starts.
			LOGGER.error("Failed to verify intermediate cert with the exception : ", e);
		}

	}

	@Override
	public Key resolveSigningKey(JwsHeader header, String plaintext) {
		// Tokens whose payload is plain text rather than claims are refused.
		throw new UnsupportedOperationException("Can't see tenant without claims");
	}

	@Override
	public Key resolveSigningKey(@SuppressWarnings("rawtypes") JwsHeader header, Claims claims) {
		if (header == null) {
			LOGGER.error("Authentication failed as header is not present");
			throw new InvalidAccessTokenException();
		}
		
		// x5c is read as a list whose first entry is the signing certificate; an empty list gives
		// null, which the blank check below rejects.
		Optional<Object> x5cHeaderOpt = Optional.ofNullable(header.get("x5c"));
		String x5c = x5cHeaderOpt.map(x5cHeader -> {
			List<?> x5cList = List.class.cast(x5cHeader);
			if(!x5cList.isEmpty()) {
				return (String) x5cList.get(0);
			}
			return null;
		}).orElse(null);
		
		if (StringUtils.isBlank(x5c)) {
			LOGGER.error("Authentication failed as x5c header is empty or not present");
			throw new InvalidAccessTokenException();
		}
		try {
			final X509Certificate x5cHeaderCertificate = decodeX5cCertificate(x5c);
			// The signature is checked against the intermediate before the dates, and only a
			// certificate passing both yields its key; any exception here, including bad Base64,
			// is logged and wrapped.
			x5cHeaderCertificate.verify(intermediate.getPublicKey());
			x5cHeaderCertificate.checkValidity();
			return x5cHeaderCertificate.getPublicKey();
		} catch (Exception e) {
			LOGGER.error("Authentication failed with exception : ", e);
			throw new InvalidAccessTokenException(e);
		}
	}

	private X509Certificate decodeX5cCertificate(String x5cHeader) throws CertificateException {
		byte[] decodedX5CHeader = Base64.getDecoder().decode(x5cHeader);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decodedX5CHeader));
	}
}
