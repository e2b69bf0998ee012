/*
 * Robolectric tests for the app's alarm-driven notifications and push setup. Each test starts
 * MainActivity at a chosen local time against the test backend and reads the alarms it scheduled
 * from the shadow AlarmManager. It then fires those alarms and checks the notifications, channels
 * and open intents that result. Local time is moved by swapping the default TimeZone, and
 * restoreZone puts the original back after each test. The helpers alarmFor, fire and notification
 * find alarms by receiver class and repeat interval, and notifications by id: 100 for the daily
 * one and 200 for the weekly one.
 */
package best.hd.uhd.football.wallpapers.broadcastReceiver;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.ids;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import best.hd.uhd.football.wallpapers.R;
import best.hd.uhd.football.wallpapers.TestSupport;
import best.hd.uhd.football.wallpapers.activities.ImageDisplayActivity;
import best.hd.uhd.football.wallpapers.activities.MainActivity;
import best.hd.uhd.football.wallpapers.fcmServices.MyFirebaseInstanceIDService;
import best.hd.uhd.football.wallpapers.models.Album;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Alarms, the daily and weekly notifications and push, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * JUnit builds a new instance for each test, so this holds the zone from before any
     * setLocalTime call in that test.
     */
    final TimeZone zone = TimeZone.getDefault();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void restoreZone() {
        // Without this, later tests in the same JVM would keep the shifted "test" zone and read
        // the wrong local hours.
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to dayOfWeek (of this week, by UTC) at hour:30 by choosing the time zone. */
    static void setLocalTime(int dayOfWeek, int hour) {
        // Builds a UTC calendar at now, moves its fields to the target, and uses target minus now
        // as the raw offset. The new zone's wall clock then shows the target fields at the present
        // instant. For example, at 14:00 UTC with hour 18, the target is 18:30 UTC, the offset is
        // +4.5 h, and local time reads 18:30. Seconds and milliseconds are kept from now, so the
        // offset is a whole number of minutes.
        long now = System.currentTimeMillis();
        Calendar target = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        target.setTimeInMillis(now);
        // A dayOfWeek of 0 keeps today's day and changes only the time.
        if (dayOfWeek != 0) {
            target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 30);
        // When the day moves, the offset can span several days; seven days is about 6.05e8 ms,
        // which still fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (target.getTimeInMillis() - now), "test"));
    }

    /**
     * Opened privately under the name in R.string.pref_label; tests set the notification switches
     * here before starting the activity.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_label), Context.MODE_PRIVATE);
    }

    /** Starts the app at local hour:30 of today, as its user does, and returns the alarms it set. */
    List<ScheduledAlarm> startAt(int dayOfWeek, int hour) throws Exception {
        backend();
        // The zone is set before setup so that alarms scheduled during start are computed from the
        // chosen local time.
        setLocalTime(dayOfWeek, hour);
        Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(alarms).getScheduledAlarms();
    }

    ScheduledAlarm alarmFor(Class<?> receiver, long interval) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matches on both the repeat interval and the receiver class of the PendingIntent's
            // saved intent. An interval of 0 finds a one-shot alarm, which is how the retry alarms
            // are found. Returns the first match, or null if none matches.
            if (alarm.getIntervalMs() == interval && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the receiver's repeating alarm and waits until notification id is posted or 2 s passed. */
    Notification fire(Class<?> receiver, long interval, final int id) throws Exception {
        shadowOf(alarms).fireAlarm(alarmFor(receiver, interval));
        final long until = System.currentTimeMillis() + 2000;
        // The deadline sits inside the predicate so waitUntil also ends when nothing is posted;
        // callers can then assert null for a suppressed notification.
        waitUntil("the notification", () -> notification(id) != null || System.currentTimeMillis() > until);
        return notification(id);
    }

    Notification notification(int id) {
        // Null when nothing has been posted under this id.
        return shadowOf(notifications).getNotification(id);
    }

    static Calendar local(long time) {
        // Uses the current default zone, so after setLocalTime the fields read the shifted local
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Test
    public void theDailyAlarmOfTheStartPostsTheDaysTopWallpaperWithSoundOnItsChannel() throws Exception {
        // Starts at 18:30 local time with the default switches, so the channel is expected to have
        // sound and no vibration.
        startAt(0, 18);
        ScheduledAlarm alarm = alarmFor(Notification_Receiver.class, AlarmManager.INTERVAL_DAY);
        // "%d:%d" does not pad, so the minute 30 prints as "30" and the expected string is
        // "20:30".
        assertEquals("20:30", String.format("%d:%d", local(alarm.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY), local(alarm.getTriggerAtMs()).get(Calendar.MINUTE)));
        Notification daily = fire(Notification_Receiver.class, AlarmManager.INTERVAL_DAY, 100);
        assertNotNull(daily);
        NotificationChannel channel = notifications.getNotificationChannel(daily.getChannelId());
        assertNotNull(channel.getSound());
        assertFalse(channel.shouldVibrate());
        // The daily notification is expected to carry a big picture.
        assertNotNull(daily.extras.get(Notification.EXTRA_PICTURE));

        Intent open = shadowOf(daily.contentIntent).getSavedIntent();
        assertEquals(ImageDisplayActivity.class.getName(), open.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Album> list = (ArrayList<Album>) open.getSerializableExtra("ARRAY");
        // Compared unsorted, so the list passed in "ARRAY" must keep the backend's "todays" order.
        assertEquals(ids(backend().albums(null, "todays")), ids(list));
    }

    @Test
    public void afterThisWeeksSaturdayTimeTheWeeklyAlarmIsNextSaturdayAlsoAfterBootAndPostsOnItsChannel() throws Exception {
        // Saturday 22:30 is past this week's weekly time, so the alarm must fall on the next
        // Saturday.
        startAt(Calendar.SATURDAY, 22);
        long week = AlarmManager.INTERVAL_DAY * 7;
        // The second pass repeats the checks after a BOOT_COMPLETED broadcast, which is handled
        // once the main looper idles.
        for (int boot = 0; boot < 2; boot++) {
            Calendar weekly = local(alarmFor(Weekly_Notification_Receiver.class, week).getTriggerAtMs());
            assertEquals(Calendar.SATURDAY, weekly.get(Calendar.DAY_OF_WEEK));
            long ahead = weekly.getTimeInMillis() - System.currentTimeMillis();
            // More than 5 days ahead rules out any time left on this Saturday; less than 7 days
            // rules out the Saturday after next.
            assertTrue("weekly alarm in " + ahead + " ms", ahead > 5 * AlarmManager.INTERVAL_DAY && ahead < week);
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the daily and weekly alarms remain, so each boot replaced them rather than adding
        // copies.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Notification weekly = fire(Weekly_Notification_Receiver.class, week, 200);
        assertNotNull(weekly);
        assertEquals("WEEKLY", weekly.getChannelId());
        @SuppressWarnings("unchecked")
        ArrayList<Album> list = (ArrayList<Album>) shadowOf(weekly.contentIntent).getSavedIntent().getSerializableExtra("ARRAY");
        assertEquals(ids(backend().albums(null, "weekly")), ids(list));
    }

    @Test
    public void withSoundOffAndVibrationOnBothChannelsAreSilentAndVibrate() throws Exception {
        // Written before start so that both channels are created with these settings.
        prefs().edit().putBoolean("NOTIFICATIONSOUND", false).putBoolean("NOTIFICATIONVIBRATION", true).apply();
        startAt(0, 18);
        Notification[] posted = {fire(Notification_Receiver.class, AlarmManager.INTERVAL_DAY, 100),
                fire(Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7, 200)};
        for (Notification notification : posted) {
            NotificationChannel channel = notifications.getNotificationChannel(notification.getChannelId());
            assertNull(channel.getSound());
            assertTrue(channel.shouldVibrate());
            // In this pattern the first value is the delay before vibrating, followed by
            // alternating on and off times: 300 ms on, 200 ms off, 300 ms on.
            assertArrayEquals(new long[]{0, 300, 200, 300}, channel.getVibrationPattern());
        }
    }

    @Test
    public void aFailedFetchRetriesInTenMinutesAndKeepsTheRepeatingAlarms() throws Exception {
        startAt(0, 18);
        // With the backend stopped, both fetches fail.
        TestSupport.stopBackend();
        try {
            shadowOf(alarms).fireAlarm(alarmFor(Notification_Receiver.class, AlarmManager.INTERVAL_DAY));
            shadowOf(alarms).fireAlarm(alarmFor(Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7));
            // The retries show up as one-shot alarms, interval 0, for both receivers.
            waitUntil("the retry alarms", () -> alarmFor(Notification_Receiver.class, 0) != null && alarmFor(Weekly_Notification_Receiver.class, 0) != null);
        } finally {
            // Restarted in finally so that a timeout still leaves the backend up for the tests
            // that follow.
            backend();
        }
        for (Class<?> receiver : new Class<?>[]{Notification_Receiver.class, Weekly_Notification_Receiver.class}) {
            long delay = alarmFor(receiver, 0).getTriggerAtMs() - System.currentTimeMillis();
            // The lower bound of 9 minutes leaves room for the time that passed between scheduling
            // the retry and this check.
            assertTrue("retry in " + delay + " ms", delay > 9 * 60000 && delay <= 10 * 60000);
        }
        assertNotNull(alarmFor(Notification_Receiver.class, AlarmManager.INTERVAL_DAY));
        assertNotNull(alarmFor(Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7));
        assertNull(notification(100));
    }

    @Test
    public void theDailySwitchAloneOffPostsNoDailyButTheWeeklyAndOutsideTheHoursNothingIsPosted() throws Exception {
        // Only the daily switch is turned off; the weekly alarm must still post.
        prefs().edit().putBoolean("DAILYNOTIFICATION", false).apply();
        startAt(0, 18);
        assertNotNull(fire(Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7, 200));
        assertNull(fire(Notification_Receiver.class, AlarmManager.INTERVAL_DAY, 100));

        // Clears the earlier posts so that the null results below come only from firing at 10:30.
        notifications.cancelAll();
        prefs().edit().putBoolean("DAILYNOTIFICATION", true).apply();
        // The alarms already scheduled are fired again, now at 10:30 local time; neither
        // notification is posted at that hour, although both were at 18:30.
        setLocalTime(0, 10);
        assertNull(fire(Notification_Receiver.class, AlarmManager.INTERVAL_DAY, 100));
        assertNull(fire(Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7, 200));
    }

    @Test
    public void pushFollowsTheMainSettingAndATokenRefreshIsLogged() throws Exception {
        startAt(0, 12);
        // With the default settings, start subscribes to the "ENABLED" topic.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("ENABLED"));
        prefs().edit().putBoolean("MAINNOTIFICATION", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Starting again with MAINNOTIFICATION off leaves no topic subscribed.
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());

        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        ResolveInfo service = app.getPackageManager().resolveService(refresh, 0);
        // Resolving the intent shows that the manifest routes the token refresh action to this
        // service.
        assertEquals(MyFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        // The first log line under this tag must name the current token.
        assertEquals("New Token: " + FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("MyFirebaseInstanceID").get(0).msg);
    }
}
