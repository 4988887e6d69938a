package org.quamenex.tls;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Asked whether to trust a server certificate that failed normal validation.
 */
@FunctionalInterface
public interface TlsCertificateVerifier {
    /**
     * @param chain the server's certificate chain
     * @param authType the key exchange algorithm
     * @param e why validation failed
     * @return true to trust the chain anyway
     */
    boolean shouldTrust(X509Certificate[] chain, String authType, CertificateException e);
}
