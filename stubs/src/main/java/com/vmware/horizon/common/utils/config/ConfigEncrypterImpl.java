/*
 * Stand-in for the identity server's keystore-backed configuration encrypter
 * (com.vmware.horizon.common.utils.config), not available from any registry. Written only from
 * this repo's callers (SqlDbConfig: getInstance, setCustomEncryptionKeystorePath,
 * generateNewEncryptionKey, decrypt) and the ConfigEncrypter interface.
 *
 * Values are encrypted with AES-256-GCM (12-byte random IV, 128-bit tag). encrypt returns
 * Base64(iv || ciphertext-with-tag) in the standard alphabet with padding. decrypt with a
 * different key, or of a changed value, throws IllegalStateException. null and "" are returned
 * unchanged by decrypt, since they mean that no value was configured.
 *
 * The key lives in a file:
 *  - a path ending in .p12, .pfx or .pkcs12 is a PKCS12 keystore holding the key as a secret-key
 *    entry under the alias "config-encryption-key". Its password comes from the system property
 *    "euc.config.encryption.keystore.password", else the environment variable
 *    EUC_CONFIG_ENCRYPTION_KEYSTORE_PASSWORD, else "changeit";
 *  - any other path is a plain key file holding the Base64 of the raw 16, 24 or 32 key bytes.
 * The path of the singleton is setCustomEncryptionKeystorePath, else the system property
 * "euc.config.encryption.keystore", else the environment variable EUC_CONFIG_ENCRYPTION_KEYSTORE,
 * else ~/.euc/config-encryption.p12. generateNewEncryptionKey creates the file with a new random
 * key only when it does not exist yet, so an existing key, and the values encrypted with it, are
 * kept. Without a key file, encrypt and decrypt throw IllegalStateException.
 */
package com.vmware.horizon.common.utils.config;

import com.vmware.horizon.api.ConfigEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConfigEncrypterImpl implements ConfigEncrypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final String KEY_ALIAS = "config-encryption-key";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ConfigEncrypterImpl INSTANCE = new ConfigEncrypterImpl(
            setting("euc.config.encryption.keystore", "EUC_CONFIG_ENCRYPTION_KEYSTORE",
                    Paths.get(System.getProperty("user.home"), ".euc", "config-encryption.p12").toString()),
            false);

    private Path keyPath;
    private final boolean createKeyOnFirstUse;
    private SecretKey key;

    /**
     * @param keyPath file holding the key, see the top of this file for its formats
     * @param createKeyOnFirstUse whether encrypt and decrypt create a missing key file instead of
     *            failing
     */
    protected ConfigEncrypterImpl(String keyPath, boolean createKeyOnFirstUse) {
        this.keyPath = Paths.get(Objects.requireNonNull(keyPath, "keyPath"));
        this.createKeyOnFirstUse = createKeyOnFirstUse;
    }

    public static ConfigEncrypterImpl getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomEncryptionKeystorePath(String keystorePath) {
        this.keyPath = Paths.get(Objects.requireNonNull(keystorePath, "keystorePath"));
        this.key = null;
    }

    /** Creates the key file with a new random AES-256 key, unless the file already exists. */
    public synchronized void generateNewEncryptionKey() {
        this.key = null;
        if (!Files.exists(keyPath)) {
            createKeyFile();
        }
    }

    @Override
    public String decrypt(String encryptedValue) {
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            return encryptedValue;
        }
        byte[] input;
        try {
            input = Base64.getDecoder().decode(encryptedValue.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The value to decrypt is not Base64", e);
        }
        if (input.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("The value to decrypt is too short to be an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt the value: wrong key or altered value", e);
        }
    }

    @Override
    public String encrypt(String valueToEncrypt) {
        return encrypt(Objects.requireNonNull(valueToEncrypt, "valueToEncrypt").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String encrypt(byte[] bytes) {
        Objects.requireNonNull(bytes, "bytes");
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(bytes);
            byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(output);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt the value", e);
        }
    }

    /** Reads a system property, then an environment variable, then falls back to the default. */
    protected static String setting(String systemProperty, String environmentVariable, String defaultValue) {
        String value = System.getProperty(systemProperty);
        if (value == null || value.trim().isEmpty()) {
            value = System.getenv(environmentVariable);
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    private synchronized SecretKey key() {
        if (key == null) {
            if (!Files.exists(keyPath)) {
                if (!createKeyOnFirstUse) {
                    throw new IllegalStateException("No encryption key file at " + keyPath.toAbsolutePath());
                }
                createKeyFile();
            }
            key = readKeyFile();
        }
        return key;
    }

    private boolean isKeystore() {
        String name = keyPath.getFileName() == null ? "" : keyPath.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".p12") || name.endsWith(".pfx") || name.endsWith(".pkcs12");
    }

    private static char[] keystorePassword() {
        return setting("euc.config.encryption.keystore.password", "EUC_CONFIG_ENCRYPTION_KEYSTORE_PASSWORD", "changeit")
                .toCharArray();
    }

    private SecretKey readKeyFile() {
        try {
            byte[] content = Files.readAllBytes(keyPath);
            if (isKeystore()) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(content), keystorePassword());
                java.security.Key stored = keyStore.getKey(KEY_ALIAS, keystorePassword());
                if (stored == null) {
                    throw new IllegalStateException("Keystore " + keyPath.toAbsolutePath() + " has no entry " + KEY_ALIAS);
                }
                return new SecretKeySpec(stored.getEncoded(), "AES");
            }
            byte[] raw = Base64.getDecoder().decode(new String(content, StandardCharsets.US_ASCII).trim());
            if (raw.length != 16 && raw.length != 24 && raw.length != 32) {
                throw new IllegalStateException("Key file " + keyPath.toAbsolutePath() + " does not hold a 128, 192 or 256 bit key");
            }
            return new SecretKeySpec(raw, "AES");
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Unable to read the encryption key from " + keyPath.toAbsolutePath(), e);
        }
    }

    private void createKeyFile() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            SecretKey newKey = generator.generateKey();
            byte[] content;
            if (isKeystore()) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                keyStore.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(newKey),
                        new KeyStore.PasswordProtection(keystorePassword()));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                keyStore.store(out, keystorePassword());
                content = out.toByteArray();
            } else {
                content = (Base64.getEncoder().encodeToString(newKey.getEncoded()) + "\n").getBytes(StandardCharsets.US_ASCII);
            }
            Path parent = keyPath.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            if (keyPath.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(keyPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            } else {
                Files.createFile(keyPath);
            }
            Files.write(keyPath, content);
        } catch (FileAlreadyExistsException e) {
            // Created meanwhile by someone else: that key is used.
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Unable to create the encryption key file " + keyPath.toAbsolutePath(), e);
        }
    }
}
