/*
 * Spring service that decrypts the configured client secret through the injected ConfigEncrypter.
 * The method is cached, so decryption runs once and later calls return the cached plaintext.
 */
package com.vmware.endusercatalog.security;

import com.vmware.horizon.api.ConfigEncrypter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class ClientSecretDecryptor {
    @SuppressFBWarnings(justification = "generated code")
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientSecretDecryptor.class);

    public static final String CLIENT_SECRET_CACHE_NAME = "client_secret";

    /**
     * The empty default after the colon lets startup proceed when the property is not set.
     */
    @Value("${euc.greenbox.client.secret:}")
    private String greenboxClientSecret;

    @Autowired
    private ConfigEncrypter configEncrypter;

    /**
     * The method takes no arguments, so Spring's cache keeps a single entry under one fixed key.
     * Only the first call reaches configEncrypter.decrypt, until that cache entry is evicted.
     */
    @Cacheable(CLIENT_SECRET_CACHE_NAME)
    public String getDecryptedClientSecret() {
        LOGGER.info("Decrypting the greenbox client secret");
        return configEncrypter.decrypt(greenboxClientSecret);
    }
}
