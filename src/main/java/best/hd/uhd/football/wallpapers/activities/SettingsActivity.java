/*
 * Reuses CatGridViewActivity's layout and setup in its settings mode and binds five notification
 * switches to boolean SharedPreferences keys. Each switch shows its stored value, falling back to
 * its own default, and writes the new value back on every toggle.
 */
package best.hd.uhd.football.wallpapers.activities;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import best.hd.uhd.football.wallpapers.R;

/**
 * The settings screen is CatGridViewActivity's "settings" mode. Its switches store the
 * notification preferences that the receivers and MainActivity read.
 */
public class SettingsActivity extends CatGridViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extra is set before super.onCreate so the superclass starts in settings mode.
        getIntent().putExtra("CAT", "settings");
        super.onCreate(savedInstanceState);
        bindSwitch(R.id.switch_main_notification, "MAINNOTIFICATION", true);
        bindSwitch(R.id.switch_daily_notification, "DAILYNOTIFICATION", true);
        bindSwitch(R.id.switch_weekly_notification, "WEEKLYNOTIFICATION", true);
        bindSwitch(R.id.switch_notification_sound, "NOTIFICATIONSOUND", true);
        // Vibration is the only switch that defaults to off.
        bindSwitch(R.id.switch_notification_vibration, "NOTIFICATIONVIBRATION", false);
    }

    /**
     * Must run after super.onCreate, since findViewById needs the inflated layout and preferences
     * comes from the superclass; apply writes without blocking the UI thread.
     */
    private void bindSwitch(int id, final String key, boolean defaultValue) {
        SwitchCompat toggle = findViewById(id);
        toggle.setChecked(preferences.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
