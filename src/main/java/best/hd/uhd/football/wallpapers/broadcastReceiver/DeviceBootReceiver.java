/*
 * On boot, re-registers two repeating alarms: a daily one aimed at Notification_Receiver with
 * request code 100, and a weekly one aimed at Weekly_Notification_Receiver with request code 200.
 * Each alarm's first trigger falls at a random time between 18:01 and 21:00. Each PendingIntent is
 * cancelled first and then set again. The first trigger is placed today, or this week's Saturday,
 * or pushed one period ahead if that moment has passed. Before KitKat the alarms repeat exactly;
 * from KitKat on they repeat inexactly.
 */
package best.hd.uhd.football.wallpapers.broadcastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast does anything here; any other action falls through
        // with no alarm set.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            Intent alarmIntent = new Intent(context.getApplicationContext(), Notification_Receiver.class);
            // Request code 100 and the Notification_Receiver target match MainActivity's daily
            // alarm, so both address one PendingIntent; the receiver's retry uses 101.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Clears any alarm already held by this PendingIntent before the new time is set.
                alarmManager.cancel(pendingIntent);
            }

            Calendar calendar = Calendar.getInstance();
            // nextInt(3) yields 0 to 2, so the hour is 18, 19 or 20.
            calendar.set(Calendar.HOUR_OF_DAY, 18 + new Random().nextInt(3));
            // nextInt(60) yields 0 to 59, so the minute is 1 to 60. Calendar is lenient by
            // default, so hour 20 with minute 60 becomes 21:00.
            calendar.set(Calendar.MINUTE, 1 + new Random().nextInt(60));
            calendar.set(Calendar.SECOND, 0);
            if (alarmManager != null) {
                // A time still ahead fires today. Otherwise one day is added: after a boot at
                // 22:00 with a chosen time of 19:30, the first trigger is 19:30 the next day.
                if (calendar.after(Calendar.getInstance())) {
                    // The two SDK checks cover complementary ranges, so exactly one alarm call
                    // runs in each branch.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
                    }
                }
            }

            Intent weeklyIntent = new Intent(context.getApplicationContext(), Weekly_Notification_Receiver.class);
            // Request code 200 keeps this PendingIntent apart from the daily one at 100, even
            // though both are broadcasts.
            PendingIntent weeklyPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 200, weeklyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (alarmManager != null) {
                alarmManager.cancel(weeklyPendingIntent);
            }

            Calendar weeklyCalendar = Calendar.getInstance();
            // The weekly alarm targets Saturday of the current week in the same hour window.
            weeklyCalendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            // The same 18:01 to 21:00 window and minute rollover apply as for the daily alarm.
            weeklyCalendar.set(Calendar.HOUR_OF_DAY, (18 + new Random().nextInt(3)));
            weeklyCalendar.set(Calendar.MINUTE, (1 + new Random().nextInt(60)));
            weeklyCalendar.set(Calendar.SECOND, 0);
            if (alarmManager != null) {
                // If this week's Saturday time has passed, the first trigger moves seven days
                // later and then repeats every seven days.
                if (weeklyCalendar.after(Calendar.getInstance())) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, weeklyCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, weeklyPendingIntent);
                    }
                }
            }
        }
    }
}
