/*
 * Holds the standard Java names for the PKCS12 key store type and the X.509 certificate factory.
 */
package com.vmware.endusercatalog.api.web.common;

public final class CertificateConstants {

    private CertificateConstants() {}

    public static final String KEY_STORE_TYPE_PKCS12 = "PKCS12";
    public static final String CERTIFICATE_FACTORY_X_509 = "X.509";
}
