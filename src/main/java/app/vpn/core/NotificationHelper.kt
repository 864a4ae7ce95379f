/*
 * Shows high-priority push notifications that open MainActivity, optionally with a URL as the
 * intent data. A shared preference gates all of them, and the channel is created lazily before
 * each notification is shown.
 */
package app.vpn.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalvivo.vpn.MainActivity

object NotificationHelper {

    /**
     * Starts at 5000 and increases by one per notification, giving each one its own id and
     * PendingIntent so earlier ones are not replaced; being in-memory, it restarts at 5000 with
     * the process.
     */
    private var nextRequestCode = 5000

    fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Once a channel with this id exists, it is left as is, so later edits to its name,
        // importance or description here do not reach devices that already have it.
        if (manager.getNotificationChannel("zalvivo_push") != null) return
        val channel = NotificationChannel(
            "zalvivo_push",
            "Уведомления Brightlane",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Напоминания о продлении VPN и рассылки от Brightlane"
        channel.enableVibration(true)
        channel.setShowBadge(true)
        manager.createNotificationChannel(channel)
    }

    /**
     * Defaults to true when the user has never changed the setting.
     */
    fun isPushEnabled(context: Context): Boolean =
        context.getSharedPreferences("zalvivo_push_prefs", Context.MODE_PRIVATE)
            .getBoolean("push_enabled", true)

    fun setPushEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("zalvivo_push_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("push_enabled", enabled)
            .apply()
    }

    fun showNotification(context: Context, title: String, body: String, url: String?) {
        // When push is disabled, nothing is built and no channel is created.
        if (!isPushEnabled(context)) return
        createChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A null or blank URL leaves the intent without data, so the activity just opens.
            if (!url.isNullOrBlank()) {
                data = Uri.parse(url)
            }
        }
        val requestCode = nextRequestCode++
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "zalvivo_push")
            .setSmallIcon(NotificationIcons.smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // A SecurityException from notify is swallowed, so the notification is dropped silently.
        try {
            NotificationManagerCompat.from(context).notify(requestCode, notification)
        } catch (_: SecurityException) {
        }
    }
}
