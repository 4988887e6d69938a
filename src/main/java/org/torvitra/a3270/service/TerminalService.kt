/*
 * A started foreground service. start passes the host name in an intent extra, and onStartCommand
 * turns it into an ongoing low-importance notification and promotes the service. stop ends the
 * service, and onDestroy removes that notification. notifyScreenUpdate posts a separate, tappable
 * notification on its own channel and id, and both notifications reopen MainActivity through the
 * same pending intent.
 */
package org.torvitra.a3270.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.torvitra.a3270.MainActivity
import org.torvitra.a3270.R

/**
 * Foreground service that keeps the process alive while a host session is connected, with an
 * ongoing notification naming the host.
 */
class TerminalService : Service() {

    /**
     * Binding returns null, so the service can only be started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels must exist before startForeground posts on them. Creating an existing channel
        // again leaves its importance unchanged, so repeating this on every start does not reset
        // it.
        createChannels(this)
        val host = intent?.getStringExtra(EXTRA_HOST) ?: "Mainframe"
        val notification = NotificationCompat.Builder(this, CHANNEL_SESSION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Connected to $host")
            .setContentText("TN3270 session active")
            .setContentIntent(openAppIntent(this))
            .setOngoing(true)
            .build()
        // From API 29 the foreground type is passed explicitly, here data sync; older releases use
        // the overload without a type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(SESSION_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(SESSION_NOTIFICATION_ID, notification)
        }
        // Not sticky: if the system kills the process, the service is not recreated, so the
        // session notification does not come back without a session.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Drops the foreground state and removes the ongoing notification along with it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_SESSION = "terminal_session"
        private const val CHANNEL_SCREEN_UPDATES = "screen_updates"
        private const val EXTRA_HOST = "host"
        const val SESSION_NOTIFICATION_ID = 1
        /**
         * Distinct ids keep a screen-update notification from replacing the session notification.
         */
        const val SCREEN_UPDATE_NOTIFICATION_ID = 2

        fun start(context: Context, host: String) {
            val intent = Intent(context, TerminalService::class.java).putExtra(EXTRA_HOST, host)
            // startForegroundService obliges the service to call startForeground soon after, which
            // onStartCommand does on every start.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TerminalService::class.java))
        }

        /** Posts a notification with the host as title and a line of the new screen as text. */
        fun notifyScreenUpdate(context: Context, host: String, snippet: String) {
            createChannels(context)
            val notification = NotificationCompat.Builder(context, CHANNEL_SCREEN_UPDATES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(host)
                .setContentText(snippet)
                .setContentIntent(openAppIntent(context))
                .setAutoCancel(true)
                .build()
            // Posting under one fixed id replaces the previous screen update, so at most one is
            // shown, and auto-cancel clears it when tapped.
            context.getSystemService(NotificationManager::class.java)!!
                .notify(SCREEN_UPDATE_NOTIFICATION_ID, notification)
        }

        private fun createChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)!!
            // The session channel uses low importance so the persistent notification stays silent;
            // screen updates use default importance.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_SESSION, "Terminal session", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CHANNEL_SCREEN_UPDATES, "Screen updates", NotificationManager.IMPORTANCE_DEFAULT))
        }

        private fun openAppIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The same request code and intent for both notifications give one shared
            // PendingIntent. FLAG_IMMUTABLE is required for pending intents from API 31.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
