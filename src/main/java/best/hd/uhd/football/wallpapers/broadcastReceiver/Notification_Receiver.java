/*
 * When its alarm fires, reads the notification settings from shared preferences. If the main and
 * daily switches are on and the local hour is between 16 and 23, it POSTs to the daily top image
 * URL. The JSON reply is parsed into the albums list, the first album's small image is downloaded,
 * and a big-picture notification is posted that opens ImageDisplayActivity with the whole list. If
 * the request or the download fails before 23:00, a one-off alarm at request code 101 fires this
 * receiver again ten minutes later. The albums list and the sound and vibration flags are fields,
 * filled in onReceive and read later by showNotification from the callbacks.
 */
package best.hd.uhd.football.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import best.hd.uhd.football.wallpapers.BasicImageDownloader;
import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.football.wallpapers.models.Album;
import best.hd.uhd.football.wallpapers.network.RequestManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Receiver extends BroadcastReceiver {

    SharedPreferences prefs;
    /**
     * Filled by the response listener. It is handed whole to the activity, and its first entry's
     * image is the one shown in the notification.
     */
    ArrayList<Album> albums = new ArrayList<>();
    /**
     * These defaults are overwritten from preferences at the start of every onReceive, before
     * anything reads them.
     */
    boolean soundEnabled = true;
    boolean mainEnabled = true;
    boolean dailyEnabled = true;
    boolean vibrationEnabled = false;
    private static String KEY_MAIN_NOTIFICATION = "MAINNOTIFICATION";
    private static String KEY_DAILY_NOTIFICATION = "DAILYNOTIFICATION";
    private static String KEY_WEEKLY_NOTIFICATION = "WEEKLYNOTIFICATION";
    private static String KEY_SOUND = "NOTIFICATIONSOUND";
    private static String KEY_VIBRATION ="NOTIFICATIONVIBRATION";

    /**
     * From Lollipop on a white photo drawable is used as the small icon; older versions use the
     * launcher mipmap.
     */
    public int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.ic_photo_white_24dp;
        else
            return R.mipmap.ic_launcher;
    }

    /**
     * Builds and posts the notification from the downloaded bitmap and the current albums list. It
     * is called only from the download's onComplete, so albums is non-empty by then.
     */
    public void showNotification(Context context, Bitmap bitmap) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent i = new Intent(context, ImageDisplayActivity.class);
        Bundle b = new Bundle();
        // IMAGENUM 0 points the activity at the first album, the one whose image is in the
        // notification.
        b.putSerializable("ARRAY", albums);
        b.putInt("IMAGENUM", 0);
        b.putBoolean("NETWORKAVAILABLE", true);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 100, so a tap
        // always carries this run's list. FLAG_ONE_SHOT lets it be used once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The channel id depends on the current sound and vibration settings. With sound off and
        // vibration on, for example, it is "DAILY_SILENT_VIBRATE".
        String channelId = createChannel(notificationManager, "DAILY", "Daily top wallpaper", soundEnabled, vibrationEnabled);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        String[] dailyNotificationTitles = new String[]{"Today's Top Wallpaper!","View Today's Best Wallpaper!","Wallpaper of the Day!","Have you seen Today's Top Wallpaper?"};

        // The title is picked at random from the four strings on each post.
        builder.setContentTitle(dailyNotificationTitles[new Random().nextInt(dailyNotificationTitles.length)])
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(contentIntent)
                .setContentText(getRandomTapText())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setOnlyAlertOnce(true);

        // On Android 8 and later the channel's own settings govern sound and vibration; these
        // builder calls act on older versions. The pattern waits 0 ms, vibrates 300 ms, pauses 200
        // ms, then vibrates 300 ms.
        if (soundEnabled)
            builder.setSound(defaultSoundUri);
        if(vibrationEnabled)
            builder.setVibrate(new long[] {0, 300, 200, 300});

        if (notificationManager != null) {
            // The fixed id 100 makes a new daily notification replace the previous one instead of
            // stacking.
            notificationManager.notify(100, builder.build());
        }
    }

    /**
     * On Android 8+ the channel alone decides sound and vibration, and a channel keeps them once
     * created, so each combination of the two settings posts on a channel of its own, named by the
     * prefix and the settings. Creates that channel, for the weekly receiver too, and returns its id.
     */
    static String createChannel(NotificationManager notificationManager, String prefix, String name, boolean soundEnabled, boolean vibrationEnabled) {
        // Suffixes are appended only for sound off or vibration on. With defaults (sound on,
        // vibration off) the id is the bare prefix, e.g. "DAILY".
        String channelId = prefix + (soundEnabled ? "" : "_SILENT") + (vibrationEnabled ? "_VIBRATE" : "");
        // Below Android 8 no channel is created, but the id is still returned for the builder.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            if (!soundEnabled)
                channel.setSound(null, null);
            if (vibrationEnabled)
                channel.setVibrationPattern(new long[] {0, 300, 200, 300});
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }

    public String getRandomTapText() {
        String[] messages = new String[]{
                "Click here to View!",
                "TAP HERE TO VIEW!",
                "Tap to see Best Wallpapers of the Day"
        };

        // nextInt(messages.length) gives an index from 0 to 2, so any of the three messages can be
        // picked.
        return messages[new Random().nextInt(messages.length)];
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Settings are read again on each broadcast, so a change takes effect at the next alarm.
        prefs = context.getSharedPreferences(
                context.getString(R.string.pref_label), Context.MODE_PRIVATE);
        soundEnabled = prefs.getBoolean(KEY_SOUND, true);
        mainEnabled = prefs.getBoolean(KEY_MAIN_NOTIFICATION, true);
        dailyEnabled = prefs.getBoolean(KEY_DAILY_NOTIFICATION, true);
        vibrationEnabled = prefs.getBoolean(KEY_VIBRATION,false);

        // The hour bounds are inclusive: a fire at 15:59 does nothing, while one at 23:30 still
        // proceeds. The main switch and the hour window are checked first; the daily switch is
        // checked inside.
        if (mainEnabled && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
            if (dailyEnabled) {
                // A POST whose getParams returns an empty map, so no form fields are sent.
                StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.dailyTopImage_url),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                JSONArray arr = null;
                                try {
                                    // A reply that is not a JSON array throws here, parsing stops
                                    // and albums stays empty.
                                    arr = new JSONArray(response);
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = null;
                                        try {
                                            // A bad entry only skips itself, because the inner
                                            // catch lets the loop continue.
                                            obj = arr.getJSONObject(i);

                                            // Entries without "id" are dropped. A missing catname
                                            // or uhd becomes "", and a missing viewcount becomes
                                            // "1000". For example, {"id":"42","uhd":"1"} yields
                                            // Album("42", "", "1000", "1").
                                            if (obj.has("id")) {
                                                if (obj.has("catname")) {
                                                    if (obj.has("viewcount")) {
                                                        if (obj.has("uhd"))
                                                            albums.add(new Album(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), obj.getString("uhd")));
                                                        else
                                                            albums.add(new Album(obj.getString("id"), obj.getString("catname"), obj.getString("viewcount"), ""));
                                                    } else {
                                                        if (obj.has("uhd"))
                                                            albums.add(new Album(obj.getString("id"), obj.getString("catname"), "1000", obj.getString("uhd")));
                                                        else
                                                            albums.add(new Album(obj.getString("id"), obj.getString("catname"), "1000", ""));
                                                    }
                                                } else {
                                                    if (obj.has("viewcount")) {
                                                        if (obj.has("uhd"))
                                                            albums.add(new Album(obj.getString("id"), "", obj.getString("viewcount"), obj.getString("uhd")));
                                                        else
                                                            albums.add(new Album(obj.getString("id"), "", obj.getString("viewcount"), ""));
                                                    } else {
                                                        if (obj.has("uhd"))
                                                            albums.add(new Album(obj.getString("id"), "", "1000", obj.getString("uhd")));
                                                        else
                                                            albums.add(new Album(obj.getString("id"), "", "1000", ""));
                                                    }
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                // An empty list posts nothing and schedules no retry; only request
                                // and download errors retry.
                                if (albums.size() != 0) {
                                    // The URL is the small_img_path string plus the first album's
                                    // id plus ".jpg", e.g. id "42" gives that prefix followed by
                                    // "42.jpg".
                                    String imageUrl = context.getString(R.string.small_img_path) + albums.get(0).getId() + ".jpg";
                                    BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
                                        @Override
                                        public void onProgressChange(int progress) {

                                        }

                                        @Override
                                        public void onComplete(Bitmap bitmap) {
                                            showNotification(context, bitmap);
                                        }

                                        @Override
                                        public void onError(BasicImageDownloader.ImageError error) {
                                            // Try again in 10 minutes while still before 23:00
                                            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                                // Calendar rolls an overflowing minute into the
                                                // hour, so a failure at 22:55 sets minute 65 and the
                                                // retry fires at 23:05. A failure at 22:59 gives
                                                // 23:09. That fire still passes the hour check in
                                                // onReceive, but a further failure at hour 23
                                                // schedules nothing more.
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                                calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 10);
                                                calendar.set(Calendar.SECOND, 0);

                                                Intent alarmIntent = new Intent(context, Notification_Receiver.class);
                                                // Request code 101, not the repeating daily
                                                // alarm's 100, so the retry leaves that alarm in
                                                // place.
                                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 101, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                                if (alarmManager != null) {
                                                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                                }
                                            }
                                        }
                                    });
                                    // The listener above receives the result: a bitmap posts the
                                    // notification, and an error may schedule the retry.
                                    downloader.download(imageUrl, true);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                // Same ten-minute retry as for a failed download, on the same
                                // request code 101, so a later retry replaces an earlier pending
                                // one.
                                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                    calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 10);
                                    calendar.set(Calendar.SECOND, 0);

                                    Intent alarmIntent = new Intent(context, Notification_Receiver.class);
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 101, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                    if (alarmManager != null) {
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                                    }
                                }
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() {
                        return new HashMap<>();
                    }
                };

                // The request runs on the shared queue and the receiver returns at once; the
                // listeners run when the reply arrives.
                RequestManager.getInstance(context).addToRequestQueue(request);
            }
        }
    }
}
