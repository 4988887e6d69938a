package org.quamenex.tls;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.quamenex.ConnectionConfig;

/**
 * TLS trust manager with support for accepting self-signed certificates
 * or invoking a custom trust callback via {@link TlsCertificateVerifier}.
 * <p>
 * Behavior:
 * <ul>
 * <li>If {@code tlsVerifyCert=true}, do full X.509 chain validation
 *     against the JVM default trust store. If validation fails, consult the
 *     callback (if any); accept only if the callback says yes.</li>
 * <li>If {@code tlsVerifyCert=false}, skip chain validation entirely.</li>
 * </ul>
 * <p>
 * {@code checkClientTrusted} delegates to the default trust manager
 * (or accepts if none is available).
 */
public class TlsTrustManager implements X509TrustManager {

	private static final Logger log = Logger.getLogger(TlsTrustManager.class.getName());

	private final ConnectionConfig config;
	private X509TrustManager defaultTrustManager;

	public TlsTrustManager(ConnectionConfig config) {
		this.config = config;
		try {
			TrustManagerFactory tmf =
					TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// init with null => uses the JVM default keystore (cacerts)
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					this.defaultTrustManager = (X509TrustManager) tm;
					break;
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Failed to initialize default TrustManagerFactory", e);
		}
	}

	// ── X509TrustManager interface ──────────────────────────────────────────

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if (defaultTrustManager != null) {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		// If config explicitly disables verification, skip everything and
		// accept the chain.
		if (config != null && !config.isTlsVerifyCert()) {
			log.fine("Certificate verification bypassed (tlsVerifyCert=false)");
			return;
		}

		if (chain == null || chain.length == 0) {
			CertificateException ex = new CertificateException("null or zero-length certificate chain");
			if (config != null && config.getCertificateVerifier() != null
					&& config.getCertificateVerifier().shouldTrust(chain, authType, ex)) {
				log.info("Server certificate accepted via TlsCertificateVerifier callback");
				return;
			}
			throw ex;
		}

		// Try strict validation first.
		try {
			if (defaultTrustManager == null) {
				throw new CertificateException("No default X509TrustManager available");
			}
			defaultTrustManager.checkServerTrusted(chain, authType);
			return; // Valid cert — accept silently.
		} catch (Exception e) {
			CertificateException certEx;
			if (e instanceof CertificateException) {
				certEx = (CertificateException) e;
			} else {
				certEx = new CertificateException("Certificate validation failed: " + e.getMessage(), e);
			}
			log.log(Level.FINE, "Standard certificate validation failed: " + certEx.getMessage(), certEx);

			// ── Hook for user decision ─────────────────────────────────────────
			// If a callback is registered, ask it whether to continue
			// despite the error.
			if (config != null && config.getCertificateVerifier() != null) {
				boolean accepted = config.getCertificateVerifier().shouldTrust(chain, authType, certEx);
				if (accepted) {
					log.info("Server certificate accepted via TlsCertificateVerifier callback");
					return;
				}
				log.warning("Server certificate rejected by TlsCertificateVerifier callback");
				throw new CertificateException(
						"Certificate rejected by user/verifier: " + certEx.getMessage(), certEx);
			}

			// Without callback, default behavior is to reject.
			throw certEx;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (defaultTrustManager != null) {
			return defaultTrustManager.getAcceptedIssuers();
		}
		return new X509Certificate[0];
	}

	// ── Factory helper ──────────────────────────────────────────────────────

	/**
	 * Builds an {@link SSLContext} configured with the given protocol (default "TLS")
	 * and {@link TlsTrustManager}.
	 */
	public static SSLContext createSSLContext(ConnectionConfig config) throws Exception {
		String protocol = (config != null && config.getSslProtocol() != null)
				? config.getSslProtocol() : "TLS";
		SSLContext sslContext = SSLContext.getInstance(protocol);
		TlsTrustManager trustManager = new TlsTrustManager(config);
		sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		return sslContext;
	}
}
