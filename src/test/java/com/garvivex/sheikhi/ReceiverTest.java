package com.garvivex.sheikhi;

import static com.garvivex.sheikhi.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 4, 6-12, 14, 15, 17 and 18: what each alarm or intent to the receivers posts and re-arms. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    static final long H = 3_600_000L, DAY = 24 * H;
    final long now = System.currentTimeMillis();

    @Before public void noQuietHours() { prefs().putString("dnd_windows", "[]").apply(); }

    private Intent startedService() { return shadowOf(app()).getNextStartedService(); }

    private void assertCard(int id, String channel, String title) {
        assertNotNull("card " + id, card(id));
        assertEquals(channel, card(id).getChannelId());
        assertEquals(title, title(id));
    }

    private void vibrated(boolean expected) {
        assertEquals(expected, shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test public void prayerTimeReachedStartsTheAdhanAndReSchedules() {
        ReminderScheduler.storePrayerTimes(app(), prayers(now + H, now + 2 * H));
        fire(ReminderScheduler.KIND_ADHAN, 1, "الظهر");
        Intent svc = startedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("الظهر", svc.getStringExtra("prayer"));
        assertNull(card(1000));
        assertEquals(14, alarms(ReminderScheduler.KIND_ADHAN).size());
    }

    @Test public void prayerTimePrecedenceQuietHoursThenQuietFajrThenShortThenModes() {
        prefs().putString("dnd_windows", windowAroundNow(true)).putString("adhan_style", "short").apply();
        fire(ReminderScheduler.KIND_ADHAN, 1, "الظهر");
        assertCard(1000, "prayer-quiet-v1", "حان الآن وقت صلاة الظهر");
        vibrated(true);
        assertNull(startedService());

        prefs().putString("dnd_except", "[1]").apply();           // the exception lifts quiet hours
        fire(ReminderScheduler.KIND_ADHAN, 0, "الفجر");
        assertCard(1000, "prayer-quiet-v1", "حان الآن وقت صلاة الفجر");
        fire(ReminderScheduler.KIND_ADHAN, 1, "الظهر");
        assertCard(1000, "prayer-alerts-v2", "الله أكبر الله أكبر");

        prefs().putString("dnd_windows", "[]").apply();
        fire(ReminderScheduler.KIND_ADHAN, 0, "الفجر");
        assertCard(1000, "prayer-alerts-v2", "حان الآن وقت صلاة الفجر");
        assertEquals("حي على الصلاة — حي على الفلاح", text(1000));

        prefs().putString("adhan_style", "full").putInt("adhan_mode_2", 2).putInt("adhan_mode_3", 1).apply();
        app().getSystemService(android.app.NotificationManager.class).cancelAll();
        fire(ReminderScheduler.KIND_ADHAN, 2, "العصر");
        assertNull(card(1000));
        assertNull(startedService());
        fire(ReminderScheduler.KIND_ADHAN, 3, "المغرب");
        assertCard(1000, "prayer-alerts-v2", "حان الآن وقت صلاة المغرب");
        assertEquals("حي على الصلاة", text(1000));

        prefs().putLong("adhan_mute_until", now + H).apply();      // social mute: card, no sound even in mode 0 or 2
        fire(ReminderScheduler.KIND_ADHAN, 2, "العصر");
        assertEquals("حي على الصلاة (الصامت مفعّل)", text(1000));
        fire(ReminderScheduler.KIND_ADHAN, 4, "العشاء");
        assertNull(startedService());
    }

    @Test public void preAlertPlaysItsSoundOrPostsACardWhenQuiet() {
        fire(ReminderScheduler.KIND_PRE, 2, "العصر");
        Intent svc = startedService();
        assertEquals(2, svc.getIntExtra("pre", -1));
        assertNull(card(1000));

        fire(ReminderScheduler.KIND_PRE, 0, "الفجر");               // quiet Fajr
        assertNull(startedService());
        assertCard(1000, "prayer-alerts-v2", "تنبيه قبل الصلاة");
        prefs().putString("dnd_windows", windowAroundNow(true)).apply();
        fire(ReminderScheduler.KIND_PRE, 3, "المغرب");
        assertNull(startedService());
        assertCard(1000, "prayer-quiet-v1", "تنبيه قبل الصلاة");
        assertEquals("اقتربت صلاة المغرب", text(1000));
    }

    @Test public void iqamaPostsItsCardAndReArmsADayAfterItsSlot() {
        ReminderScheduler.storePrayerTimes(app(), prayers(now + 10 * 60_000L, now + 2 * H));
        ReminderScheduler.schedulePrayers(app());
        ScheduledAlarm iqama = alarms(ReminderScheduler.KIND_IQAMA).stream()
                .min((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs())).get();
        fire(iqama);
        assertCard(1000, "prayer-alerts-v2", "إقامة الصلاة");
        assertEquals("حان الآن موعد إقامة صلاة الفجر — تقبّل الله منا ومنكم", text(1000));
        long slot = iqama.getTriggerAtMs();
        assertTrue(alarms(ReminderScheduler.KIND_IQAMA).stream().anyMatch(a -> a.getTriggerAtMs() == slot + DAY));
    }

    @Test public void salawatAndTasbihTakeTurnsShareOneCardAndReArm() {
        prefs().putInt("salawat_min", 45).apply();
        fire(ReminderScheduler.KIND_SALAWAT, 0, "");
        assertCard(3000, "dhikr-reminders", "الصلاة على النبي ﷺ");
        assertEquals(ReminderScheduler.SALAWAT[0], text(3000));
        fire(ReminderScheduler.KIND_SALAWAT, 0, "");
        assertEquals(ReminderScheduler.SALAWAT[1], text(3000));
        long at = alarms(ReminderScheduler.KIND_SALAWAT).get(0).getTriggerAtMs();
        assertEquals(System.currentTimeMillis() + 45 * 60_000L, at, 5_000);

        fire(ReminderScheduler.KIND_TASBIH, 0, "");
        assertEquals("تذكير بالذكر", title(3000));
        assertEquals(ReminderScheduler.TASBIH[0], text(3000));
        assertEquals(1, shadowOf(app().getSystemService(android.app.NotificationManager.class)).getAllNotifications().size());

        ReminderScheduler.cancelDhikr(app(), ReminderScheduler.KIND_SALAWAT);
        assertEquals(0, alarms(ReminderScheduler.KIND_SALAWAT).size());
    }

    @Test public void prayerCardsShareOneIdAndCancelTheOthersOfTheGroup() {
        // a card of the group from an earlier version, still showing
        app().getSystemService(android.app.NotificationManager.class).notify(1201,
                new Notification.Builder(app(), "prayer-alerts-v2").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        fire(ReminderScheduler.KIND_IQAMA, 1, "الظهر");
        assertNull(card(1201));
        assertNotNull(card(1000));
    }

    @Test public void reviewNudgeShowsDueCountAndLabel() {
        prefs().putLong("review_at", now + H).putInt("review_due", 3).putString("review_label", "سورة الملك").apply();
        ReminderScheduler.scheduleReview(app());
        fire(alarms(ReminderScheduler.KIND_REVIEW).get(0));
        assertCard(1500, "review-reminders", "مراجعة مستحقة");
        assertEquals("عندك 3 مراجعة مستحقة اليوم — منها: سورة الملك", text(1500));
    }

    @Test public void khatmaNudgeOnlyWhenTodayIsNotLogged() {
        prefs().putInt("khatma_hm", 20 * 60).apply();
        ReminderScheduler.scheduleKhatma(app());
        ScheduledAlarm khatma = alarms(ReminderScheduler.KIND_KHATMA).get(0);
        assertEquals(ReminderScheduler.nextClockAt(20 * 60), khatma.getTriggerAtMs(), 1_000);
        prefs().putLong("khatma_last", ReminderScheduler.localDay()).apply();
        fire(khatma);
        assertNull(card(1600));
        prefs().putLong("khatma_last", ReminderScheduler.localDay() - 1).apply();
        fire(khatma);
        assertCard(1600, "wird-khatma", "ورد الختمة اليومي");
    }

    @Test public void dailyWirdShowsTodaysEntryAndReArms() {
        prefs().putInt("daily_hm", 7 * 60).apply();
        ReminderScheduler.scheduleDaily(app());
        fire(alarms(ReminderScheduler.KIND_DAILY).get(0));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        assertCard(1700, "wird-khatma", "ورد اليوم");
        assertEquals("الجزء " + ((day + 29) % 30 + 1), text(1700));
        assertEquals(ReminderScheduler.nextClockAt(7 * 60), alarms(ReminderScheduler.KIND_DAILY).get(0).getTriggerAtMs(), 1_000);
    }

    @Test public void calendarReminderShowsItsLabel() {
        prefs().putString("calendar_events", "[{\"at\":" + (now + H) + ",\"label\":\"يوم عرفة\"}]").apply();
        ReminderScheduler.scheduleCalendar(app());
        fire(alarms(ReminderScheduler.KIND_CALENDAR).get(0));
        assertCard(1800, "wird-khatma", "تذكير التقويم");
        assertTrue(text(1800).startsWith("يوم عرفة — "));
    }

    @Test public void adhkarCardsOpenTheAppOnTheirCategoryAndReArm() {
        ReminderScheduler.storePrayerTimes(app(), prayers(now + H, now + 2 * H));
        ReminderScheduler.scheduleAdhkar(app());
        ScheduledAlarm morning = alarms(ReminderScheduler.KIND_MORNING).get(0);
        assertEquals(now + H + 30 * 60_000L, morning.getTriggerAtMs());
        assertEquals(0, alarms(ReminderScheduler.KIND_EVENING).size());     // no Asr stored
        fire(morning);
        assertCard(2010, "adhkar-reminders-v2", "أذكار الصباح");
        Intent open = shadowOf(card(2010).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("أذكار الصباح والمساء", open.getStringExtra("adhkar"));
        assertTrue(screen(Robolectric.buildActivity(MainActivity.class, open).setup().get()).startsWith("أذكار الصباح والمساء\n"));
        fire(ReminderScheduler.KIND_SLEEP, 0, "");
        assertEquals("أذكار النوم", shadowOf(card(2012).contentIntent).getSavedIntent().getStringExtra("adhkar"));
        assertEquals(1, alarms(ReminderScheduler.KIND_MORNING).size());
    }

    @Test public void customDhikrAlarmPostsItsCategoryAndReArms() {
        prefs().putString("dhikr_alarms", "[{\"hm\":480,\"cat\":\"أذكار الصباح\"},{\"hm\":1260,\"cat\":\"الاستغفار\"}]").apply();
        ReminderScheduler.scheduleCustom(app());
        fire(alarms(ReminderScheduler.KIND_CUSTOM).stream()
                .filter(a -> a.getTriggerAtMs() == ReminderScheduler.nextClockAt(1260)).findFirst().get());
        assertCard(2101, "adhkar-reminders-v2", "الاستغفار");
        assertNull(card(2100));
        assertEquals(2, alarms(ReminderScheduler.KIND_CUSTOM).size());
    }

    @Test public void testNotificationPostsCardAndRecordsTime() {
        send(new Intent(app(), PrayerReminderReceiver.class).setAction("com.garvivex.sheikhi.TESTNOTIF"));
        assertCard(1999, "prayer-alerts-v2", "اختبار الإشعارات");
        assertEquals(now, ReminderScheduler.p(app()).getLong("test_notif_at", 0), 5_000);
    }

    @Test public void expiryCancelsTheCardButKeepsARunningAdhan() {
        prefs().putInt("notification_minutes", 5).apply();
        send(new Intent(app(), PrayerReminderReceiver.class).setAction("com.garvivex.sheikhi.TESTNOTIF"));
        fire(ReminderScheduler.KIND_PRE, 0, "الفجر");
        for (ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.type != AlarmManager.ELAPSED_REALTIME_WAKEUP) continue;
            assertEquals(android.os.SystemClock.elapsedRealtime() + 5 * 60_000L, a.getTriggerAtMs(), 5_000);
            prefs().putBoolean("adhan_running", shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == 1000).apply();
            fire(a);
        }
        assertNull(card(1999));
        assertNotNull(card(1000));
        prefs().putBoolean("adhan_running", false).apply();
        send(new Intent(app(), NotificationExpiry.class).putExtra("id", 1000));
        assertNull(card(1000));
    }
}
