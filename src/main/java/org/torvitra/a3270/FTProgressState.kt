package org.torvitra.a3270

/**
 * State of the current or last file transfer, as shown by FileTransferDialog.
 */
data class FTProgressState(
    val isActive: Boolean = false,
    val isRunning: Boolean = false,
    val bytesTransferred: Long = 0,
    val message: String = "",
    val hasError: Boolean = false,
)
