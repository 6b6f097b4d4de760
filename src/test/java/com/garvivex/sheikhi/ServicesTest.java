/*
 * Starts AdhanService and WakeService under Robolectric and checks the foreground card, the sound
 * source each one opens, and what makes the service stop itself. Before each test, a hook installs
 * a media-info provider that gives every source 5000 ms of sound and records the last source
 * opened in played. Tests compare played with sources built by raw(...). Time moves only when
 * play(ms) idles the main looper, so every timing assert depends on that 5 s length and on the
 * service's own polling.
 */
package com.garvivex.sheikhi;

import static com.garvivex.sheikhi.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

/** Jobs 5 and 13: the adhan and wake services, and what silences the adhan. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Overwritten each time a player opens a source and never cleared within a test, so each
     * assert reads the most recent service's sound.
     */
    private DataSource played;

    /** The host's media player: 5 s of sound for any source; it records which one was opened. */
    @Before public void mediaPlayer() {
        // Stores an empty JSON array under dnd_windows, so every test starts with no windows
        // configured.
        prefs().putString("dnd_windows", "[]").apply();
        // MediaInfo(5000, 0) means a 5000 ms duration with no preparation delay, which is why
        // play(5100) always runs past the end of the sound.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played = ds; return new ShadowMediaPlayer.MediaInfo(5000, 0); });
    }

    /** The source the player gets for a raw sound, which must open from the packaged resources. */
    private static DataSource raw(int res) {
        // Reading one byte proves the raw resource is packaged and non-empty; an IOException is
        // rethrown as an AssertionError so the test fails instead of declaring it.
        try (java.io.InputStream in = app().getResources().openRawResource(res)) {
            assertTrue(in.read() >= 0);
        } catch (java.io.IOException e) { throw new AssertionError(e); }
        // The expected source is an android.resource URI made from the package name and the
        // numeric resource id, so equality holds only if the service addresses its sound the same
        // way.
        return DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + res);
    }

    private ServiceController<AdhanService> adhan(Intent start) {
        // Creates the service and delivers start id 1; later commands on the same controller use
        // start id 2.
        return Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    }

    private static Intent forPrayer(String prayer) {
        return new Intent(app(), AdhanService.class).putExtra("prayer", prayer);
    }

    /**
     * False means the card left after the service has ended, or no longer pinned.
     */
    private static boolean ongoing(int id) { return (card(id).flags & Notification.FLAG_ONGOING_EVENT) != 0; }

    /**
     * Advancing the looper clock runs everything due, including media completion and the service's
     * posted polls.
     */
    private static void play(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void adhanPlaysInTheForegroundThenLeavesAPlainCard() {
        prefs().putBoolean("fajr_quiet", false).apply();
        fire(ReminderScheduler.KIND_ADHAN, 0, "الفجر");
        // Builds the service from the intent the fired reminder started, so the alarm-to-service
        // handoff is covered too.
        AdhanService svc = adhan(shadowOf(app()).getNextStartedService()).get();

        assertEquals(1000, shadowOf(svc).getLastForegroundNotificationId());
        Notification n = card(1000);
        assertEquals("adhan-v3", n.getChannelId());
        assertEquals("حان الآن وقت صلاة الفجر", title(1000));
        assertEquals("إيقاف الأذان", n.actions[0].title);
        assertEquals("كتم الأذان", n.actions[1].title);
        assertTrue(ongoing(1000));
        assertEquals(raw(R.raw.adhan_studio), played);
        assertTrue(ReminderScheduler.p(app()).getBoolean("adhan_running", false));

        // 5100 ms passes the provider's 5000 ms length, so completion has fired.
        play(5100);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(ongoing(1000));
        // A null actions array counts as zero, so the plain card may lack the array or have it
        // empty.
        assertEquals(0, card(1000).actions == null ? 0 : card(1000).actions.length);
        // The default is true here, so a missing key fails the check just like a key still set.
        assertFalse(ReminderScheduler.p(app()).getBoolean("adhan_running", true));
    }

    @Test public void everyRecordingAndPreAlertToneOpens() {
        int[] adhans = {R.raw.adhan, R.raw.adhan_studio, R.raw.adhan_rifaat, R.raw.adhan_minshawi,
                R.raw.adhan_qattawi_fajr, R.raw.adhan_qattawi3};
        // Index i of adhan_recording must open adhans[i]: 0 gives R.raw.adhan and 5 gives
        // R.raw.adhan_qattawi3.
        for (int i = 0; i < adhans.length; i++) {
            prefs().putInt("adhan_recording", i).apply();
            adhan(forPrayer("الظهر"));
            assertEquals("recording " + i, raw(adhans[i]), played);
        }
        int[] tones = {R.raw.pre_0, R.raw.pre_1, R.raw.pre_2, R.raw.pre_3, R.raw.pre_4};
        for (int i = 0; i < tones.length; i++) {
            // The pre extra picks pre_i and also switches the card to the pre-alert title, checked
            // for all five tones.
            adhan(forPrayer("العصر").putExtra("pre", i));
            assertEquals("pre " + i, raw(tones[i]), played);
            assertEquals("تنبيه قبل الصلاة", title(1000));
        }
        // After all eleven starts, the diagnostic log must not contain that phrase.
        assertFalse(AdhanLog.get(app()).contains("ما اشتغلش"));
    }

    @Test public void perPrayerRecordingAndOutOfRangeFallsBackToRecordingOne() {
        // In per mode, adhan_rec_asr 3 wins for Asr (adhan_minshawi), while Maghrib has no key of
        // its own and gets index 0 (R.raw.adhan), the value of adhan_recording.
        prefs().putString("adhan_mode", "per").putInt("adhan_recording", 0).putInt("adhan_rec_asr", 3).apply();
        adhan(forPrayer("العصر"));
        assertEquals(raw(R.raw.adhan_minshawi), played);
        adhan(forPrayer("المغرب"));
        assertEquals(raw(R.raw.adhan), played);
        // 9 is past the six recordings, so the service uses index 1 (adhan_studio), not
        // adhan_recording's 0.
        prefs().putInt("adhan_rec_asr", 9).apply();
        adhan(forPrayer("العصر"));
        assertEquals(raw(R.raw.adhan_studio), played);
    }

    @Test public void stopRemovesTheCardAndMuteKeepsIt() {
        ServiceController<AdhanService> c = adhan(forPrayer("الظهر"));
        // actions[1] is mute and actions[0] is stop; each saved intent is replayed into the
        // running controller as start id 2 instead of firing the pending intent.
        Intent mute = shadowOf(card(1000).actions[1].actionIntent).getSavedIntent();
        c.withIntent(mute).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNotNull(card(1000));
        assertFalse(ongoing(1000));

        c = adhan(forPrayer("الظهر"));
        Intent stop = shadowOf(card(1000).actions[0].actionIntent).getSavedIntent();
        c.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNull(card(1000));
    }

    @Test public void aCallAFaceDownFlipOrScreenOffSilencesTheAdhan() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        ServiceController<AdhanService> c = adhan(forPrayer("العشاء"));
        // After 100 ms no poll has run yet; by 400 ms the first poll has seen the ringing mode.
        audio.setMode(AudioManager.MODE_RINGTONE);
        play(100);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());       // the poll runs every 400 ms
        play(300);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(ongoing(1000));
        // Restored so the next service in this test is not stopped by its first poll.
        audio.setMode(AudioManager.MODE_NORMAL);

        SensorManager sm = app().getSystemService(SensorManager.class);
        // Registers a shadow accelerometer so the service has one to listen to.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        c = adhan(forPrayer("العشاء"));
        // z of -9 reads as face down and 9 as face up; starting face down and staying so for 700
        // ms must not stop the adhan.
        tilt(sm, acc, -9);
        play(700);
        tilt(sm, acc, -9);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());       // lying face down from the start does not count
        // A face-up reading arms the flip; the following face-down has not counted 300 ms later,
        // but it has 600 ms later.
        tilt(sm, acc, 9);
        tilt(sm, acc, -9);
        play(300);
        tilt(sm, acc, -9);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        play(300);
        tilt(sm, acc, -9);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        c = adhan(forPrayer("العشاء"));
        // Screen off stops the service at once, with no idling, and leaves card 1000 posted.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNotNull(card(1000));
    }

    private static void tilt(SensorManager sm, Sensor acc, float z) {
        // Only the z axis is set, and the event goes to every registered listener.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, z}).build());
    }

    @Test public void deafModeShowsFullScreenAndVibrates() {
        prefs().putBoolean("a11y_deaf", true).apply();
        adhan(forPrayer("الظهر"));
        // With a11y_deaf on, the card carries a full-screen intent and the vibrator is running
        // right after start.
        assertNotNull(card(1000).fullScreenIntent);
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
    }

    @Test public void wakeAlarmRingsInTheForegroundAndReArms() {
        prefs().putBoolean("wake_on", true).putInt("wake_hm", 5 * 60).apply();
        ReminderScheduler.scheduleWake(app());
        fire(alarms(ReminderScheduler.KIND_WAKE).get(0));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());
        // Firing re-arms the wake alarm: the first KIND_WAKE alarm must again trigger at
        // nextClockAt(5 * 60).
        assertEquals(ReminderScheduler.nextClockAt(5 * 60), alarms(ReminderScheduler.KIND_WAKE).get(0).getTriggerAtMs());

        WakeService svc = Robolectric.buildService(WakeService.class, started).create().startCommand(0, 1).get();
        assertEquals(1900, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals("prayer-alerts-v2", card(1900).getChannelId());
        assertEquals("منبّه الاستيقاظ", title(1900));
        assertEquals("حان وقت الاستيقاظ", text(1900));
        assertTrue(ongoing(1900));
        // The wake sound is the system default alarm URI, not a packaged raw resource.
        assertEquals(DataSource.toDataSource(app(), android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI), played);
        assertEquals(MainActivity.class.getName(), shadowOf(card(1900).contentIntent).getSavedIntent().getComponent().getClassName());
        // Like the adhan, the service stops itself once the 5000 ms sound ends, leaving a
        // non-ongoing card.
        play(5100);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertFalse(ongoing(1900));
    }
}
