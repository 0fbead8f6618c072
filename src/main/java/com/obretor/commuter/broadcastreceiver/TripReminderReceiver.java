/*
 * Turns a trip-reminder broadcast into a notification. The "TRIP_DATA" extra is parsed as JSON,
 * and the first entry of its "pass_details" array supplies a title built from the first and last
 * stop names. "NOTIFICATION_TYPE" picks both the message text and what a tap opens: the tracking
 * URL, TripReminderLandingActivity with the pass data, or MainActivity. Any parse or lookup
 * failure is caught at the end and logged, so no notification is posted for that broadcast.
 */
package com.obretor.commuter.broadcastreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.obretor.commuter.R;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.TripReminderLandingActivity;

import org.json.JSONObject;

public class TripReminderReceiver extends BroadcastReceiver {
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Broadcasts without TRIP_DATA, or whose data has no "pass_details", are ignored without
        // logging.
        if (intent.hasExtra("TRIP_DATA")){
            try {
                JSONObject tripData = new JSONObject(intent.getStringExtra("TRIP_DATA"));
                if(tripData.has("pass_details")){
                    // Only index 0 is read; an empty array throws and ends in the catch below.
                    JSONObject passDetailsObject = tripData.getJSONArray("pass_details").getJSONObject(0);
                    passDetailsObject.getString("up_route_name");
                    String stopNameFrom = passDetailsObject.getString("up_first_stop_name");
                    String stopNameTo = passDetailsObject.getString("up_last_stop_name");
                    String notificationType = intent.getStringExtra("NOTIFICATION_TYPE");
                    // For example, stops "Depot" and "Airport" give the title "Depot-Airport".
                    String notificationTitle = stopNameFrom+"-"+stopNameTo;
                    // The posted id is this code plus 1000, so code 5 gives id 1005, and a later
                    // broadcast with the same code replaces the earlier notification; a missing
                    // code gives id 1000.
                    int notificationCode = intent.getIntExtra("NOTIFICATION_CODE",0);
                    String notificationMsg = "";
                    // A null NOTIFICATION_TYPE throws here and is logged by the catch. An unknown
                    // value leaves the message empty and falls through to the MainActivity branch
                    // below.
                    switch (notificationType){
                        case "oneDay":
                            notificationMsg = context.getString(R.string.trip_reminder_notification);
                            break;
                        case "sixtyMinutes":
                            notificationMsg = context.getString(R.string.check_tracking_reminder_notification);
                            break;
                        case "thirtyMinutes":
                            notificationMsg = context.getString(R.string.open_qr_code_reminder_notification);
                            break;
                    }
                    if(notificationType.equals("sixtyMinutes")){
                        // Without "track_url", no notification is posted for a sixtyMinutes
                        // reminder.
                        if (passDetailsObject.has("track_url")){
                            String trackUrl = passDetailsObject.getString("track_url");
                            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse(trackUrl));
                            // NEW_TASK together with CLEAR_TASK starts the target in a fresh task,
                            // clearing any task it already has.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent intent2 = PendingIntent.getActivity(context, 0,
                                    notificationIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "trip_reminder_channel")
                                    .setSmallIcon(R.drawable.app_icon)
                                    .setContentTitle(notificationTitle)
                                    .setContentText(notificationMsg)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setContentIntent(intent2).setAutoCancel(true);

                            NotificationManager notificationManager =
                                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(notificationCode+1000, mBuilder.build());
                        }
                    }else if (notificationType.equals("thirtyMinutes")){
                        Intent intent1=new Intent(context, TripReminderLandingActivity.class);
                        // The whole pass object travels as a JSON string, since an intent extra
                        // cannot hold a JSONObject.
                        intent1.putExtra("PASS_DATA",passDetailsObject.toString());
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Request code 0 with FLAG_UPDATE_CURRENT makes every thirtyMinutes
                        // reminder share one PendingIntent whose PASS_DATA is replaced by the
                        // latest broadcast, so an older notification still on screen opens the
                        // newest pass.
                        PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "trip_reminder_channel")
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(notificationTitle)
                                .setContentText(notificationMsg)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(intent2).setAutoCancel(true);

                        NotificationManager notificationManager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationCode+1000, mBuilder.build());
                    }else {
                        // Reached for oneDay and for any unrecognised type.
                        Intent intent1=new Intent(context, MainActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "trip_reminder_channel")
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(notificationTitle)
                                .setContentText(notificationMsg)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setContentIntent(intent2).setAutoCancel(true);

                        NotificationManager notificationManager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(notificationCode+1000, mBuilder.build());
                    }


                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
