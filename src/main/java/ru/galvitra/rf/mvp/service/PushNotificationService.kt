/*
 * Receives Firebase Cloud Messaging pushes and shows each one as a system notification whose text
 * is the push's notification body and whose tap opens MainActivity. onMessageReceived logs the
 * sender and body and then hands the message to sendNotification. That method builds the
 * PendingIntent, alarm sound and notification, and makes sure the channel exists on Android 8 and
 * later before posting.
 */
package ru.galvitra.rf.mvp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.galvitra.rf.R
import ru.galvitra.rf.mvp.view.MainActivity

class PushNotificationService : FirebaseMessagingService() {

    private val LOG_TAG = "PushNotificationService"
    /**
     * Used both when building the notification and when creating the channel, so the two uses must
     * stay equal.
     */
    private val CHANNEL_ID = "PUSH_NOTIFICATIONS"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(LOG_TAG, "From: ${remoteMessage.from}")
        // A data-only push has no notification part, so the body is logged and displayed as null.
        Log.d(LOG_TAG, "Notification Message Body: ${remoteMessage.notification?.body}")
        sendNotification(remoteMessage) // Разместить сообщения в теле
    }

    /**
     * Uses request code 0 and notification ID 0, so each new push replaces the previous
     * notification instead of adding another.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP closes the activities above an existing MainActivity instead of stacking a new
        // instance over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Initiate The PendingIntent With Our Flags And Intent
        val pendingIntent = PendingIntent.getActivity(this,
                /* Request code */ 0, intent,
                PendingIntent.FLAG_ONE_SHOT)

        // Provide The Ringtone
        val notificationSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

        // Create A New Notification Builder Instance
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentText(remoteMessage.notification?.body)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_bot)
            .setSound(notificationSoundUri)
            .setContentIntent(pendingIntent)

        // Get The Default Notification Manager
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since Android 8 a notification is shown only on a channel that exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so repeating
            // this on every push still leaves one channel.
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }

        // Run The Notifcation Manager
        notificationManager.notify(/* Notification ID */ 0, builder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
