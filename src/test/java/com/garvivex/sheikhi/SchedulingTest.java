package com.garvivex.sheikhi;

import static com.garvivex.sheikhi.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 1-3 and 16: start, re-arming, the prayer schedule and quiet hours; then the schedules' rules. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    static final long H = 3_600_000L, DAY = 24 * H;
    final long now = System.currentTimeMillis();

    @Before public void noQuietHours() { prefs().putString("dnd_windows", "[]").apply(); }

    @Test public void appStartArmsEverythingAndShowsNextAdhanSummaryAndLog() {
        AppWidgetManager wm = AppWidgetManager.getInstance(app());
        int widget = shadowOf(wm).createWidget(PrayerTimesWidget.class, R.layout.widget_prayer);
        ReminderScheduler.storePrayerTimes(app(), prayers(now + H, now + 2 * H));
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(7, shadowOf(app().getSystemService(NotificationManager.class)).getNotificationChannels().size());
        assertEquals(14, alarms(ReminderScheduler.KIND_ADHAN).size());
        assertEquals(1, alarms(ReminderScheduler.KIND_SALAWAT).size());
        String screen = screen(a);
        assertTrue(screen, screen.contains(ReminderScheduler.nextAdhanLabel(app())));
        assertTrue(screen, screen.contains(ReminderScheduler.p(app()).getString("sched_summary", "-")));
        assertTrue(screen, screen.contains("جُدولت 14 أذانًا"));
        TextView next = shadowOf(wm).getViewFor(widget).findViewById(R.id.w_next);
        assertEquals("القادمة: الفجر " + PrayerTimesWidget.fmt(now + H), next.getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void systemEventsAndHeartbeatReArmEverySchedule() {
        ReminderScheduler.storePrayerTimes(app(), prayers(now + H, now + 2 * H));
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            prefs().remove("sched_summary").apply();
            send(new Intent(action));
            assertTrue(action, ReminderScheduler.p(app()).contains("sched_summary"));
        }
        prefs().remove("sched_summary").apply();
        send(new Intent(app(), PrayerReminderReceiver.class).setAction("com.garvivex.sheikhi.HEARTBEAT"));
        assertTrue(ReminderScheduler.p(app()).contains("sched_summary"));
        assertEquals(14, alarms(ReminderScheduler.KIND_ADHAN).size());
        long heartbeats = shadowOf(app().getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == 12 * H).count();
        assertEquals(1, heartbeats);
    }

    @Test public void prayerScheduleSetsSevenDaysOfAdhanAndThreeOfPreAlertAndIqama() {
        long fajr = now + H, dhuhr = now + 2 * H;
        ReminderScheduler.storePrayerTimes(app(), prayers(fajr, dhuhr));
        prefs().putInt("pre_min", 15).apply();
        ReminderScheduler.schedulePrayers(app());

        List<ScheduledAlarm> adhan = alarms(ReminderScheduler.KIND_ADHAN);
        assertEquals(14, adhan.size());
        for (ScheduledAlarm a : adhan) {
            long t = a.getTriggerAtMs();
            boolean isFajr = (t - fajr) % DAY == 0;
            assertTrue(isFajr || (t - dhuhr) % DAY == 0);
            // quiet Fajr is a plain exact alarm; the others are alarm-clock entries
            assertEquals(isFajr, a.getAlarmClockInfo() == null);
        }
        List<ScheduledAlarm> pre = alarms(ReminderScheduler.KIND_PRE), iqama = alarms(ReminderScheduler.KIND_IQAMA);
        assertEquals(6, pre.size());
        assertEquals(6, iqama.size());
        for (ScheduledAlarm a : pre) {
            long adhanAt = a.getTriggerAtMs() + 15 * 60_000L;
            assertTrue(adhanAt < fajr + 3 * DAY && ((adhanAt - fajr) % DAY == 0 || (adhanAt - dhuhr) % DAY == 0));
        }
        assertTrue(iqama.stream().anyMatch(a -> a.getTriggerAtMs() == fajr + 2 * DAY + 20 * 60_000L));
        assertTrue(iqama.stream().anyMatch(a -> a.getTriggerAtMs() == dhuhr + 10 * 60_000L));
        assertTrue(ReminderScheduler.p(app()).getString("sched_summary", "").contains("عدد أذانات مجدولة: 14"));
        assertEquals("الفجر — " + new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(fajr),
                ReminderScheduler.nextAdhanLabel(app()));

        prefs().putBoolean("pre_on", false).putBoolean("iqama_on", false).apply();
        ReminderScheduler.schedulePrayers(app());
        assertEquals(0, alarms(ReminderScheduler.KIND_PRE).size() + alarms(ReminderScheduler.KIND_IQAMA).size());
        assertEquals(14, alarms(ReminderScheduler.KIND_ADHAN).size());
    }

    @Test public void timesInsideQuietHoursMoveToTheWindowEnd() {
        int m = ReminderScheduler.minutesOfDay(now);
        int hm = (m + 30) % 1440;
        prefs().putString("dnd_windows", "[{\"from\":" + (m + 20) % 1440 + ",\"to\":" + (m + 50) % 1440 + "}]")
                .putString("dhikr_alarms", "[{\"hm\":" + hm + ",\"cat\":\"أذكار\"}]").apply();
        ReminderScheduler.scheduleCustom(app());
        assertEquals(ReminderScheduler.nextClockAt(hm) + 20 * 60_000L, alarms(ReminderScheduler.KIND_CUSTOM).get(0).getTriggerAtMs());
    }

    @Test public void quietWindowsCrossMidnightEndExclusiveAndSkipDisabledOnes() {
        prefs().putString("dnd_windows", "[{\"from\":1380,\"to\":360},{\"on\":false,\"from\":540,\"to\":720}]").apply();
        assertTrue(ReminderScheduler.inDnd(app(), today(30)));
        assertTrue(ReminderScheduler.inDnd(app(), today(23 * 60 + 15)));
        assertFalse(ReminderScheduler.inDnd(app(), today(6 * 60)));       // end is exclusive
        assertFalse(ReminderScheduler.inDnd(app(), today(22 * 60 + 59)));
        assertFalse(ReminderScheduler.inDnd(app(), today(10 * 60)));      // disabled window
        assertEquals(today(6 * 60), ReminderScheduler.adjustQuiet(app(), today(2 * 60)));
        assertEquals(0, ReminderScheduler.adjustQuiet(app(), 0));               // nothing to schedule stays nothing
    }

    @Test public void adjoiningQuietWindowsAreCrossedInOneMove() {
        prefs().putString("dnd_windows", "[{\"from\":1380,\"to\":360},{\"from\":360,\"to\":420}]").apply();
        long at = ReminderScheduler.adjustQuiet(app(), today(23 * 60 + 30));
        assertEquals(today(7 * 60) + DAY, at, 2 * H);                      // 07:00 next day (DST aside)
        assertEquals(7 * 60, ReminderScheduler.minutesOfDay(at));
    }

    @Test public void wakeAlarmFollowsFixedTimeOrFajrWithOffset() {
        prefs().putBoolean("wake_on", true).putInt("wake_hm", 5 * 60 + 45).apply();
        ReminderScheduler.scheduleWake(app());
        assertEquals(ReminderScheduler.nextClockAt(5 * 60 + 45), alarms(ReminderScheduler.KIND_WAKE).get(0).getTriggerAtMs());

        long fajr = now + 3 * H;
        ReminderScheduler.storePrayerTimes(app(), prayers(fajr - 2 * DAY, fajr + 2 * H));
        prefs().putString("wake_mode", "fajr").putInt("wake_off", -10).apply();
        ReminderScheduler.rescheduleAll(app());
        List<ScheduledAlarm> wake = alarms(ReminderScheduler.KIND_WAKE);
        assertEquals(1, wake.size());
        assertEquals(fajr - 10 * 60_000L, wake.get(0).getTriggerAtMs());
        assertNotNull(wake.get(0).getAlarmClockInfo());
    }

    @Test public void pauseCancelsCustomDhikrAlarmsAndSkipsReminders() {
        prefs().putString("dhikr_alarms", "[{\"hm\":480,\"cat\":\"أ\"},{\"hm\":600,\"cat\":\"ب\",\"on\":false},{\"hm\":700,\"cat\":\"ج\"}]").apply();
        ReminderScheduler.scheduleCustom(app());
        assertEquals(2, alarms(ReminderScheduler.KIND_CUSTOM).size());
        prefs().putBoolean("pause_reminders", true).apply();
        fire(ReminderScheduler.KIND_SALAWAT, 0, "");
        assertNull(card(3000));
        assertEquals(0, alarms(ReminderScheduler.KIND_CUSTOM).size());
    }

    @Test public void aBadCalendarEventStopsTheEventsAfterIt() {
        prefs().putString("calendar_events", "[{\"at\":" + (now + H) + ",\"label\":\"أ\"},{\"at\":" + (now - H)
                + ",\"label\":\"ماضٍ\"},{\"label\":\"بلا وقت\"},{\"at\":" + (now + 2 * H) + ",\"label\":\"ج\"}]").apply();
        ReminderScheduler.scheduleCalendar(app());
        List<ScheduledAlarm> cal = alarms(ReminderScheduler.KIND_CALENDAR);
        assertEquals(1, cal.size());
        assertEquals(now + H, cal.get(0).getTriggerAtMs());
    }
}
