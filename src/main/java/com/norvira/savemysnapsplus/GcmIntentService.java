/*
 * Receives pushed cloud messages and turns snap alerts into a status-bar notification.
 * onHandleIntent reads the app's default shared preferences. It drops the message when the
 * "notifications" setting is off or the extras are empty, and reacts only to regular data messages
 * whose "type" extra is "snap". For those it builds the text from a localized template and passes
 * it to the static notification method, which other code can also call directly. The wake lock
 * held by the broadcast receiver is released at the end of every call, whichever branch ran.
 */
package com.norvira.savemysnapsplus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * Used both as the PendingIntent request code and as the id given to nm.notify, so each new
     * notification replaces the one already shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Both conditions must hold, and the "notifications" setting defaults to true, so
        // notifications show until the user turns them off.
        if (settings.getBoolean("notifications", true) && !extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.d("Snapchat GCM Bundle", extras.toString());                    // Write the bundle to the Logcat for debugging purposes

                if ("snap".equals(extras.getString("type"))) {                      // A Snap Message
                    String sender = extras.getString("sender");         // Get Snap Sender
                    String senderusername = extras.getString("sender_username");  // Get Sender Usernamer
                    String text = extras.getString("text");             // Get Text Message

                    // Every "$1" in the template is replaced with the sender extra, e.g. sender
                    // "sam" turns a template like "New snap from $1" into "New snap from sam". The
                    // same string serves as ticker and body, the title is fixed, and active is
                    // false so the sound setting decides.
                    notification(getApplication(), getApplicationContext().getString(R.string.new_snap_from).replace("$1", sender), "SaveMySnaps", getApplicationContext().getString(R.string.new_snap_from).replace("$1", sender), false);  // Show Notification
                }
            }

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    // Put the GCM message into a notification and post it.
    public static void notification(Context context, String ticker, String title, String text, boolean active) {

        try {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            Intent notifyIntent = new Intent(context, LoginActivity.class);
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notifyIntent.putExtra("notification", true);
            // FLAG_UPDATE_CURRENT with the fixed request code reuses one PendingIntent and
            // refreshes its extras, so a tap always opens LoginActivity with "notification" set to
            // true.
            PendingIntent pending_Intent = PendingIntent.getActivity(context, NOTIFICATION_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources res = context.getResources();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            builder.setContentIntent(pending_Intent);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher));
            builder.setTicker(ticker);
            builder.setContentText(text);
            builder.setWhen(System.currentTimeMillis());
            // Tapping the notification also dismisses it.
            builder.setAutoCancel(true);
            builder.setContentTitle(title);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(text);
            builder.setStyle(bigText);

            Notification n = builder.build();

            // LED colour and timing are plain fields, so they are set on the built Notification;
            // each blink cycle is 500 ms on and 3500 ms off.
            n.ledARGB = 0x9b59b6;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.ledOnMS = 500; //Set led blink
            n.ledOffMS = 3500; //Set led blink

            // Sound is added only when "notificationsound" is on and the caller passed active as
            // false; vibration below depends only on its own setting and ignores active.
            if (settings.getBoolean("notificationsound", true) && !active) {
                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                n.sound = alarmSound;
            }

            if (settings.getBoolean("notificationvibrate", true)) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }

            nm.notify(NOTIFICATION_ID, n);

        } catch (Throwable e) {
            // Any failure while building or posting is printed and swallowed, so callers never
            // receive an exception from this method.
            e.printStackTrace();
        }

    }

}
