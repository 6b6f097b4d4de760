/*
 * Tests the weekly khutba alarm armed at boot, the PrayerTimesWidget rows, highlight and tap, the
 * widget's 12-hour clock, and how many lines AdhanLog keeps. Each test drives the app through Host
 * helpers such as send, fire, card and title. Results are read from the shadow AlarmManager,
 * AppWidgetManager and posted notifications.
 */
package com.garvivex.sheikhi;

import static com.garvivex.sheikhi.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 19, 20 and 23: the weekly khutba reminder, the prayer-times widget and the diagnostic log. */
@RunWith(RobolectricTestRunner.class)
public class WidgetKhutbaLogTest {
    /**
     * One hour in milliseconds, used to space the fake prayer times.
     */
    static final long H = 3_600_000L;

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void bootArmsThursdayKhutbaReminderThatPostsItsCard() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm weekly = null;
        List<ScheduledAlarm> all = shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // The weekly alarm is found by its 7-day repeat interval; if several match, the last one
        // wins.
        for (ScheduledAlarm a : all) if (a.getIntervalMs() == 7 * AlarmManager.INTERVAL_DAY) weekly = a;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(weekly.getTriggerAtMs());
        assertEquals(Calendar.THURSDAY, c.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        // The first trigger must fall within the coming week: strictly after now and at most seven
        // days ahead.
        assertTrue(weekly.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(weekly.getTriggerAtMs() <= System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY);

        // Firing the alarm posts card 42 on the khutba-weekly channel.
        fire(weekly);
        assertEquals("khutba-weekly", card(42).getChannelId());
        assertEquals("خطبة الجمعة جاهزة", title(42));
    }

    @Test public void widgetShowsFivePrayersWithTheNextInGoldAndOpensTheApp() {
        AppWidgetManager wm = AppWidgetManager.getInstance(app());
        int id = shadowOf(wm).createWidget(PrayerTimesWidget.class, R.layout.widget_prayer);
        View v = shadowOf(wm).getViewFor(id);
        // Before any times are stored, the widget shows a prompt title and an empty next line.
        assertEquals("شيخي — افتح التطبيق لتحديث المواقيت", text(v, R.id.w_title));
        assertEquals("", text(v, R.id.w_next));

        long now = System.currentTimeMillis();
        String[] names = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الشروق"};
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < names.length; i++)
            json.append(i > 0 ? "," : "").append("{\"name\":\"").append(names[i]).append("\",\"at\":").append(now + (i - 1) * H + 60_000).append('}');
        ReminderScheduler.storePrayerTimes(app(), json.append(']').toString());
        PrayerTimesWidget.refresh(app());
        v = shadowOf(wm).getViewFor(id);

        assertEquals("شيخي — مواقيت الصلاة", text(v, R.id.w_title));
        int[] nameIds = {R.id.w_name0, R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4};
        int[] timeIds = {R.id.w_time0, R.id.w_time1, R.id.w_time2, R.id.w_time3, R.id.w_time4};
        // Only five rows exist, so the sixth stored entry gets none; only row 1, the first future
        // time, takes the highlight colour.
        for (int j = 0; j < 5; j++) {
            assertEquals(names[j], text(v, nameIds[j]));
            assertEquals(PrayerTimesWidget.fmt(now + (j - 1) * H + 60_000), text(v, timeIds[j]));
            assertEquals(j == 1 ? 0xFFE6C95C : 0xFFE8E2D2, ((TextView) v.findViewById(nameIds[j])).getCurrentTextColor());
        }
        // The next line names the second entry with its time, fmt(now + 60_000).
        assertEquals("القادمة: الظهر " + PrayerTimesWidget.fmt(now + 60_000), text(v, R.id.w_next));

        // Tapping the widget root must start MainActivity.
        v.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void widgetClockIsTwelveHourArabic() {
        // Hour 0 prints as 12 with ص, hour 13 as 1 with م, and noon stays 12 with م, so noon
        // counts with the afternoon.
        assertEquals("12:07 ص", PrayerTimesWidget.fmt(today(7)));
        assertEquals("1:05 م", PrayerTimesWidget.fmt(today(13 * 60 + 5)));
        assertEquals("12:00 م", PrayerTimesWidget.fmt(today(12 * 60)));
    }

    @Test public void logKeepsTheLast25Lines() {
        for (int i = 1; i <= 30; i++) AdhanLog.add(app(), "سطر " + i);
        String[] lines = AdhanLog.get(app()).split("\n");
        assertEquals(25, lines.length);
        // endsWith with two leading spaces lets each line carry a prefix before its message.
        assertTrue(lines[0].endsWith("  سطر 6"));
        assertTrue(lines[24].endsWith("  سطر 30"));
    }
}
