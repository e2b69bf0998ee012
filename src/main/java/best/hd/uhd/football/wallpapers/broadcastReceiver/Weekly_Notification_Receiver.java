/*
 * Posts a "top wallpaper of the week" notification when this receiver gets a broadcast, if the
 * preferences allow it and the local hour is from 16 to 23. onReceive reads the preference flags
 * into fields, POSTs to a URL from resources, and parses the JSON array reply into the shared
 * albums list. It then downloads the first album's image and calls showNotification, which reads
 * both the flags and the list, so it must only run after onReceive has filled them. A failed
 * request or download before hour 23 sets an alarm about ten minutes ahead that broadcasts to this
 * receiver, which runs the whole path again.
 */
package best.hd.uhd.football.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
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
import best.hd.uhd.football.wallpapers.network.RequestManager;
import best.hd.uhd.football.wallpapers.models.Album;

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

public class Weekly_Notification_Receiver extends BroadcastReceiver {

    /**
     * Preference keys read in onReceive; a missing key falls back to sound on, main on, weekly on
     * and vibration off.
     */
    private static String mainNotificationKey = "MAINNOTIFICATION";
    private static String dailyNotificationKey = "DAILYNOTIFICATION";
    private static String weeklyNotificationKey = "WEEKLYNOTIFICATION";
    private static String notificationSoundKey = "NOTIFICATIONSOUND";
    private static String notificationVibrationKey = "NOTIFICATIONVIBRATION";
    SharedPreferences prefs;

    /**
     * Filled by the response callback and passed whole to the activity, so the first parsed entry
     * is both the pictured one and the one opened first. Entries are only appended, never cleared
     * here.
     */
    ArrayList<Album> albums = new ArrayList<>();
    /**
     * These defaults are overwritten from preferences at the start of every onReceive, before any
     * code reads them.
     */
    boolean soundEnabled = true;
    boolean mainNotificationEnabled = true;
    boolean weeklyEnabled = true;
    boolean vibrationEnabled = false;

    /**
     * Returns the white photo icon on Lollipop and later, and the launcher mipmap on older
     * versions.
     */
    public int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_photo_white_24dp;
        } else {
            return R.mipmap.ic_launcher;
        }
    }

    /**
     * The tap opens ImageDisplayActivity at index 0 of the album list. Using the same id, 200, for
     * every notify call makes a new weekly notification replace the one still shown instead of
     * stacking.
     */
    public void showNotification(Context context, Bitmap bitmap){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ImageDisplayActivity.class);
        Bundle b = new Bundle();
        // Album implements Serializable and ArrayList is serializable, so the whole list can
        // travel in the extras under "ARRAY".
        b.putSerializable("ARRAY", albums);
        b.putInt("IMAGENUM", 0);
        b.putBoolean("NETWORKAVAILABLE", true);
        intent.putExtras(b);
        // If ImageDisplayActivity is already at the top of the task, it is reused and gets this
        // intent. Any activities above an existing copy are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with code 200, so the tap carries
        // the newest album list. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 200,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);
        // The builder's sound and vibration apply before Android 8. From Android 8 the channel's
        // settings govern instead, which is why the flags are also passed to createChannel.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8 and later, the channel must exist, or the system does not show the
        // notification, so it is created here before posting.
        String channelId = Notification_Receiver.createChannel(notificationManager, "WEEKLY", "Weekly top wallpaper", soundEnabled, vibrationEnabled);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        // One of the four titles is picked uniformly at random on each call.
        String[] titles = {"Week's Top Wallpaper!", "View This Week's Best Wallpaper!", "Wallpaper of the Week!", "Have you seen Weekly Top Wallpaper?"};
        // BigPictureStyle shows the downloaded bitmap when the notification is expanded.
        // Auto-cancel removes the notification once tapped. setOnlyAlertOnce keeps a replacement
        // of notification 200 that is still showing from alerting again.
        builder
                .setContentTitle(titles[new Random().nextInt(titles.length)])
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(resultIntent)
                .setContentText(getRandomMessage())
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setOnlyAlertOnce(true);
        if (soundEnabled)
            builder.setSound(sound);
        // Pattern in milliseconds: no delay, vibrate 300, pause 200, vibrate 300.
        if (vibrationEnabled)
            builder.setVibrate(new long[]{0, 300, 200, 300});
        if (notificationManager != null) {
            notificationManager.notify(200, builder.build());
        }
    }

    public String getRandomMessage(){
        String[] messages = {"Click here to View!", "TAP HERE TO VIEW!", "Tap to see Best Wallpapers of the Week"};
        return messages[new Random().nextInt(messages.length)];
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Preferences are read on every broadcast, so changes in settings take effect on the next
        // alarm without rescheduling.
        prefs = context.getSharedPreferences(context.getString(R.string.pref_label), Context.MODE_PRIVATE);
        soundEnabled = prefs.getBoolean(notificationSoundKey, true);
        mainNotificationEnabled = prefs.getBoolean(mainNotificationKey, true);
        weeklyEnabled = prefs.getBoolean(weeklyNotificationKey, true);
        vibrationEnabled = prefs.getBoolean(notificationVibrationKey, false);

        // HOUR_OF_DAY 16 to 23 means 16:00 to 23:59 local time. A broadcast at 15:59 does nothing;
        // one at 23:30 proceeds.
        if (mainNotificationEnabled && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 16 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23 && weeklyEnabled) {

            // The POST carries no form fields, since getParams returns an empty map.
            String url = context.getString(R.string.weeklyTopImage_url);
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The outer try handles a reply that is not a JSON array, and then
                            // nothing is added. The inner try skips just one bad element and goes
                            // on with the rest.
                            try {
                                JSONArray jArray = new JSONArray(response);
                                for (int i = 0; i < jArray.length(); i++) {
                                    try {
                                        // Objects without "id" are skipped. Missing fields
                                        // otherwise get defaults: no catname gives "", no
                                        // viewcount gives "1000", and no uhd gives "". For
                                        // example, {"id":"5"} becomes Album("5", "", "1000", "").
                                        // The Album arguments are in the order id, category, view
                                        // count, uhd.
                                        JSONObject oneObject = jArray.getJSONObject(i);
                                        // Pulling items from the array
                                        if (oneObject.has("id")) {
                                            if (oneObject.has("catname")) {
                                                if (oneObject.has("viewcount")) {
                                                    if (oneObject.has("uhd"))
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                oneObject.getString("catname"),
                                                                oneObject.getString("viewcount"),
                                                                oneObject.getString("uhd")));
                                                    else
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                oneObject.getString("catname"),
                                                                oneObject.getString("viewcount"),
                                                                ""));
                                                } else {
                                                    if (oneObject.has("uhd"))
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                oneObject.getString("catname"),
                                                                "1000",
                                                                oneObject.getString("uhd")));
                                                    else
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                oneObject.getString("catname"),
                                                                "1000",
                                                                ""));
                                                }
                                            } else {
                                                if (oneObject.has("viewcount")) {
                                                    if (oneObject.has("uhd"))
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                "",
                                                                oneObject.getString("viewcount"),
                                                                oneObject.getString("uhd")));
                                                    else
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                "",
                                                                oneObject.getString("viewcount"),
                                                                ""));

                                                } else {
                                                    if (oneObject.has("uhd"))
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                "",
                                                                "1000",
                                                                oneObject.getString("uhd")));
                                                    else
                                                        albums.add(new Album(oneObject.getString("id"),
                                                                "",
                                                                "1000",
                                                                ""));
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
                            // An empty or unparseable reply leaves albums empty. Then nothing is
                            // shown and no retry is scheduled.
                            if (albums.size() != 0) {
                                // Only the first album's image is fetched. For id "5" the URL is
                                // the small_img_path string followed by "5.jpg".
                                String imageUrl = context.getString(R.string.small_img_path) + albums.get(0).getId() + ".jpg";
                                // onComplete posts the notification with the bitmap. Progress is
                                // ignored, and onError schedules the same retry as a failed
                                // request.
                                BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
                                    @Override
                                    public void onComplete(Bitmap bitmap) {
                                        showNotification(context, bitmap);
                                    }

                                    @Override
                                    public void onProgressChange(int progress) {
                                    }

                                    @Override
                                    public void onError(BasicImageDownloader.ImageError error) {
                                        // Retries are only scheduled before 23:00. A retry set at
                                        // 22:55 fires at 23:05, still inside the window. A failure
                                        // at 23:05 schedules nothing more that day.
                                        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23) {
                                            Calendar updateTime = Calendar.getInstance();
                                            updateTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                            // Calendar is lenient by default, so minute overflow
                                            // rolls into the hour: 22:55 plus 10 gives minute 65,
                                            // normalized to 23:05. Zeroing the seconds makes the
                                            // delay between nine and ten minutes. For example, a
                                            // failure at 16:20:40 retries at 16:30:00.
                                            updateTime.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 10);
                                            updateTime.set(Calendar.SECOND, 0);

                                            Intent weeklyIntent = new Intent(context, Weekly_Notification_Receiver.class);
                                            // The request code, target and intent are the same
                                            // every time, so each retry reuses one PendingIntent.
                                            // Setting the alarm again replaces the earlier pending
                                            // retry instead of adding another. Code 201, not the
                                            // repeating weekly alarm's 200, leaves that alarm in
                                            // place.
                                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 201, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                            if (alarmManager != null)
                                                alarmManager.set(AlarmManager.RTC, updateTime.getTimeInMillis(), pendingIntent);
                                        }
                                    }
                                });
                                downloader.download(imageUrl, true);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this when the request itself fails. It schedules the
                            // same retry as a failed download, with the same time rule and the
                            // shared PendingIntent code 201.
                            if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 23){
                            Calendar updateTime = Calendar.getInstance();
                            updateTime.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                            updateTime.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 10);
                            updateTime.set(Calendar.SECOND, 0);

                            Intent weeklyIntent = new Intent(context, Weekly_Notification_Receiver.class);
                            // The same request code 201 and intent as the download retry, so
                            // either failure path replaces a pending retry rather than adding a
                            // second alarm.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 201, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            if (alarmManager != null)
                                alarmManager.set(AlarmManager.RTC, updateTime.getTimeInMillis(), pendingIntent);
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    return new HashMap<>();
                }
            };
            // The request goes to the queue shared across the app. Volley delivers the response
            // and error callbacks later on the main thread, after onReceive has returned.
            RequestManager.getInstance(context).addToRequestQueue(stringRequest);
        }

    }
}
