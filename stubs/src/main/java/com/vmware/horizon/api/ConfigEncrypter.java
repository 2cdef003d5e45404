/*
 * Stand-in for the identity server's configuration-encryption API (com.vmware.horizon.api), not
 * available from any registry. Written only from this repo's callers: ClientSecretDecryptor,
 * NoOpConfigEncrypter, SqlDbConfig and CloudDbConfig.
 */
package com.vmware.horizon.api;

/**
 * Encrypts and decrypts configuration values, such as secrets kept in property files. A value
 * that encrypt returns gives the original text back when it is passed to decrypt on an
 * encrypter that holds the same key.
 */
public interface ConfigEncrypter {

    /** Returns the plain text of a value that encrypt produced. */
    String decrypt(String encryptedValue);

    /** Encrypts the UTF-8 bytes of the given text. */
    String encrypt(String valueToEncrypt);

    /** Encrypts the given bytes. decrypt then returns them read as UTF-8 text. */
    String encrypt(byte[] bytes);
}
