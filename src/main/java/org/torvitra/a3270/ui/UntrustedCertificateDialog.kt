/*
 * Shows the host and port, details of the first certificate in the chain and the failure message
 * in a scrollable dialog. The choice is reported through onAccept or onReject. The dialog keeps no
 * state of its own, so the caller removes it after either callback.
 */
package org.torvitra.a3270.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

/**
 * Asks whether to trust a server certificate that failed validation. There is no dismiss action:
 * the prompt stays until Accept or Reject is pressed.
 */
@Composable
fun UntrustedCertificateDialog(
    host: String,
    port: Int,
    chain: Array<X509Certificate>,
    exception: CertificateException,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // The first entry is taken as the server's own certificate; with an empty chain, only the host
    // and the reason are shown.
    val leaf = chain.firstOrNull()
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Untrusted Certificate") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("Host: $host:$port")
                if (leaf != null) {
                    Text("Subject: ${leaf.subjectX500Principal.name}")
                    Text("Issuer: ${leaf.issuerX500Principal.name}")
                    Text("Valid: ${leaf.notBefore} – ${leaf.notAfter}")
                    // The fingerprint is SHA-256 over the certificate's DER encoding. A negative
                    // byte such as -1 formats as FF, giving 32 colon-separated pairs.
                    val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    Text("SHA-256: " + digest.joinToString(":") { "%02X".format(it) })
                }
                Text("Reason: ${exception.message}")
            }
        },
        confirmButton = { TextButton(onClick = onAccept) { Text("Accept") } },
        dismissButton = { TextButton(onClick = onReject) { Text("Reject") } }
    )
}
