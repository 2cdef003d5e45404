/*
 * Stand-in for the identity server's security-provider helper (com.vmware.horizon.security), not
 * available from any registry. Written only from this repo's callers: MdmAdapterAttributes (the
 * provider for BouncyCastle's JcaContentSignerBuilder and JcaDigestCalculatorProviderBuilder) and
 * MdmAdapter (initializeSecurityProvider at start-up). The provider is BouncyCastle.
 */
package com.vmware.horizon.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SecurityProviderHelper {

    private SecurityProviderHelper() {
    }

    /** The registered BouncyCastle provider, or one instance kept here when none is registered. */
    public static Provider getJceProvider() {
        Provider registered = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        return registered != null ? registered : Holder.PROVIDER;
    }

    /** Registers BouncyCastle with the JCA, unless a provider of that name is already registered. */
    public static synchronized void initializeSecurityProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(Holder.PROVIDER);
        }
    }

    private static final class Holder {
        private static final Provider PROVIDER = new BouncyCastleProvider();
    }
}
