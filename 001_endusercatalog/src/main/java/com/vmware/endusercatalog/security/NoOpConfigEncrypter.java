/*
 * ConfigEncrypter that passes values through unchanged, so configured secrets are used as written.
 */
package com.vmware.endusercatalog.security;

import com.vmware.horizon.api.ConfigEncrypter;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoOpConfigEncrypter implements ConfigEncrypter {

    @Nullable
    @Override
    public String decrypt(String value) {
        // Decryption returns the stored value as is.
        return value;
    }

    @Nullable
    public String encrypt(@Nonnull String valueToEncrypt) {
        return valueToEncrypt;
    }

    @Nonnull
    public String encrypt(byte[] bytes) {
        // The byte overload only decodes the bytes as UTF-8 text.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
