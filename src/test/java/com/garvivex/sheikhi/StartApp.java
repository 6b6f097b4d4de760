/*
 * Runs the app once inside Robolectric and writes a plain-text report to standard output. The
 * prayer times are stored first so that MainActivity's setup can see them. Host.screen then
 * renders the activity, and the shadow AlarmManager lists what was scheduled.
 */
package com.garvivex.sheikhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The README's start command, not part of the test suite: stores the prayer times given in
 * -Dprayers, opens MainActivity as the launcher does, then prints its screen and the alarms set.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // When -Dprayers is absent, "[]" stores an empty list.
        ReminderScheduler.storePrayerTimes(app, System.getProperty("prayers", "[]"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("===== الشاشة =====");
        System.out.println(Host.screen(main));
        System.out.println("===== المنبّهات =====");
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
        // ScheduledAlarm compares by trigger time, so the printout runs from earliest to latest.
        Collections.sort(alarms);
        // Locale.US keeps the date digits Western whatever the default locale is.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Alarms with an action print that action; the rest print their kind (-1 if absent)
            // and the prayer extra, which prints as null when missing.
            String what = i.getAction() != null ? i.getAction() : "kind=" + i.getIntExtra("kind", -1) + " " + i.getStringExtra("prayer");
            System.out.println(fmt.format(a.getTriggerAtMs()) + "  " + what);
        }
    }
}
