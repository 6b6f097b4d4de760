/*
 * Plays a prayer-call or pre-prayer alert sound as a foreground service. onStartCommand posts an
 * ongoing notification with stop and mute actions, picks a raw audio resource and an audio stream,
 * requests transient audio focus and starts a MediaPlayer. While the sound plays, a screen-off
 * receiver can silence it. For the full call only, a 400 ms call-mode poll and an accelerometer
 * face-down detector can also silence it. Most end paths go through finish, which tears down the
 * watchers, vibration, player and focus and clears adhan_running. finish then either leaves a
 * dismissable notification under the same id 1000 or removes it.
 */
package com.garvivex.sheikhi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * يشغّل صوت الأذان في الخلفية عبر MediaPlayer على قناة المنبّه (أو الوسائط
 * إن كان صوت المنبّه صفراً)، مع إيقاف وكتم من الإشعار (ACT_STOP/ACT_MUTE).
 */
public class AdhanService extends Service {
    /**
     * Ends playback and removes the notification. onStartCommand checks this action before doing
     * any setup.
     */
    static final String ACT_STOP = "com.garvivex.sheikhi.ADHAN_STOP";
    /** كتم هذه المرة فقط من إشعار الأذان — يلمسه من زر في درج الإشعارات */
    static final String ACT_MUTE = "com.garvivex.sheikhi.ADHAN_MUTE";

    /**
     * Holds the player for the current sound. finish releases and nulls it, and a repeated start
     * releases the old player before creating a new one.
     */
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AudioFocusRequest focusReq;
    private Vibrator vibrator;
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> finish(false, "");
    /**
     * Holds the pre-alert index from the "pre" extra, or -1 for the full call. An index of 0 or
     * more selects from the pre-alert list and disables the call and face-down watchers.
     */
    private int preIdx = -1;
    private String curTitle = "";
    private String curBody = "";
    private long expiryAt = 0;

    // === إسكات الأذان عند المكالمة (افتراضي مفعّل): ===
    // أثناء تشغيل الأذان يُفحص وضع الصوت كل 400ms؛ بمجرد رنين أو مكالمة
    // يُكتم الأذان.
    private BroadcastReceiver screenOff;
    private SensorManager sensorManager;
    private SensorEventListener flipListener;
    /**
     * Becomes true once the phone has been seen face up; a face-down reading only counts after
     * that.
     */
    private boolean sawUp = false;
    /**
     * Holds the elapsedRealtime at which the current face-down stretch began; 0 means the phone is
     * not currently face down.
     */
    private long downSince = 0;
    private final Handler callHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 400 ms until the player is gone, the sound is a pre-alert, or a
     * ringing, in-call or communication mode is seen. In that last case it mutes through
     * finish(true) and stops re-posting.
     */
    private final Runnable callPoll = new Runnable() {
        @Override public void run() {
            try {
                // Returning here without re-posting ends the poll.
                if (mediaPlayer == null || preIdx >= 0) return;
                int m = audioManager.getMode();
                // RINGTONE(1)/IN_CALL(2)/IN_COMMUNICATION(3)
                if (m == AudioManager.MODE_IN_CALL
                        || m == AudioManager.MODE_IN_COMMUNICATION
                        || m == AudioManager.MODE_RINGTONE) {
                    AdhanLog.add(AdhanService.this, "مكالمة واردة: تم إسكات الأذان");
                    finish(true, "");
                    return;
                }
            } catch (Throwable ignored) {}
            // This line is also reached after an exception, so a failing getMode still keeps the
            // poll going.
            callHandler.postDelayed(this, 400);
        }
    };

    // قاعدة «وش الجوال لتحت = سمت»: بعد ظهور الجوال (Z موجب) يُقلَب لـ
    // Z سالب يبقى ~600ms ⇒ الهاتف اتقلب على وجهه ⇒ يُكتم الأذان.
    private void startSilenceWatch() {
        // Pre-alerts skip both of these watchers. The screen-off receiver is registered separately
        // and applies to pre-alerts as well.
        if (preIdx >= 0) return; // تنبيه مسبق: لا يُكتم
        try {
            if (ReminderScheduler.p(this)
                    .getBoolean("adhan_call_stop", true)) {
                callHandler.postDelayed(callPoll, 400);
            }
        } catch (Throwable ignored) {}
        try {
            // The flipListener null check keeps a second start from registering another listener.
            if (ReminderScheduler.p(this)
                    .getBoolean("adhan_facedown_stop", true)
                    && flipListener == null) {
                sensorManager = (SensorManager)
                        getSystemService(SENSOR_SERVICE);
                Sensor acc = sensorManager != null
                        ? sensorManager.getDefaultSensor(
                        Sensor.TYPE_ACCELEROMETER) : null;
                // Returning here skips only the face-down watch; the call poll has already been
                // posted above.
                if (acc == null) {
                    AdhanLog.add(this,
                            "القلب على الوجه: الجهاز ما فيهوش مستشعر حركة");
                    return;
                }
                sawUp = false;
                downSince = 0;
                flipListener = new SensorEventListener() {
                    @Override public void onSensorChanged(SensorEvent e) {
                        // Above 3 marks the phone face up and resets the timer. Below -7 after
                        // face up starts or checks the timer. From -7 to -5 leaves the timer
                        // running, and above -5 resets it. Example: readings 5, then -9 at 0 ms,
                        // -6 at 300 ms and -9 at 650 ms. The -6 keeps downSince, and at 650 ms 650
                        // ≥ 600, so finish(true) runs.
                        float z = e.values[2];
                        if (z > 3f) {
                            sawUp = true;
                            downSince = 0;
                        } else if (z < -7f && sawUp) {
                            long now = SystemClock.elapsedRealtime();
                            if (downSince == 0) downSince = now;
                            else if (now - downSince >= 600) {
                                AdhanLog.add(AdhanService.this,
                                        "الهاتف اتقلب على وجهه: تم إسكات الأذان");
                                // finish unregisters this listener through stopSilenceWatch, so no
                                // further readings arrive.
                                finish(true, "");
                            }
                        } else if (z > -5f) {
                            downSince = 0;
                        }
                    }
                    @Override public void onAccuracyChanged(
                            Sensor s, int a) {}
                };
                sensorManager.registerListener(flipListener, acc,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Throwable ev) {
            AdhanLog.add(this,
                    "تعذّر تفعيل القلب على الوجه: " + ev);
        }
    }

    /**
     * Runs from finish and again from onDestroy. Nulling flipListener lets a later
     * startSilenceWatch register a fresh listener.
     */
    private void stopSilenceWatch() {
        try { callHandler.removeCallbacks(callPoll); } catch (Throwable ig) {}
        try {
            if (sensorManager != null && flipListener != null)
                sensorManager.unregisterListener(flipListener);
        } catch (Throwable ig) {}
        flipListener = null;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Builds both the ongoing foreground notification and the leftover one. The ongoing form adds
     * Stop and Mute actions, and in deaf mode a full-screen intent. The other form is auto-cancel
     * and, on Android 8+, gets a timeout from NotificationExpiry.duration when that is positive.
     * Request codes 1000, 1001 and 1002 keep the three PendingIntents distinct.
     */
    private Notification build(String title, String body, boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, 1000,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1001,
                new Intent(this, AdhanService.class).setAction(ACT_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Android 8+ needs a channel id; "adhan-v3" is used there.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "adhan-v3")
                : new Notification.Builder(this);
        b.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        if (ongoing) {
            // «إيقاف الأذان» يقطع الصوت ويزيل الإشعار.
            // «كتم الأذان» يقطع الصوت ويُبقي الإشعار ظاهراً.
            PendingIntent mute = PendingIntent.getService(this, 1002,
                    new Intent(this, AdhanService.class).setAction(ACT_MUTE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_media_pause, "إيقاف الأذان", stop).build())
                    .addAction(new Notification.Action.Builder(
                            android.R.drawable.ic_lock_silent_mode,
                            "كتم الأذان", mute).build());
        }
        // وضع الصمّ: إشعار بملء الشاشة يفتح التطبيق مع الأذان.
        if (ongoing
                && ReminderScheduler.p(this).getBoolean("a11y_deaf", false)) {
            try { b.setFullScreenIntent(open, true); }
            catch (Throwable ig) {}
        }
        // الإشعار المؤقّت ينتهي تلقائياً من شريط الإشعارات (Android 8+)
        if (!ongoing && Build.VERSION.SDK_INT >= 26
                && NotificationExpiry.duration(this) > 0) {
            b.setTimeoutAfter(NotificationExpiry.duration(this));
        }
        return b.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop and mute intents go straight to finish and return at once, before any flag,
        // receiver or player setup.
        if (intent != null && ACT_STOP.equals(intent.getAction())) {
            AdhanLog.add(this, "تم الإيقاف من الزر");
            finish(false, "");
            return START_NOT_STICKY;
        }
        if (intent != null && ACT_MUTE.equals(intent.getAction())) {
            AdhanLog.add(this, "كتم الأذان من الإشعار لهذه المرة فقط");
            finish(true, ""); // أوقف الصوت وأبقِ الإشعار
            return START_NOT_STICKY;
        }
        // إلغاء أي إنهاء مؤجَّل سابق
        expiryHandler.removeCallbacks(expire);
        // expiryAt holds the current elapsedRealtime plus the duration, or 0 when the duration is
        // 0 or less.
        long d = NotificationExpiry.duration(this);
        expiryAt = d > 0 ? SystemClock.elapsedRealtime() + d : 0;
        NotificationExpiry.schedule(this, 1000);
        AdhanLog.add(this, "الخدمة: بدأت");

        // وسم التشغيل (يُمسَح في finish وonDestroy)
        try {
            // The flag is set true here, and finish and onDestroy set it false again.
            ReminderScheduler.p(this).edit()
                    .putBoolean("adhan_running", true).apply();
        } catch (Throwable ignored) {}

        // إسكات بإطفاء الشاشة (زرّ الباور): إغلاق الشاشة أثناء الأذان يكتمه.
        try {
            // The receiver is created only once per service instance. It reads
            // adhan_screenoff_stop on each screen-off, so changing that setting takes effect
            // mid-playback.
            if (screenOff == null) {
                screenOff = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        try {
                            if (!ReminderScheduler.p(AdhanService.this)
                                    .getBoolean("adhan_screenoff_stop", true))
                                return;
                            AdhanLog.add(AdhanService.this,
                                    "إطفاء الشاشة (زرار الباور): تم كتم الأذان");
                            finish(true, "");
                        } catch (Throwable ig) {}
                    }
                };
                registerReceiver(screenOff,
                        new IntentFilter(Intent.ACTION_SCREEN_OFF));
            }
        } catch (Throwable ev) {
            AdhanLog.add(this, "تعذّر ربط إطفاء الشاشة: " + ev);
        }

        // A missing or empty prayer name falls back to a generic name, and a missing "pre" extra
        // means the full call.
        String prayer = intent != null ? intent.getStringExtra("prayer") : null;
        if (prayer == null || prayer.isEmpty()) prayer = "الصلاة";
        preIdx = intent != null ? intent.getIntExtra("pre", -1) : -1;

        String title;
        String body;
        if (preIdx >= 0) {
            title = "تنبيه قبل الصلاة";
            body = "اقتربت صلاة " + prayer;
        } else {
            title = "حان الآن وقت صلاة " + prayer;
            body = "حي على الصلاة — لا تنسَ أذكار ما بعد الأذان";
        }
        curTitle = title;
        curBody = body;

        // Audio starts only if startForeground succeeds. On failure, a plain, non-ongoing
        // notification is posted instead and the service stops without sound.
        try {
            Notification n = build(title, body, true);
            // MEDIA_PLAYBACK (0x2) في Android 10+
            if (Build.VERSION.SDK_INT >= 29) {
                // Android 10+ receives the media-playback foreground service type along with the
                // notification.
                startForeground(1000, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1000, n);
            }
            AdhanLog.add(this, "الخدمة: ظهر إشعار الأذان (foreground) ✓");
        } catch (Throwable t) {
            // فشل startForeground: إشعار عادي بدون صوت ثم إنهاء الخدمة
            AdhanLog.add(this, "الخدمة: فشل startForeground: " + t + " (إشعار بدون صوت)");
            try {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(1000, build(title, body, false));
            } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // Releases any player left from an earlier start, so a repeated start replaces the
            // sound rather than overlapping it.
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int mStream = audioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC);
            int aStream = audioManager.getStreamVolume(
                    AudioManager.STREAM_ALARM);
            AdhanLog.add(this, "الصوت: المنبّه=" + aStream + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                    + "، الوسائط=" + mStream + "/" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    + "، الوضع=" + audioManager.getRingerMode());

            // لو صوت المنبّه صفر وصوت الوسائط أعلى من صفر فشغّل الأذان
            // على قناة الوسائط، وإلا على قناة المنبّه.
            boolean useMedia = aStream == 0 && mStream > 0;

            // Example: alarm 0 and media 7 gives useMedia true and USAGE_MEDIA. Alarm 0 and media
            // 0 keeps USAGE_ALARM and logs the warning below.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(useMedia ? AudioAttributes.USAGE_MEDIA
                            : AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AdhanLog.add(this, useMedia
                    ? "القناة: الوسائط (صوت المنبّه صفر)" : "القناة: المنبّه");
            if (aStream == 0 && mStream == 0) {
                AdhanLog.add(this, "تحذير: صوت المنبّه والوسائط كلاهما صفر");
            }
            int focusRes = -1;
            // Focus is requested only on Android 8+; below that, focusRes stays -1 and is logged
            // as not granted. Playback continues whatever the result.
            if (Build.VERSION.SDK_INT >= 26) {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                focusRes = audioManager.requestAudioFocus(focusReq);
            }
            AdhanLog.add(this, "تركيز الصوت: "
                    + (focusRes == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    ? "مُنح ✓" : "لم يُمنح (" + focusRes + ")"));

            // ملفات التنبيه المسبق والتسجيلات (الفهرس المحفوظ افتراضياً 1)
            final int[] PREADHAN = {
                R.raw.pre_0, R.raw.pre_1, R.raw.pre_2, R.raw.pre_3,
                R.raw.pre_4,
            };
            // Index 1 is the stored default and the first fallback, and index 0 is the last
            // fallback.
            final int[] ADHANS = {
                R.raw.adhan,
                R.raw.adhan_studio,
                R.raw.adhan_rifaat,
                R.raw.adhan_minshawi,
                R.raw.adhan_qattawi_fajr,
                R.raw.adhan_qattawi3,
            };
            // In per mode, the full call matches the prayer name against five names to read
            // adhan_rec_<key>. An unmatched name, or a missing key, keeps the global index.
            int adhanIdx = ReminderScheduler.p(this).getInt("adhan_recording", 1);
            // وضع «per»: لكل صلاة تسجيلها (للأذان فقط، لا للتنبيه المسبق).
            if (preIdx < 0 && "per".equals(ReminderScheduler.p(this)
                    .getString("adhan_mode", "one"))) {
                String sk = prayer.equals("الفجر") ? "fajr"
                        : prayer.equals("الظهر") ? "dhuhr"
                        : prayer.equals("العصر") ? "asr"
                        : prayer.equals("المغرب") ? "maghrib"
                        : prayer.equals("العشاء") ? "isha" : "";
                if (!sk.isEmpty()) {
                    adhanIdx = ReminderScheduler.p(this).getInt(
                            "adhan_rec_" + sk, adhanIdx);
                }
            }
            // فهرس خارج المدى يعود إلى التسجيل 1
            if (adhanIdx < 0 || adhanIdx >= ADHANS.length) {
                // Example: a stored index of 9, with six recordings, becomes 1.
                adhanIdx = 1;
            }
            int res;
            // A pre-alert index past the five entries plays the chosen adhan recording instead.
            if (preIdx >= 0 && preIdx < PREADHAN.length) {
                res = PREADHAN[preIdx];
            } else {
                res = ADHANS[adhanIdx];
            }
            // MediaPlayer.create returns null on failure. The full call then tries recording 1 and
            // after that recording 0, while a pre-alert gets no fallback.
            mediaPlayer = MediaPlayer.create(this, res, attrs, audioManager.generateAudioSessionId());
            // لو فشل إنشاء المشغّل للتسجيل المختار جرّب التسجيل 1
            if (mediaPlayer == null && preIdx < 0 && adhanIdx != 1) {
                AdhanLog.add(this, "المشغّل: تسجيل رقم " + adhanIdx + " ما اشتغلش، جرّبت الأذان الافتراضي");
                mediaPlayer = MediaPlayer.create(this, ADHANS[1], attrs,
                        audioManager.generateAudioSessionId());
            }
            // آخر تراجع للأذان: raw/adhan (لا يطبَّق على التنبيه المسبق)
            if (mediaPlayer == null && preIdx < 0) {
                mediaPlayer = MediaPlayer.create(this, ADHANS[0], attrs,
                        audioManager.generateAudioSessionId());
            }
            // finish(true) keeps a notification visible, so the user still sees the prayer time
            // when no sound plays.
            if (mediaPlayer == null) {
                AdhanLog.add(this, "المشغّل: فشل الإنشاء (null)");
                finish(true, "تعذّر تشغيل الصوت"); // يبقيه إشعاراً بدل ما يختفي
                return START_NOT_STICKY;
            }
            // The partial wake lock keeps the CPU running while the sound plays with the screen
            // off.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setVolume(1f, 1f);
            final String pName = prayer;
            // Completion and error both end through finish(true), which leaves the notification in
            // place.
            mediaPlayer.setOnCompletionListener(mp -> {
                AdhanLog.add(this, preIdx >= 0
                        ? "المشغّل: انتهى تنبيه قبل الصلاة ✓" : "المشغّل: انتهى الأذان ✓");
                finish(true, pName); // يبقى الإشعار
            });
            mediaPlayer.setOnErrorListener((mp, w, e) -> {
                AdhanLog.add(this, "المشغّل: خطأ " + w + "/" + e);
                finish(true, pName);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.start();
            // The watchers start after start(), so callPoll's null check sees the live player.
            startSilenceWatch();
            AdhanLog.add(this, "المشغّل: بدأ التشغيل، playing=" + mediaPlayer.isPlaying());

            // وضع الصمّ: اهتزاز قوي متكرر مع الصوت حتى الإيقاف.
            if (ReminderScheduler.p(this)
                    .getBoolean("a11y_deaf", false)) {
                try {
                    vibrator = (Vibrator) getSystemService(
                            VIBRATOR_SERVICE);
                    // النمط يتكرر من بدايته حتى الإلغاء
                    long[] pattern = {0, 700, 350, 700, 350, 1200};
                    // A repeat index of 0 loops the whole pattern from its start until
                    // vibrator.cancel runs in finish or onDestroy.
                    if (Build.VERSION.SDK_INT >= 26) {
                        vibrator.vibrate(VibrationEffect.createWaveform(
                                pattern, 0));
                    } else {
                        vibrator.vibrate(pattern, 0);
                    }
                    AdhanLog.add(this,
                            "وضع الصم: اهتزاز قوي مع الأذان ✓");
                } catch (Throwable ev) {
                    AdhanLog.add(this,
                            "وضع الصم: تعذّر الاهتزاز " + ev);
                }
            }
        } catch (Throwable t) {
            // Any exception during setup ends through finish(true), so the notification stays.
            AdhanLog.add(this, "المشغّل: استثناء " + t);
            finish(true, prayer);
        }
        return START_NOT_STICKY;
    }

    /**
     * ينهي الخدمة: يوقف الصوت، يزيل الإشعار المستمر (foreground)،
     * ويُظهره كإشعار عادي عند showNotification.
     */
    private void finish(boolean showNotification, String prayerName) {
        // finish can be reached several times, from buttons, watchers and player listeners. Each
        // step null-checks or catches its own errors, so a repeat call finds little left to undo.
        stopSilenceWatch();
        try {
            if (screenOff != null) {
                unregisterReceiver(screenOff);
                screenOff = null;
            }
        } catch (Throwable ignored) {}
        try {
            ReminderScheduler.p(this).edit()
                    .putBoolean("adhan_running", false).apply();
        } catch (Throwable ignored) {}
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        } catch (Throwable ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= 26 && focusReq != null && audioManager != null) {
                audioManager.abandonAudioFocusRequest(focusReq);
            }
        } catch (Throwable ignored) {}
        try {
            if (showNotification) {
                // STOP_FOREGROUND_DETACH leaves the notification in place, detached from the
                // service. Re-posting id 1000 in its non-ongoing form then replaces it with one
                // that survives stopSelf and can be swiped away.
                stopForeground(STOP_FOREGROUND_DETACH);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(1000, build(curTitle, curBody, false));
            } else {
                // Removes the foreground notification entirely, which is the path the stop button
                // takes.
                stopForeground(true);
            }
        } catch (Throwable ignored) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Repeats finish's teardown for the case where the service is destroyed without finish
        // running, and also drops any pending expire callback.
        stopSilenceWatch();
        try {
            if (screenOff != null) {
                unregisterReceiver(screenOff);
                screenOff = null;
            }
        } catch (Throwable ignored) {}
        try {
            ReminderScheduler.p(this).edit()
                    .putBoolean("adhan_running", false).apply();
        } catch (Throwable ignored) {}
        expiryHandler.removeCallbacks(expire);
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= 26 && focusReq != null && audioManager != null) {
                audioManager.abandonAudioFocusRequest(focusReq);
            }
        } catch (Throwable ignored) {}
        // Releases the player without nulling it, since the instance is going away.
        try { if (mediaPlayer != null) { mediaPlayer.release(); } } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
