package best.hd.uhd.football.wallpapers.broadcastReceiver;

import static best.hd.uhd.football.wallpapers.TestSupport.backend;
import static best.hd.uhd.football.wallpapers.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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

/** Alarms, the daily and weekly notifications and push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    final TimeZone zone = TimeZone.getDefault();
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock to half past hour by choosing the time zone. */
    static void setLocalHour(int hour) {
        int utcMinutes = (int) ((System.currentTimeMillis() / 60000) % (24 * 60));
        int offset = ((hour * 60 + 30 - utcMinutes) % 1440 + 1440) % 1440;
        TimeZone.setDefault(new SimpleTimeZone((offset >= 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.pref_label), Context.MODE_PRIVATE);
    }

    /** Delivers the alarm at half past hour and waits until the receiver is done or 2 s passed. */
    Notification deliver(BroadcastReceiver receiver, int hour, final int id) throws Exception {
        setLocalHour(hour);
        receiver.onReceive(app, new Intent());
        final long until = System.currentTimeMillis() + 2000;
        waitUntil("the notification", () -> notification(id) != null || System.currentTimeMillis() > until);
        return notification(id);
    }

    Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void theDailyAlarmPostsTheDaysTopWallpaperOnItsChannel() throws Exception {
        backend();
        Notification daily = deliver(new Notification_Receiver(), 18, 100);
        assertNotNull(daily);
        assertEquals("DAILY", daily.getChannelId());
        assertNotNull(notifications.getNotificationChannel("DAILY"));
        assertNotNull(daily.extras.get(Notification.EXTRA_PICTURE));

        Intent open = shadowOf(daily.contentIntent).getSavedIntent();
        assertEquals(ImageDisplayActivity.class.getName(), open.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Album> list = (ArrayList<Album>) open.getSerializableExtra("ARRAY");
        String top = backend().albums(null, "todays");
        assertEquals(top.substring(8, top.indexOf('"', 8)), list.get(0).getId());
        assertEquals(24, list.size());
    }

    @Test
    public void theWeeklyAlarmPostsOnItsChannel() throws Exception {
        backend();
        Notification weekly = deliver(new Weekly_Notification_Receiver(), 21, 200);
        assertNotNull(weekly);
        assertEquals("WEEKLY", weekly.getChannelId());
        assertNotNull(notifications.getNotificationChannel("WEEKLY"));
        assertEquals(200, shadowOf(weekly.contentIntent).getRequestCode());
    }

    @Test
    public void nothingIsPostedOutsideTheHoursOrWithASettingOff() throws Exception {
        backend();
        assertNull(deliver(new Notification_Receiver(), 10, 100));
        assertNull(deliver(new Weekly_Notification_Receiver(), 15, 200));
        prefs().edit().putBoolean("DAILYNOTIFICATION", false).putBoolean("MAINNOTIFICATION", false).apply();
        assertNull(deliver(new Notification_Receiver(), 18, 100));
        assertNull(deliver(new Weekly_Notification_Receiver(), 18, 200));
    }

    @Test
    public void aFailedRequestBefore23RetriesInTenMinutes() throws Exception {
        backend();
        TestSupport.stopBackend();
        setLocalHour(18);
        new Notification_Receiver().onReceive(app, new Intent());
        waitUntil("the retry alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
        long delay = retry.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("retry in " + delay + " ms", delay > 9 * 60000 && delay <= 10 * 60000);
        assertEquals(0, retry.getTriggerAtMs() / 1000 % 60);
        assertEquals(Notification_Receiver.class.getName(), shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
        assertNull(notification(100));
        backend();
    }

    static void assertAlarm(ScheduledAlarm alarm, Class<?> receiver, long interval) {
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(interval, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void startSchedulesTheDailyAndWeeklyAlarmsAndBootSchedulesThemAgain() throws Exception {
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertAlarm(scheduled.get(0), Notification_Receiver.class, AlarmManager.INTERVAL_DAY);
        Calendar daily = Calendar.getInstance();
        daily.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(20 * 60 + 30, daily.get(Calendar.HOUR_OF_DAY) * 60 + daily.get(Calendar.MINUTE));
        assertAlarm(scheduled.get(1), Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7);
        assertTrue(prefs().getBoolean("WEEKLYALARMMANAGER", false));

        for (ScheduledAlarm alarm : scheduled) {
            alarms.cancel(alarm.operation);
        }
        new DeviceBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertAlarm(scheduled.get(0), Notification_Receiver.class, AlarmManager.INTERVAL_DAY);
        assertAlarm(scheduled.get(1), Weekly_Notification_Receiver.class, AlarmManager.INTERVAL_DAY * 7);
    }

    @Test
    public void pushFollowsTheMainSettingAndATokenRefreshIsLogged() throws Exception {
        backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("ENABLED"));
        prefs().edit().putBoolean("MAINNOTIFICATION", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FirebaseMessaging.getInstance().topics.isEmpty());

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertEquals("New Token: " + FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("MyFirebaseInstanceID").get(0).msg);
    }
}
