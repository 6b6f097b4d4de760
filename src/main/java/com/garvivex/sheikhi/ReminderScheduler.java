/*
 * Schedules every reminder alarm of the app through AlarmManager, reading all settings and stored
 * data from one private SharedPreferences file. Each schedule method first cancels the alarms it
 * owns, then reads its preferences and sets new alarms through pi(). pi() builds a broadcast to
 * PrayerReminderReceiver that carries kind, index, day, label and fire time, with a request code
 * unique per kind, day and index. Dhikr, adhkar and custom alarms pass through adjustQuiet so they
 * fire after any enabled quiet window. rescheduleAll rebuilds every schedule, and createChannels
 * must run on Android 8+ before notifications can use the channel ids.
 */
package com.garvivex.sheikhi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Centralizes all exact-alarm scheduling:
 *  - per-prayer adhan + pre-adhan reminder + iqama, repeated a few days ahead
 *  - periodic dhikr/salawat (every N minutes)
 *  - custom review reminder (one-shot exact)
 *  - daily wird / khatma time
 */
public class ReminderScheduler {

    /**
     * Every preference key read below lives in this one file, so all schedulers share the same
     * stored settings and prayer times.
     */
    static final String PREFS = "sheikhi_reminders";
    // Channels.
    // Adhan notifications are SILENT (no built-in sound) — the adhan audio is played
    // by the app itself on the alarm stream. Visual/haptic only.
    // NOTE: Android ignores later sound/importance changes to an existing channel,
    // so a behavior change needs a new channel id.
    static final String CH_ADHAN = "adhan-v3";
    static final String CH_PRAYER_ALERTS = "prayer-alerts-v2";
    static final String CH_DHIKR = "dhikr-reminders";
    static final String CH_REVIEW = "review-reminders";
    static final String CH_WIRD = "wird-khatma";
    // Adhkar: HIGH importance with a public lockscreen.
    static final String CH_ADHKAR = "adhkar-reminders-v2";
    static final String CH_QUIET = "prayer-quiet-v1";  // صامتة داخل نافذة عدم الإزعاج

    /**
     * Each kind is sent to the receiver as the "kind" extra and is also the base of the request
     * code in pi(), so two kinds never reuse a request code.
     */
    static final int KIND_ADHAN = 0, KIND_PRE = 1, KIND_IQAMA = 2, KIND_SALAWAT = 3,
            KIND_TASBIH = 4, KIND_REVIEW = 5, KIND_KHATMA = 6, KIND_DAILY = 7,
            KIND_CALENDAR = 8, KIND_WAKE = 9, KIND_MORNING = 10, KIND_EVENING = 11,
            KIND_SLEEP = 12, KIND_HEARTBEAT = 13, KIND_CUSTOM = 14;

    static final String[] SALAWAT = {
            "اللَّهُمَّ صَلِّ عَلَى مُحَمَّدٍ وَعَلَى آلِ مُحَمَّدٍ ﷺ",
            "يَا أَيُّهَا الَّذِينَ آمَنُوا صَلُّوا عَلَيْهِ وَسَلِّمُوا تَسْلِيمًا (الأحزاب: ٥٦)",
            "اللَّهُمَّ صَلِّ عَلَى مُحَمَّدٍ وَعَلَى آلِ مُحَمَّدٍ كَمَا صَلَّيْتَ عَلَى إِبْرَاهِيمَ (متفق عليه)",
            "مَن صلَّى عليَّ صلاةً واحدةً صلَّى اللهُ عليه بها عشرًا (رواه مسلم)",
            "إِنَّ اللَّهَ وَمَلَائِكَتَهُ يُصَلُّونَ عَلَى النَّبِيِّ (الأحزاب: ٥٦)"};

    static final String[] TASBIH = {
            "سُبْحَانَ اللهِ وَبِحَمْدِهِ، سُبْحَانَ اللهِ الْعَظِيمِ (متفق عليه)",
            "سُبْحَانَ اللهِ، وَالْحَمْدُ لِلَّهِ، وَلَا إِلَهَ إِلَّا اللهُ، وَاللهُ أَكْبَرُ (رواه مسلم)",
            "لَا حَوْلَ وَلَا قُوَّةَ إِلَّا بِاللهِ (متفق عليه)",
            "أَسْتَغْفِرُ اللهَ وَأَتُوبُ إِلَيْهِ (متفق عليه)",
            "مَن قالَ: سُبْحَانَ اللهِ وَبِحَمْدِهِ مائةَ مَرَّةٍ حُطَّتْ خَطَايَاهُ (متفق عليه)"};

    /**
     * Opened again on each call; callers read a value with p(c) each time instead of keeping a
     * copy, so they always see the latest saved settings.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** رقم اليوم المحلي (السنة × 1000 + رقم اليوم في السنة). */
    static long localDay() {
        // Example: day 45 of year Y gives Y*1000 + 45, so later days always compare greater,
        // including across a year change.
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }

    static void createChannels(Context c) {
        // Notification channels exist only from Android 8 (API 26); earlier versions use no
        // channel, so nothing is created there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // حذف القنوات القديمة المستبدَلة.
        try {
            // These ids belong to channels that the current ids replace, so users do not see two
            // adhan or prayer-alert entries in the system settings.
            nm.deleteNotificationChannel("adhan-v2");
            nm.deleteNotificationChannel("prayer-alerts");
        } catch (Throwable ignored) {}
        // All channel creation shares one try, so a failure part way through leaves the later
        // channels uncreated.
        try {
            NotificationChannel adhan = new NotificationChannel(CH_ADHAN, "الأذان",
                    NotificationManager.IMPORTANCE_HIGH);
            adhan.setDescription("إشعار الأذان (الصوت يُشغَّل من التطبيق نفسه عبر قناة المنبّه)");
            // No sound on purpose — see note above.
            adhan.setSound(null, null);
            adhan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(adhan);

            NotificationChannel prayerAlerts = new NotificationChannel(CH_PRAYER_ALERTS,
                    "تنبيهات الصلاة", NotificationManager.IMPORTANCE_HIGH);
            prayerAlerts.setDescription("تنبيه قبل الصلاة وعند الإقامة");
            nm.createNotificationChannel(prayerAlerts);

            // DEFAULT importance makes the periodic reminders less intrusive than the prayer
            // channels, which use HIGH.
            NotificationChannel dhikrCh = new NotificationChannel(CH_DHIKR, "تذكير الذكر والصلاة على النبي",
                    NotificationManager.IMPORTANCE_DEFAULT);
            dhikrCh.setDescription("تذكير دوري بالتسبيح والصلاة على النبي ﷺ");
            nm.createNotificationChannel(dhikrCh);

            NotificationChannel review = new NotificationChannel(CH_REVIEW, "تذكير المراجعة",
                    NotificationManager.IMPORTANCE_DEFAULT);
            review.setDescription("تنبيه عندما يحين موعد مراجعة ما حفظته");
            nm.createNotificationChannel(review);

            NotificationChannel wird = new NotificationChannel(CH_WIRD, "تذكير الورد والختمة",
                    NotificationManager.IMPORTANCE_DEFAULT);
            wird.setDescription("تنبيه يومي بورد الختمة إن لم تسجّل صفحات اليوم");
            nm.createNotificationChannel(wird);

            // ► الأذكار المجدولة (صباح/مساء/نوم) — HIGH + VISIBILITY_PUBLIC.
            //   تُحذف القناة القديمة (adhkar-reminders) قبل إنشاء النسخة الجديدة.
            try { nm.deleteNotificationChannel("adhkar-reminders"); } catch (Throwable ignored) {}
            NotificationChannel adhkar = new NotificationChannel(CH_ADHKAR,
                    "تذكير أذكار الصباح والمساء والنوم",
                    NotificationManager.IMPORTANCE_HIGH);
            adhkar.setDescription("تذكير بأذكار الصباح بعد الفجر، وأذكار المساء بعد العصر، وأذكار النوم قبل النوم");
            adhkar.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(adhkar);

            // ► وقت الهدوء — تنبيهات داخل نافذة عدم الإزعاج (النوم أو المذاكرة):
            //   بلا صوت ولا اهتزاز من القناة.
            NotificationChannel quiet = new NotificationChannel(CH_QUIET,
                    "تنبيهات وقت الهدوء",
                    NotificationManager.IMPORTANCE_LOW);
            quiet.setDescription("تنبيهات صامتة داخل نافذة عدم الإزعاج (النوم أو المذاكرة)");
            quiet.setSound(null, null);
            quiet.enableVibration(false);
            quiet.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(quiet);
        } catch (Throwable ignored) {}
    }

    static PendingIntent pi(Context c, int kind, int idx, String label, long at) {
        return pi(c, kind, idx, 0, label, at);
    }

    /**
     * The day argument separates the same prayer on different days of the week being scheduled;
     * the one without day uses day 0.
     */
    static PendingIntent pi(Context c, int kind, int idx, int day, String label, long at) {
        Intent i = new Intent(c, PrayerReminderReceiver.class);
        i.putExtra("kind", kind);
        i.putExtra("idx", idx);
        i.putExtra("day", day);
        i.putExtra("prayer", label);
        i.putExtra("at", at);
        // رمز الطلب يفرّق بين النوع واليوم والفهرس حتى لا يحلّ منبّه محلّ آخر.
        int rc = kind * 500 + 500 + day * 10 + idx;
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same request code is scheduled
        // again, and FLAG_IMMUTABLE is needed for PendingIntents on Android 12 and later.
        return PendingIntent.getBroadcast(c, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * ALARM-CLOCK delivery (setAlarmClock): لا يُؤجَّل في وضع Doze ويظهر كمنبّه في
     * شريط الحالة. يُستخدم للأذان والأذكار ومنبّه الاستيقاظ ومنبّهات الذكر.
     */
    static void setAlarmClock(Context c, long at, PendingIntent op, String label) {
        // setAlarmClock fires on time even in Doze; its show intent opens MainActivity when the
        // user taps the alarm shown in the status bar.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            Intent show = new Intent(c, MainActivity.class);
            // Every alarm-clock entry uses the same request code 9000, so they all share one show
            // intent.
            PendingIntent showOp = PendingIntent.getActivity(c, 9000, show,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // If this call throws, the alarm still gets set through setExact, which itself falls
            // back to inexact delivery.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showOp), op);
        } catch (Throwable e) {
            // SCHEDULE_EXACT_ALARM ليس ممنوحاً (أندرويد 12+) — أفضل ما يمكن.
            setExact(c, at, op);
        }
    }

    static void setExact(Context c, long at, PendingIntent op) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            // On Android 12+ (API 31) an exact alarm needs permission; without it the inexact call
            // is used, so the alarm may arrive late but still wakes the device while idle.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
            }
        } catch (Throwable e) {
            // If even the inexact call throws, the alarm is dropped with no error reported.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op); } catch (Throwable ignored) {}
        }
    }

    static void cancel(Context c, int kind, int idx) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches the PendingIntent by request code and intent target, not by extras,
        // so an empty label and zero time still cancel the alarm; day is 0 here, so this reaches
        // only single-day kinds.
        try { am.cancel(pi(c, kind, idx, "", 0)); } catch (Throwable ignored) {}
    }

    /** Cancel every per-prayer alarm (adhan, pre, iqama) for every scheduled day. */
    static void cancelAllPrayers(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Covers kinds 0 to 2 (adhan, pre, iqama), days 0 to 7 and prayer indices 0 to 4, which
        // includes every code schedulePrayers can set.
        for (int k = 0; k <= 2; k++) {
            for (int d = 0; d < 8; d++) {
                for (int i = 0; i < 5; i++) {
                    try { am.cancel(pi(c, k, i, d, "", 0)); } catch (Throwable ignored) {}
                }
            }
        }
    }

    /**
     * حفظ مواقيت الصلاة.
     * @param json مصفوفة JSON: [{name, at, iqama}, ...]
     */
    static void storePrayerTimes(Context c, String json) {
        // The string is saved as given, without checking; the readers parse it later and treat
        // broken JSON as an empty list.
        p(c).edit().putString("prayer_times", json).apply();
    }

    /** جدولة الأذان والتنبيه المسبق والإقامة للأيام القادمة، ثم حفظ ملخّص الجدولة. */
    static void schedulePrayers(Context c) {
        // Clearing the whole week first keeps alarms from an older timetable, or from prayers now
        // switched off, from still firing.
        cancelAllPrayers(c);
        // منبّه الاستيقاظ المرتبط بالفجر يتبع مواقيت الصلاة.
        try {
            // Rescheduling wake here keeps the fajr-based wake alarm in step whenever prayer times
            // change.
            if ("fajr".equals(p(c).getString("wake_mode", "fixed"))) scheduleWake(c);
        } catch (Throwable ignored) {}
        // These two parallel lists record each adhan scheduled, as time and name at the same
        // index, for the summary built below.
        java.util.List<Long> at = new java.util.ArrayList<>();
        java.util.List<String> who = new java.util.ArrayList<>();

        long now = System.currentTimeMillis();
        boolean preOn = p(c).getBoolean("pre_on", true);
        int preMin = p(c).getInt("pre_min", 15);
        boolean iqOn = p(c).getBoolean("iqama_on", true);
        try {
            JSONArray arr = new JSONArray(p(c).getString("prayer_times", "[]"));
            for (int d = 0; d < 7; d++) {                 // أسبوع قادم
                // Only the first five entries are used, and index 0 is taken as fajr.
                for (int i = 0; i < arr.length() && i < 5; i++) {
                    JSONObject p = arr.getJSONObject(i);
                    String name = p.optString("name", "الصلاة");
                    long t = p.optLong("at", 0);
                    if (t <= 0) continue;
                    // نقل الوقت المخزَّن إلى موعده القادم (بسماح ساعة للماضي).
                    while (t < now - 3600000L) t += 86400000L;
                    t += d * 86400000L;
                    // A prayer that has just passed is skipped for day 0, but day 1 still
                    // schedules it for tomorrow.
                    if (t <= now) continue;
                    int iqamaMin = p.optInt("iqama", 0);
                    // الفجر الهادئ: منبّه دقيق عادي بدلاً من منبّه الساعة.
                    if (i == 0 && p(c).getBoolean("fajr_quiet", true)) {
                        setExact(c, t, pi(c, KIND_ADHAN, i, d, name, t));
                    } else {
                        setAlarmClock(c, t, pi(c, KIND_ADHAN, i, d, name, t), name);
                    }
                    at.add(t); who.add(name);
                    // Pre-adhan + iqama only for the first 3 days
                    if (d < 3) {
                        // Example: adhan at 12:00 with pre_min 15 gives a reminder at 11:45,
                        // scheduled only if 11:45 is still ahead.
                        if (preOn && t - preMin * 60000L > now)
                            setExact(c, t - preMin * 60000L, pi(c, KIND_PRE, i, d, name, t - preMin * 60000L));
                        // The iqama value is minutes after the adhan; 0 or a missing value means
                        // no iqama alarm.
                        if (iqOn && iqamaMin > 0 && t + iqamaMin * 60000L > now)
                            setExact(c, t + iqamaMin * 60000L, pi(c, KIND_IQAMA, i, d, name, t + iqamaMin * 60000L));
                    }
                }
            }
        } catch (Throwable ignored) {}
        // ► التشخيص: الأذانات التي جُدولت (مرتّبة زمنياً).
        try {
            StringBuilder sb = new StringBuilder();
            java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("MM-dd HH:mm",
                    java.util.Locale.US);
            // الترتيب الزمني عبر فهارس مرتّبة
            Integer[] ord = new Integer[at.size()];
            for (int i = 0; i < ord.length; i++) ord[i] = i;
            java.util.Arrays.sort(ord,
                    (a, b) -> Long.compare(at.get(a), at.get(b)));
            // Only the six nearest adhans go into the summary text, while the count covers every
            // one scheduled.
            for (int k = 0; k < Math.min(6, ord.length); k++) {
                sb.append(who.get(ord[k])).append(" ")
                        .append(fmt.format(new java.util.Date(at.get(ord[k]))))
                        .append("\n");
            }
            p(c).edit().putString("sched_summary",
                    "آخر جدولة: " + fmt.format(new java.util.Date())
                            + " — عدد أذانات مجدولة: " + at.size() + "\n" + sb)
                    .apply();
            // ► سجلّ مختصر بالجدولة.
            AdhanLog.add(c, "جُدولت " + at.size() + " أذانًا؛ أقربها: "
                    + (at.isEmpty() ? "لا شيء" : who.get(ord[0]) + " "
                    + fmt.format(new java.util.Date(at.get(ord[0])))));
        } catch (Throwable ignored) {}
    }

    /** اسم الأذان القادم ووقته. */
    static String nextAdhanLabel(Context c) {
        try {
            JSONArray arr = new JSONArray(p(c).getString("prayer_times", "[]"));
            long now = System.currentTimeMillis();
            String best = ""; long bestT = Long.MAX_VALUE;
            for (int i = 0; i < arr.length() && i < 5; i++) {
                JSONObject p = arr.getJSONObject(i);
                long t = p.optLong("at", 0);
                if (t <= 0) continue;
                while (t < now) t += 86400000L;
                if (t < bestT) { bestT = t; best = p.optString("name", "الصلاة"); }
            }
            // An empty list, no valid times or a parse failure all give an empty string, so
            // callers can show nothing.
            if (best.isEmpty()) return "";
            return best + " — " + new java.text.SimpleDateFormat("h:mm a",
                    java.util.Locale.US).format(new java.util.Date(bestT));
        } catch (Throwable e) { return ""; }
    }

    static void scheduleDhikr(Context c, int kind) {
        cancel(c, kind, 0);
        // Any kind other than KIND_SALAWAT reads the tasbih keys; both default to on.
        boolean on = p(c).getBoolean(kind == KIND_SALAWAT ? "salawat_on" : "tasbih_on", true);
        if (!on) return;
        int minutes = p(c).getInt(kind == KIND_SALAWAT ? "salawat_min" : "tasbih_min", 60);
        // Example: with 60 minutes at 22:30 the alarm lands at 23:30, inside the default sleep
        // window, so it is moved to 06:00.
        long at = adjustQuiet(c, System.currentTimeMillis() + minutes * 60_000L);
        // Only one alarm is set, at index 0, so calling this again replaces it instead of adding
        // another.
        setExact(c, at, pi(c, kind, 0, "", at));
    }

    static void cancelDhikr(Context c, int kind) {
        cancel(c, kind, 0);
    }

    // ==================== وقت الهدوء (نوافذ عدم الإزعاج) ====================
    // التذكيرات التي تحين داخل نافذة مفعّلة تُؤجَّل إلى نهايتها. الافتراضي: نافذة نوم
    // مفعّلة (23:00–06:00) ونافذة مذاكرة معطّلة (09:00–12:00).
    static final String DND_DEFAULT =
            "[{\"k\":\"sleep\",\"on\":true,\"from\":1380,\"to\":360},"
            + "{\"k\":\"study\",\"on\":false,\"from\":540,\"to\":720}]";

    static JSONArray dndWindows(Context c) {
        try {
            // A missing key gives the default windows, while a stored value that will not parse
            // gives no windows at all, so nothing is deferred.
            return new JSONArray(p(c).getString("dnd_windows", DND_DEFAULT));
        } catch (Throwable e) { return new JSONArray(); }
    }

    /** اهتزاز خفيف عند التقاء التذكير بالهدوء (بدل الصمت التام). */
    static boolean dndVibrate(Context c) {
        // An unset mode counts as vibrate.
        return "vibrate".equals(p(c).getString("dnd_mode", "vibrate"));
    }

    /** استثناءات: أقسام يُسمح بها داخل وقت الهدوء. */
    static boolean dndExcept(Context c, int cat) {
        try {
            // dnd_except holds a JSON array of category numbers; an entry that is not a number
            // reads as -1 and never matches, and broken JSON counts as no exceptions.
            JSONArray a = new JSONArray(p(c).getString("dnd_except", "[]"));
            for (int i = 0; i < a.length(); i++) if (a.optInt(i, -1) == cat) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Example: 14:05 local time gives 14*60 + 5 = 845.
     */
    static int minutesOfDay(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    static boolean inDnd(Context c, long ms) {
        int m = minutesOfDay(ms);
        try {
            JSONArray a = dndWindows(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject w = a.getJSONObject(i);
                if (!w.optBoolean("on", true)) continue;
                int f = w.optInt("from", 1380), t = w.optInt("to", 360);
                // Example: with window 1380 to 360, minute 1410 (23:30) matches through m >= f,
                // and minute 120 (02:00) through m < t; minute 360 itself is outside, since the
                // end is exclusive.
                boolean in = (f <= t) ? (m >= f && m < t) : (m >= f || m < t);
                if (in) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** نهاية أبعد نافذة هدوء تحوي اللحظة ms (للتأجيل). */
    static long dndEndAfter(Context c, long ms) {
        int m = minutesOfDay(ms);
        long best = ms;
        try {
            JSONArray a = dndWindows(c);
            for (int i = 0; i < a.length(); i++) {
                JSONObject w = a.getJSONObject(i);
                if (!w.optBoolean("on", true)) continue;
                int f = w.optInt("from", 1380), t = w.optInt("to", 360);
                boolean in = (f <= t) ? (m >= f && m < t) : (m >= f || m < t);
                if (!in) continue;
                Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(ms);
                // The % 24 turns an end of 1440 into midnight instead of an invalid hour.
                cal.set(Calendar.HOUR_OF_DAY, (t / 60) % 24);
                cal.set(Calendar.MINUTE, t % 60);
                cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
                // Example: 23:30 inside 23:00 to 06:00 first sets today 06:00, which has already
                // passed, so it moves to tomorrow 06:00; at 02:00 the same day's 06:00 is still
                // ahead and is kept.
                if (cal.getTimeInMillis() <= ms) cal.add(Calendar.DAY_OF_YEAR, 1);
                // When windows overlap, the latest end wins, so the reminder clears all of them in
                // one step.
                if (cal.getTimeInMillis() > best) best = cal.getTimeInMillis();
            }
        } catch (Throwable ignored) {}
        return best;
    }

    /** يؤجل الوقت خارج نوافذ الهدوء (يتكرر/يقفز نوافذ متلاصقة). */
    static long adjustQuiet(Context c, long ms) {
        long t = ms;
        // Repeats so that a time pushed to the end of one window, landing inside an adjoining one,
        // moves again. It is capped at six hops and stops when no later end exists, so the loop
        // always ends. A time of 0 (nothing to schedule) stays 0.
        for (int i = 0; i < 6 && t > 0 && inDnd(c, t); i++) {
            long e = dndEndAfter(c, t);
            if (e <= t) break;
            t = e;
        }
        return t;
    }

    static void scheduleReview(Context c) {
        cancel(c, KIND_REVIEW, 0);
        // A review_at of 0 or any past time cancels without setting a new alarm.
        long at = p(c).getLong("review_at", 0);
        if (at <= System.currentTimeMillis()) return;
        setExact(c, at, pi(c, KIND_REVIEW, 0, p(c).getString("review_label", ""), at));
    }

    static void scheduleKhatma(Context c) {
        cancel(c, KIND_KHATMA, 0);
        if (!p(c).getBoolean("khatma_on", true)) return;
        // Example: 1260 gives 21:00; if 21:00 has passed today the alarm moves 24 hours ahead.
        int hm = p(c).getInt("khatma_hm", 21 * 60); // minutes after midnight, default 9 PM
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hm / 60);
        cal.set(Calendar.MINUTE, hm % 60);
        cal.set(Calendar.SECOND, 0);
        long at = cal.getTimeInMillis();
        // Seconds are zeroed but milliseconds remain from the current time, so the alarm fires
        // within a second after the minute.
        if (at <= System.currentTimeMillis()) at += 86_400_000L;
        setExact(c, at, pi(c, KIND_KHATMA, 0, "ورد الختمة", at));
    }

    /** جدولة تذكيرات مفكرة الأيام الخاصّة. */
    static void scheduleCalendar(Context c) {
        // All 62 slots are cleared first, so an event removed from the list stops firing even if
        // the list got shorter.
        for (int i = 0; i < 62; i++) cancel(c, KIND_CALENDAR, i);
        if (!p(c).getBoolean("calendar_on", true)) return;
        try {
            JSONArray arr = new JSONArray(p(c).getString("calendar_events", "[]"));
            for (int i = 0; i < arr.length() && i < 62; i++) {
                JSONObject e = arr.getJSONObject(i);
                // getLong throws when "at" is missing; the catch then ends the loop, so later
                // events in the list are not scheduled.
                long at = e.getLong("at");
                // Past events are skipped, but their index is still used so each event keeps its
                // own request code.
                if (at > System.currentTimeMillis())
                    setExact(c, at, pi(c, KIND_CALENDAR, i, e.getString("label"), at));
            }
        } catch (Exception ignored) {}
    }

    /** تذكير يومي بورد اليوم في وقت قابل للضبط. */
    static void scheduleDaily(Context c) {
        cancel(c, KIND_DAILY, 0);
        if (!p(c).getBoolean("daily_on", true)) return;
        Calendar cal = Calendar.getInstance();
        // 480 is 08:00; Calendar.DATE moves the alarm to tomorrow when that time has already
        // passed.
        int hm = p(c).getInt("daily_hm", 8 * 60);
        cal.set(Calendar.HOUR_OF_DAY, hm / 60);
        cal.set(Calendar.MINUTE, hm % 60);
        cal.set(Calendar.SECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DATE, 1);
        setExact(c, cal.getTimeInMillis(), pi(c, KIND_DAILY, 0, "ورد اليوم", cal.getTimeInMillis()));
    }

    // ==================== الاستيقاظ الذكي ====================
    // «ثابت» >> أقرب موعد قادم للوقت المضبوط، «فجر» >> أقرب فجر قادم من الجدول
    // المخزَّن مع الإزاحة بالدقائق.
    static long wakeNextAt(Context c) {
        long nowT = System.currentTimeMillis();
        if ("fajr".equals(p(c).getString("wake_mode", "fixed"))) {
            long t;
            try {
                JSONArray arr = new JSONArray(p(c).getString("prayer_times", "[]"));
                // -1 tells scheduleWake that no wake alarm can be placed.
                if (arr.length() == 0) return -1;
                JSONObject p = arr.getJSONObject(0);          // ← الفجر
                t = p.optLong("at", 0);
                if (t <= 0) return -1;
                // wake_off may be negative to wake before fajr. Example: fajr at 04:30 with offset
                // -15 gives 04:15.
                t += p(c).getInt("wake_off", 0) * 60000L;
            } catch (Throwable e) { return -1; }
            while (t <= nowT) t += 86400000L;
            // إن كان الوقت المخزَّن بعيداً في المستقبل يُعاد إلى أقرب يوم قادم.
            while (t - 86400000L > nowT) t -= 86400000L;
            return t;
        }
        // 360 is 06:00 in fixed mode.
        int hm = p(c).getInt("wake_hm", 360);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hm / 60);
        cal.set(Calendar.MINUTE, hm % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= nowT) cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis();
    }

    static void scheduleWake(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled before the wake_on check, so turning the setting off also removes
        // any alarm already set.
        try { am.cancel(pi(c, KIND_WAKE, 0, "", 0)); } catch (Throwable ignored) {}
        if (!p(c).getBoolean("wake_on", false)) return;
        long at = wakeNextAt(c);
        if (at <= 0) return;
        setAlarmClock(c, at, pi(c, KIND_WAKE, 0, "منبه الاستيقاظ", at), "منبه الاستيقاظ");
        // سجلّ بموعد منبّه الاستيقاظ المجدول.
        AdhanLog.add(c, "جُدول منبّه الاستيقاظ: "
                + new java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.US)
                        .format(new java.util.Date(at)));
    }

    // ==================== الأذكار اليومية ====================
    // الصباح: بعد الفجر + هامش. المساء: بعد العصر + هامش. النوم: وقت ثابت كل ليلة.
    // كلها تُؤجَّل خارج نوافذ الهدوء.
    static long prayerBase(Context c, int fallbackIdx, String prayerName) {
        try {
            JSONArray arr = new JSONArray(p(c).getString("prayer_times", "[]"));
            // 0 means no base time; nextDailyAt passes it on as 0 and the adhkar alarm is skipped.
            if (arr.length() == 0) return 0;
            // البحث بالاسم أولاً، ثم بالفهرس الاحتياطي.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.getJSONObject(i);
                // The name is matched first so the entry is still found if the list is in a
                // different order; otherwise the fallback index is used (0 for fajr, 2 for asr).
                if (prayerName.equals(p.optString("name", "")))
                    return p.optLong("at", 0);
            }
            if (fallbackIdx < arr.length()) return arr.getJSONObject(fallbackIdx).optLong("at", 0);
            return 0;
        } catch (Throwable e) { return 0; }
    }

    static long nextDailyAt(long base, int offsetMin) {
        long nowT = System.currentTimeMillis();
        // A base of 0 or less has nothing to schedule from and stays 0.
        if (base <= 0) return 0;
        // Example: base fajr at 04:30 with 30 minutes gives 05:00, moved forward one day at a time
        // until it is later than now.
        long t = base + offsetMin * 60000L;
        while (t <= nowT) t += 86400000L;
        return t;
    }

    static long nextClockAt(int hm) {
        Calendar cal = Calendar.getInstance();
        // (hm / 60) % 24 lets a value of 1440 or more wrap to the same minute after midnight
        // instead of an invalid hour.
        cal.set(Calendar.HOUR_OF_DAY, (hm / 60) % 24);
        cal.set(Calendar.MINUTE, hm % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long t = cal.getTimeInMillis();
        // Adding 24 hours in milliseconds gives the same clock time tomorrow except across a clock
        // change, where the time shifts by the change.
        if (t <= System.currentTimeMillis()) t += 86400000L;
        return t;
    }

    static void scheduleAdhkar(Context c) {
        // All three are cancelled before the on check, so switching adhkar off clears every adhkar
        // alarm.
        cancel(c, KIND_MORNING, 0);
        cancel(c, KIND_EVENING, 0);
        cancel(c, KIND_SLEEP, 0);
        if (!p(c).getBoolean("adhkar_on", true)) return;
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("MM-dd HH:mm",
                java.util.Locale.US);
        try {
            long fajr = prayerBase(c, 0, "الفجر");
            long asr = prayerBase(c, 2, "العصر");
            long morning = adjustQuiet(c, nextDailyAt(fajr,
                    p(c).getInt("adhkar_m_off", 30)));
            long evening = adjustQuiet(c, nextDailyAt(asr,
                    p(c).getInt("adhkar_e_off", 30)));
            // Example: the default 22:00 lies outside the default sleep window and is kept; a
            // sleep time of 23:30 would be moved to 06:00.
            long sleep = adjustQuiet(c, nextClockAt(p(c).getInt("sleep_hm", 22 * 60)));
            // A zero time, from missing prayer data, skips only that reminder; the other two are
            // still set.
            if (morning > 0) setAlarmClock(c, morning,
                    pi(c, KIND_MORNING, 0, "أذكار الصباح", morning), "أذكار الصباح");
            if (evening > 0) setAlarmClock(c, evening,
                    pi(c, KIND_EVENING, 0, "أذكار المساء", evening), "أذكار المساء");
            if (sleep > 0) setAlarmClock(c, sleep,
                    pi(c, KIND_SLEEP, 0, "أذكار النوم", sleep), "أذكار النوم");
            // سجلّ بمواعيد الأذكار المجدولة.
            AdhanLog.add(c, "جُدولت الأذكار: صباح "
                    + (morning > 0 ? fmt.format(new java.util.Date(morning)) : "—")
                    + "، مساء " + (evening > 0 ? fmt.format(new java.util.Date(evening)) : "—")
                    + "، نوم " + fmt.format(new java.util.Date(sleep)));
        } catch (Throwable e) {
            // Any error is recorded in the log instead of being thrown to the caller.
            AdhanLog.add(c, "تعذّرت جدولة الأذكار: " + e);
        }
    }

    /** نبضة دورية تقريبية كل 12 ساعة (أولها بعد 30 دقيقة) تُرسَل إلى PrayerReminderReceiver. */
    static void scheduleHeartbeat(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Request code 777 and its own action keep this PendingIntent apart from the per-kind
            // alarms built by pi().
            PendingIntent pi = PendingIntent.getBroadcast(c, 777,
                    new Intent(c, PrayerReminderReceiver.class)
                            .setAction("com.garvivex.sheikhi.HEARTBEAT"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelling first means repeated calls replace the repeating alarm instead of adding
            // another.
            am.cancel(pi);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 30 * 60_000L,
                    12 * 60 * 60_000L, pi);
        } catch (Throwable ignored) {}
    }

    /** ► منبّهات الذكر اليومية التي يضبطها المستخدم (حتى 12 منبّهاً). */
    static void scheduleCustom(Context c) {
        // All twelve slots are cleared first, so a removed or disabled alarm stops firing.
        for (int i = 0; i < 12; i++) cancel(c, KIND_CUSTOM, i);
        // ► إيقاف مؤقت: يلغي المنبّهات فقط دون حذف إعداداتها.
        if (p(c).getBoolean("pause_reminders", false)) return;
        try {
            JSONArray arr = new JSONArray(p(c).getString("dhikr_alarms", "[]"));
            for (int i = 0; i < arr.length() && i < 12; i++) {
                JSONObject a = arr.getJSONObject(i);
                if (!a.optBoolean("on", true)) continue;
                // الموعد اليومي القادم مؤجَّلاً خارج وقت الهدوء.
                long at = adjustQuiet(c, nextClockAt(a.optInt("hm", 8 * 60)));
                // The cat string is passed as the "prayer" label extra, so the receiver gets the
                // category; an empty cat is sent as the label while the unused display label falls
                // back to the word for dhikr.
                setAlarmClock(c, at, pi(c, KIND_CUSTOM, i, a.optString("cat", ""), at),
                        a.optString("cat", "ذكر"));
            }
        } catch (Throwable e) {
            AdhanLog.add(c, "تعذّرت جدولة منبّه الذكر: " + e);
        }
    }

    /** Re-create all schedules. */
    static void rescheduleAll(Context c) {
        // Each scheduler cancels its own alarms first, so this can run any number of times without
        // piling up alarms; schedulePrayers sets the wake alarm again in fajr mode, and that
        // second call replaces the first.
        scheduleWake(c);
        scheduleReview(c);
        schedulePrayers(c);
        scheduleDhikr(c, KIND_SALAWAT);
        scheduleDhikr(c, KIND_TASBIH);
        scheduleKhatma(c);
        scheduleDaily(c);
        scheduleCalendar(c);
        scheduleAdhkar(c);
        scheduleCustom(c);
        scheduleHeartbeat(c);
    }
}
