/*
 * Two tests, each building a fresh annotation context that is fed an encrypted setting, refreshed,
 * and then checked for the plaintext. Keys live in a JUnit temporary folder, so every run encrypts
 * and decrypts with a newly made key. The cloud test shares its key file with a separate
 * CloudDbConfig instance through a JVM system property. The SVA test shares a keystore path with
 * SqlDbConfig through a context property.
 */
package com.vmware.endusercatalog.security;

import static org.junit.Assert.assertEquals;

import com.vmware.endusercatalog.db.config.CloudDbConfig;
import com.vmware.endusercatalog.db.config.SqlDbConfig;
import com.vmware.horizon.api.ConfigEncrypter;
import com.vmware.horizon.common.utils.config.ConfigEncrypterImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Secrets kept encrypted in the settings are decrypted by the encrypter the code wires: the
 * greenbox client secret by ClientSecretDecryptor with CloudDbConfig's KMS encrypter, and the
 * database password by SqlDbConfig in SVA mode with the keystore encrypter.
 */
public class ConfigEncryptionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void clientSecretIsDecryptedWithTheCloudEncrypter() throws Exception {
        // Set before any CloudDbConfig is built, so the encrypter used for encrypting and the one
        // in the context both read this key file.
        System.setProperty("euc.kms.key.file", folder.getRoot().toPath().resolve("kms.key").toString());
        // Encrypted outside the context; decryption inside succeeds only if the bean's encrypter
        // uses the same key.
        String encrypted = new CloudDbConfig().getConfigEncrypter().encrypt("greenbox-secret");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Applied before refresh, so the placeholder is already resolvable when
            // ClientSecretDecryptor is created.
            TestPropertyValues.of("euc.greenbox.client.secret=" + encrypted).applyTo(context);
            context.register(CloudEncrypter.class);
            context.refresh();
            assertEquals("greenbox-secret", context.getBean(ClientSecretDecryptor.class).getDecryptedClientSecret());
        }
    }

    @Test
    public void databasePasswordIsDecryptedInSvaMode() throws Exception {
        String keystore = folder.getRoot().toPath().resolve("config-encryption.p12").toString();
        // The shared instance is pointed at the temporary keystore and given a new key before it
        // encrypts the password.
        ConfigEncrypterImpl encrypter = ConfigEncrypterImpl.getInstance();
        encrypter.setCustomEncryptionKeystorePath(keystore);
        encrypter.generateNewEncryptionKey();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Profiles must be set before refresh, which fixes them.
            context.getEnvironment().setActiveProfiles("sqlStorage");
            // The keystore path is the file the key was just generated in, so SqlDbConfig's
            // encrypter in SVA mode can decrypt the password; the other JDBC settings are what the
            // persistence engine is built from.
            TestPropertyValues.of("euc.deploy.mode=SVA", "euc.encrypter.keystore.path=" + keystore,
                    "secure.datastore.jdbc.password=" + encrypter.encrypt("euc"),
                    "datastore.jdbc.url=jdbc:mariadb://127.0.0.1:3306/euc", "datastore.jdbc.userName=euc",
                    "datastore.jdbc.driverClassName=org.mariadb.jdbc.Driver",
                    "datastore.sessionFactory.hibernate.dialect=org.hibernate.dialect.MariaDB103Dialect").applyTo(context);
            // The placeholder configurer resolves the ${...} values in SqlDbConfig from the
            // properties applied above.
            context.register(SqlDbConfig.class, PropertySourcesPlaceholderConfigurer.class);
            context.refresh();
            // The password is checked indirectly: the test expects the persistenceEngine bean,
            // built with it, to report UP.
            assertEquals(Status.UP, ((HealthIndicator) context.getBean("persistenceEngine")).health().getStatus());
        }
    }

    /**
     * Supplies the ConfigEncrypter bean that the imported ClientSecretDecryptor needs.
     */
    @Configuration
    @Import(ClientSecretDecryptor.class)
    static class CloudEncrypter {
        @Bean
        ConfigEncrypter configEncrypter() {
            // A second CloudDbConfig, reading the same key file property as the one that encrypted
            // the secret.
            return new CloudDbConfig().getConfigEncrypter();
        }
    }
}
