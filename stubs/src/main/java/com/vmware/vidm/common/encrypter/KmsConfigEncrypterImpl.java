/*
 * Stand-in for the KMS-backed configuration encrypter of the identity server's cloud libraries
 * (com.vmware.vidm.common.encrypter), not available from any registry. Written only from this
 * repo's caller (CloudDbConfig: new KmsConfigEncrypterImpl(Optional<String> awsRegion), used as a
 * ConfigEncrypter).
 *
 * There is no key management service here: the AES-256 key is kept in a local plain key file (the
 * Base64 of the raw key bytes, or a PKCS12 keystore when the name ends in .p12/.pfx/.pkcs12), and
 * values are encrypted exactly as by ConfigEncrypterImpl: AES-GCM, output Base64(iv ||
 * ciphertext-with-tag). The file is the system property "euc.kms.key.file", else the environment
 * variable EUC_KMS_KEY_FILE, else ~/.euc/kms-config-encryption.key, and it is created with a new
 * random key on first use when missing. The AWS region is accepted and not used.
 */
package com.vmware.vidm.common.encrypter;

import com.vmware.horizon.common.utils.config.ConfigEncrypterImpl;

import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

public class KmsConfigEncrypterImpl extends ConfigEncrypterImpl {

    public KmsConfigEncrypterImpl(Optional<String> awsRegion) {
        super(setting("euc.kms.key.file", "EUC_KMS_KEY_FILE",
                Paths.get(System.getProperty("user.home"), ".euc", "kms-config-encryption.key").toString()), true);
        Objects.requireNonNull(awsRegion, "awsRegion");
    }
}
