package org.torvitra.a3270

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import kotlinx.coroutines.CompletableDeferred

/**
 * A server certificate waiting for the person's decision; completing [deferred] answers the
 * certificate verifier.
 */
class UntrustedCertPromptState(
    val host: String,
    val port: Int,
    val chain: Array<X509Certificate>,
    val exception: CertificateException,
    val deferred: CompletableDeferred<Boolean>
)
