/*
 * Receives push messages and turns them into notifications, choosing a handler by the shape of
 * each payload. Freshchat messages go to Freshchat. The app's own messages carry a JSON string
 * under "data"; it is parsed, a notification sync is started, and showNotification posts the
 * result. CleverTap payloads keyed by wzrk_dl or wzrk_pn are copied into a Bundle and rendered by
 * CleverTap. When the messaging token changes, onNewToken passes it to YMChat, Adjust and, if a
 * user id is stored, GcmRegistrar.
 */
package com.obretor.commuter.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.adjust.sdk.Adjust;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.fcm.FcmMessageListenerService;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.GetStartedActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SplashActivity;
import com.obretor.commuter.activity.TripMap;
import com.obretor.commuter.webservices.AppController;
import com.yellowmessenger.ymchat.YMChat;
import com.yellowmessenger.ymchat.YMConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.booking3.GcmRegistrar;
import app.booking3.NotificationSync;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FcmMessageListenerService {

    /**
     * Picks the tap target from the payload type and posts one notification on channel OBCHANNEL1.
     * Until the GetStartedPreference file holds "isNextGetStartedScreen", every tap opens
     * GetStartedActivity with all payload fields. After that, "eta" opens TripMap, "DeeplinkFlow"
     * opens SplashActivity with the link, and anything else opens MainActivity. Matching ignores
     * case, so "ETA" also opens TripMap, and key is the payload's r_id.
     */
    private void showNotification(String messageBody, String title, Long key, Long stop_id, String type, String deeplinkValue,String passReference) {
        Intent intent = null;
        try {
            SharedPreferences preference = getSharedPreferences("GetStartedPreference", MODE_PRIVATE);
            // Only the presence of the key is checked, not its value.
            boolean isGetStarted = preference.contains("isNextGetStartedScreen");
            if (!isGetStarted)
            {
                intent = new Intent(this, GetStartedActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("key", key);
                intent.putExtra("passReference", passReference);
                intent.putExtra("deeplinkValue", deeplinkValue);
            } else if (type.equalsIgnoreCase("eta")) {
                intent = new Intent(this, TripMap.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing TripMap instance at the top of the
                // task, which receives these extras through onNewIntent instead of a second copy
                // being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("key", key);
                intent.putExtra("passReference", passReference);
                intent.putExtra("isFromNotification", true);
            } else if (type.equalsIgnoreCase("DeeplinkFlow")) {
                intent = new Intent(this, SplashActivity.class);
                intent.putExtra("DeeplinkFlow", deeplinkValue);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The deeplink is forwarded only for pick_reminder and drop_reminder types; other
                // types that carry a deep_link open MainActivity without it.
                if(deeplinkValue != null){
                    if(type.equalsIgnoreCase("pick_reminder") || type.equalsIgnoreCase("drop_reminder")) {
                        intent.putExtra("isUberDeeplinkNotification", true);
                        intent.putExtra("uberDeeplink", deeplinkValue);

                    }
                }

            }
        } catch (Exception e) {
        }

        try {

            // A unique action on each call makes every intent differ under Intent.filterEquals, so
            // with request code 0 each notification gets its own PendingIntent instead of reusing
            // an earlier one.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.setBigContentTitle(title);
            bigText.bigText(messageBody);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // On Android 8.0 and later, the channel created below decides sound, vibration and
            // lights, not these builder settings; the builder values apply only on older versions.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "OBCHANNEL1")
                    .setSmallIcon(R.drawable.ic_app_notification)
                    .setContentTitle(title)
                    .setStyle(bigText)
                    .setColor(getResources().getColor(R.color.colorAccent))
                    .setContentText(messageBody)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(4, 300, 100)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                // Creating the channel on every message is allowed. Once it exists, later calls do
                // not change its sound or vibration, so edits here reach only installs where the
                // channel has not been created yet.
                NotificationChannel channel = new NotificationChannel("OBCHANNEL1", "RideLine Notification", importance);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setSound(defaultSoundUri, audioAttributes);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            } else {
                // Before Android 8.0 there are no channels, so the sound is set on the
                // notification itself.
                notificationBuilder.setSound(defaultSoundUri);
            }
            // stop_id comes only from the payload. If it is absent, id 0 is used. The long is
            // truncated to int, and notifications with the same stop_id replace each other.
            notificationManager.notify(stop_id != null ? stop_id.intValue() : 0, notificationBuilder.build());

        } catch (SecurityException securityException) {
            securityException.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void registerPushToken(String token) {
        YMChat ymChat = YMChat.getInstance();
        // Each new token replaces the YMChat configuration with a fresh one that carries the
        // token.
        ymChat.config = new YMConfig("YOUR_YM_BOT_ID");
        ymChat.config.version = 2;
        ymChat.config.deviceToken = token;
        Adjust.setPushToken(token,getApplicationContext());
        // 0 is the default for a missing USER_ID_KEY, so the token is registered with GcmRegistrar
        // only after a user id has been stored.
        if (!(AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0) == 0)) {
            GcmRegistrar gcmRegistrar = new GcmRegistrar(getApplicationContext());
            gcmRegistrar.register(token, AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages Freshchat recognises are handed to it whole and never reach the app's own
        // handling below.
        if (Freshchat.isFreshchatNotification(remoteMessage)) {
            Freshchat.handleFcmMessage(this, remoteMessage);
        } else {
            String data = remoteMessage.getData().get("data");
            String deeplinkValue = null;
            String title = "";
            String msg = "";
            String type = "";
            Long r_id = null;
            Long stop_id = null;
            String passReference = "";
            Map<String, String> data1 = remoteMessage.getData();
            // The whole data map serialised to JSON; only the wzrk_dl branch uses it.
            String json = new Gson().toJson(data1);
            if (data != null) {
                // Each field is optional and keeps its default when absent. If parsing stops at an
                // error, fields read before it are kept, and the notification is still shown with
                // the rest at their defaults.
                try {
                    JSONObject obj = new JSONObject(data);
                    if (obj.has("msg")) {
                        msg = obj.getString("msg");
                    }
                    if (obj.has("r_id")) {
                        r_id = obj.getLong("r_id");
                    }
                    if (obj.has("title")) {
                        title = obj.getString("title");
                    }
                    if (obj.has("type")) {
                        type = obj.getString("type");
                    }

                    if (obj.has("stop_id")) {
                        stop_id = obj.getLong("stop_id");
                    }
                    if (obj.has("deep_link")) {
                        deeplinkValue = obj.getString("deep_link");
                    }
                    if (obj.has("pass_reference")) {
                        passReference = obj.getString("pass_reference");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The sync starts for every message on this path, before the notification is
                // posted and even if parsing failed.
                NotificationSync notificationSync = new NotificationSync(getApplicationContext());
                notificationSync.fetchNotifications();
                // r_id becomes the intent's "key" extra, and stop_id becomes the notification id.
                showNotification(msg, title, r_id, stop_id, type, deeplinkValue,passReference);

            } else {
                if (remoteMessage.getData().containsKey("wzrk_dl")) {
                    try {
                        JSONObject obj = new JSONObject(json);
                        if (obj.has("wzrk_dl")) {
                            // CleverTap's API takes a Bundle, so the string map is copied into
                            // one.
                            Bundle extras = new Bundle();
                            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {

                                extras.putString(entry.getKey(), entry.getValue());
                            }

                            NotificationSync notificationSync = new NotificationSync(getApplicationContext());
                            notificationSync.fetchNotifications();
                            // Only payloads CleverTap identifies as its own are rendered; any
                            // other payload here posts no notification.
                            if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    // Uses the same channel id as showNotification, so whichever
                                    // call creates OBCHANNEL1 first fixes its sound and vibration.
                                    CleverTapAPI.createNotificationChannel(getApplicationContext(), "OBCHANNEL1", "RideLine Notification", "Clevertap push campaigns", NotificationManager.IMPORTANCE_MAX, true);
                                }
                                CleverTapAPI.createNotification(getApplicationContext(), extras);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (remoteMessage.getData().size() > 0) {
                        remoteMessage.getData();
                        // Payloads here have neither a "data" string nor wzrk_dl; those carrying
                        // wzrk_pn are rendered through CleverTap in the same way as in the wzrk_dl
                        // branch.
                        if (remoteMessage.getData().containsKey("wzrk_pn")) {
                            Log.d("MyFirebaseMsgService", "data is = " + remoteMessage.getData());
                            String title1 = "";
                            String notId = "";
                            String valueString = "dd-MM-yyyy";

                            try {
                                title1 = remoteMessage.getData().get("nm");
                                msg = remoteMessage.getData().get("nt");
                                notId = remoteMessage.getData().get("notId");
                                long timeInMilli = remoteMessage.getSentTime();
                                Date expireDate = null;
                                Calendar calendar1 = Calendar.getInstance();
                                int offset = calendar1.getTimeZone().getOffset(calendar1.getTimeInMillis());
                                expireDate = new Date((timeInMilli - (long) offset));
                                calendar1.setTime(expireDate);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
                                SimpleDateFormat desiredFormat = new SimpleDateFormat(valueString, Locale.ENGLISH);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Bundle extras = new Bundle();
                            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                                extras.putString(entry.getKey(), entry.getValue());
                            }
                            if (CleverTapAPI.getNotificationInfo(extras).fromCleverTap) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    CleverTapAPI.createNotificationChannel(getApplicationContext(), "OBCHANNEL1", "RideLine Notification", "Clevertap push campaigns", NotificationManager.IMPORTANCE_MAX, true);
                                }
                                CleverTapAPI.createNotification(getApplicationContext(), extras);
                            }
                        }
                        // Every non-empty payload that reaches this branch, with or without
                        // wzrk_pn, is also passed to the parent listener service; an empty payload
                        // is ignored entirely.
                        super.onMessageReceived(remoteMessage);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("MyFirebaseMsgService", "New FCM token received");
        // The new token goes to YMChat and Adjust and, if a user id is stored, to the backend
        // through GcmRegistrar.
        registerPushToken(token);

    }
}
