package com.garvivex.sheikhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the host does in the tests: deliver intents and alarms, and read cards and alarms. */
final class Host {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static SharedPreferences.Editor prefs() { return ReminderScheduler.p(app()).edit(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void send(Intent i) { app().sendBroadcast(i); idle(); }

    /** The host delivers a PendingIntent and runs what it posts. */
    static void send(android.app.PendingIntent pi) {
        try { pi.send(); } catch (Exception e) { throw new AssertionError(e); }
        idle();
    }

    /** An alarm intent as ReminderScheduler.pi builds it, delivered to the manifest's receiver. */
    static void fire(int kind, int idx, String prayer) { send(ReminderScheduler.pi(app(), kind, idx, prayer, 0)); }

    /** Fires the alarm that the app set. */
    static void fire(ScheduledAlarm a) { send(a.operation); }

    static List<ScheduledAlarm> alarms(int kind) {
        List<ScheduledAlarm> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getAction() == null && i.getIntExtra("kind", -1) == kind) out.add(a);
        }
        return out;
    }

    /** The text MainActivity shows. */
    static String screen(android.app.Activity a) {
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        return ((android.widget.TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static Notification card(int id) { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id); }

    static String title(int id) { return card(id).extras.getString(Notification.EXTRA_TITLE); }

    static String text(int id) { return card(id).extras.getString(Notification.EXTRA_TEXT); }

    /** Today at hh:mm on the local clock. */
    static long today(int hm) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hm / 60); c.set(Calendar.MINUTE, hm % 60);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Quiet-hours window [from, to) around the current minute, so tests hold at any hour. */
    static String windowAroundNow(boolean on) {
        int m = ReminderScheduler.minutesOfDay(System.currentTimeMillis());
        return "[{\"on\":" + on + ",\"from\":" + m + ",\"to\":" + (m + 5) % 1440 + "}]";
    }

    static String prayers(long fajr, long dhuhr) {
        return "[{\"name\":\"الفجر\",\"at\":" + fajr + ",\"iqama\":20},{\"name\":\"الظهر\",\"at\":" + dhuhr + ",\"iqama\":10}]";
    }
}
