/*
 * Turns alarm, boot, clock-change, heartbeat and test broadcasts into user-facing notifications or
 * service starts. The action is checked first. Only the four system and app actions are handled by
 * calling ReminderScheduler directly. Everything else is treated as an alarm whose "kind", "idx",
 * "prayer" and "at" extras choose a branch, and most branches re-arm their own next alarm before
 * returning. Every post goes through notifyAdhkar, which checks the system notification
 * permission, records the last post, folds prayer and dhikr ids into shared group ids, and links
 * the card to MainActivity.
 */
package com.garvivex.sheikhi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows prayer/adhkar/daily-wird notifications and re-arms the next occurrence where due. */
public class PrayerReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            String action = intent.getAction();
            // The log line records the action, or the kind and prayer extras when the intent
            // carries no action, as scheduled alarms do.
            AdhanLog.add(ctx, "المستقبِل: " + (action != null ? action : "نوع=" + intent.getIntExtra("kind", -1) + " " + intent.getStringExtra("prayer")));
            // Test notification
            if ("com.garvivex.sheikhi.TESTNOTIF".equals(action)) {
                ReminderScheduler.createChannels(ctx);
                // Id 1999 lies outside the 1000–1299 and 3000–3099 ranges that notifyAdhkar folds
                // together, so the test card neither replaces nor cancels any prayer card.
                notify(ctx, 1999, "prayer-alerts-v2", "اختبار الإشعارات", "لو وصلتك هذه الرسالة فإشعارات شيخي تعمل — الحمد لله");
                // record when the test notification was posted
                try { ReminderScheduler.p(ctx).edit().putLong("test_notif_at", System.currentTimeMillis()).apply(); } catch (Throwable ig) { /* best-effort */ }
                // Returning here keeps a test broadcast from also running the alarm branches
                // below.
                return;
            }
            if ("com.garvivex.sheikhi.HEARTBEAT".equals(action)) {
                ReminderScheduler.createChannels(ctx);
                ReminderScheduler.rescheduleAll(ctx); // periodic re-anchoring of all alarms
                return;
            }
            // Boot, the two quick-boot power-on actions and a package update all rebuild the
            // channels and every alarm, because none of the reminder alarms are left to fire after
            // these events.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    || "android.intent.action.QUICKBOOT_POWERON".equals(action) || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
                ReminderScheduler.createChannels(ctx);
                ReminderScheduler.rescheduleAll(ctx);
                return;
            }
            if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // real time/timezone jump: re-anchor every alarm to the new clock
                ReminderScheduler.rescheduleAll(ctx);
                return;
            }
            // alarm-driven reminder
            int kind = intent.getIntExtra("kind", 0);
            // Missing extras default to 0. For prayer-based kinds, idx 0 is the one that
            // fajr_quiet applies to, and idx also offsets every prayer notification id.
            int idx = intent.getIntExtra("idx", 0);
            String prayer = intent.getStringExtra("prayer");
            // An absent or empty prayer name falls back to a generic word, so titles and log lines
            // never read "null".
            if (prayer == null || prayer.isEmpty()) prayer = "الصلاة";
            // A missing "at" extra reads as 0, which turns off the one-day re-arm at the end of
            // the method.
            long slot = intent.getLongExtra("at", 0);
            // Channels are created before any branch posts, so on API 26+ the channel-bound
            // builder in notifyAdhkar finds its channel.
            ReminderScheduler.createChannels(ctx);
            // The wake kind runs before the pause check, so paused reminders do not silence the
            // wake alarm.
            if (kind == ReminderScheduler.KIND_WAKE) {
                // wake-up alarm: run the foreground wake service, then re-arm the wake alarm
                AdhanLog.add(ctx, "المنبّه: وصل وقت الاستيقاظ");
                try {
                    android.content.Intent wk = new android.content.Intent(ctx, WakeService.class);
                    // API 26+ needs startForegroundService for a service started from the
                    // background; older releases use startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ctx.startForegroundService(wk);
                    } else {
                        ctx.startService(wk);
                    }
                } catch (Throwable e) {
                    AdhanLog.add(ctx, "المنبّه: رفض النظام الخدمة " + e);
                    // If the system refuses the service, the fallback notification with id 1900
                    // still tells the user it is time to wake.
                    notify(ctx, 1900, "prayer-alerts-v2", "منبّه الاستيقاظ", "حان وقت الاستيقاظ");
                }
                // scheduleWake runs whether or not the service started, so one refusal does not
                // stop later wake alarms.
                ReminderScheduler.scheduleWake(ctx);
                return;
            }
            // The calendar branch uses the "prayer" extra as the event text, and the returned
            // store's "calendar_on" flag defaults to enabled. It returns without re-arming.
            if (kind == ReminderScheduler.KIND_CALENDAR) {
                // calendar reminder, shown only when enabled and not paused
                if (ReminderScheduler.p(ctx).getBoolean("calendar_on", true) && !ReminderScheduler.p(ctx).getBoolean("pause_reminders", false))
                    notify(ctx, 1800, "wird-khatma", "تذكير التقويم", prayer + " — التاريخ الهجري تقديري، اتبع إعلان بلدك");
                return;
            }
            // scheduleDaily at the end runs even when daily_on is off or reminders are paused, so
            // the chain of alarms keeps going while nothing is shown.
            if (kind == ReminderScheduler.KIND_DAILY) {
                // daily wird: today's entry from the bundled list, or a generic line
                if (ReminderScheduler.p(ctx).getBoolean("daily_on", true) && !ReminderScheduler.p(ctx).getBoolean("pause_reminders", false)) {
                    String wird = "افتح شيخي واقرأ ورد اليوم من القرآن الكريم";
                    // The bundled asset is read in 4096-byte chunks until read returns 0 or less,
                    // then decoded as UTF-8 text.
                    try (InputStream in = ctx.getAssets().open("data/daily-wird.json")) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                        // DAY_OF_YEAR starts at 1, so on 1 January element 1, the second entry, is
                        // used. A bad index or bad JSON throws and leaves the generic line in
                        // place.
                        wird = new JSONArray(buf.toString("UTF-8")).getString(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                    } catch (Exception ignored) {
                        // keep the generic line
                    }
                    notify(ctx, 1700, "wird-khatma", "ورد اليوم", wird);
                }
                ReminderScheduler.scheduleDaily(ctx);
                return;
            }
            // Paused: skip the reminder and re-anchor all alarms
            if (ReminderScheduler.p(ctx).getBoolean("pause_reminders", false)) {
                // Pause is checked only after the wake, calendar and daily kinds, which handle
                // pause themselves. Every later kind is skipped here, and rescheduleAll runs
                // instead of that kind's own re-arm.
                ReminderScheduler.rescheduleAll(ctx);
                return;
            }
            if (kind == ReminderScheduler.KIND_CUSTOM) { // user-defined dhikr alarm
                try {
                    // "dhikr_alarms" holds a JSON array of user alarms, and idx chooses one. An
                    // index out of range posts nothing.
                    JSONArray alarms = new JSONArray(ReminderScheduler.p(ctx).getString("dhikr_alarms", "[]"));
                    if (idx >= 0 && idx < alarms.length()) {
                        JSONObject alarm = alarms.getJSONObject(idx);
                        String cat = alarm.optString("cat", "");
                        // The entry must be on, which defaults to true, and must have a non-empty
                        // "cat". For example, idx 3 posts id 2103, with cat as both the title and
                        // the "adhkar" extra the activity receives.
                        if (alarm.optBoolean("on", true) && cat.length() > 0)
                            notifyAdhkar(ctx, idx + 2100, "adhkar-reminders-v2", cat, "حان وقت الذكر — اضغط لتقرأه في شيخي", cat);
                    }
                } catch (Throwable ignored) {}
                // scheduleCustom runs even if the stored JSON failed to parse, because that
                // failure is swallowed just above.
                ReminderScheduler.scheduleCustom(ctx);
                return;
            }
            if (kind == ReminderScheduler.KIND_MORNING || kind == ReminderScheduler.KIND_EVENING || kind == ReminderScheduler.KIND_SLEEP) {
                // With adhkar turned off, the next adhkar alarm is still armed, so turning the
                // setting back on needs no rescheduling.
                if (!ReminderScheduler.p(ctx).getBoolean("adhkar_on", true)) {
                    ReminderScheduler.scheduleAdhkar(ctx);
                    return;
                }
                String body;
                String title;
                if (kind == ReminderScheduler.KIND_MORNING) { title = "أذكار الصباح"; body = "ابدأ يومك بأذكار الصباح — اضغط لتقرأها في شيخي"; }
                else if (kind == ReminderScheduler.KIND_EVENING) { title = "أذكار المساء"; body = "حان وقت أذكار المساء — اضغط لتقرأها في شيخي"; }
                else { title = "أذكار النوم"; body = "قبل أن تنام: أذكار النوم — اضغط لتقرأها في شيخي"; }
                // The id is 2000 plus the kind. The category extra sends sleep reminders to the
                // sleep collection and both morning and evening to the shared morning/evening
                // collection.
                notifyAdhkar(ctx, 2000 + kind, "adhkar-reminders-v2", title, body, kind == ReminderScheduler.KIND_SLEEP ? "أذكار النوم" : "أذكار الصباح والمساء");
                ReminderScheduler.scheduleAdhkar(ctx);
                return;
            }
            if (kind == ReminderScheduler.KIND_SALAWAT || kind == ReminderScheduler.KIND_TASBIH) {
                String[] pool = (kind == ReminderScheduler.KIND_SALAWAT) ? ReminderScheduler.SALAWAT : ReminderScheduler.TASBIH;
                String key = (kind == ReminderScheduler.KIND_SALAWAT) ? "salawat_idx" : "tasbih_idx";
                // A stored counter per pool rotates the text. For example, with a pool of 5 and a
                // counter of 7, entry 2 is shown and 8 is stored.
                int i = ReminderScheduler.p(ctx).getInt(key, 0);
                String body = pool[i % pool.length];
                ReminderScheduler.p(ctx).edit().putInt(key, i + 1).apply();
                // Id 3000 plus the kind falls in the 3000 group when the kind is below 100, so a
                // new salawat or tasbih card replaces the previous one.
                notify(ctx, 3000 + kind, "dhikr-reminders", kind == ReminderScheduler.KIND_SALAWAT ? "الصلاة على النبي ﷺ" : "تذكير بالذكر", body);
                ReminderScheduler.scheduleDhikr(ctx, kind);
                return;
            }
            // The review branch returns before the one-day re-arm, so this kind is never re-armed
            // from here.
            if (kind == ReminderScheduler.KIND_REVIEW) { // review nudge
                int due = ReminderScheduler.p(ctx).getInt("review_due", 0);
                String fav = ReminderScheduler.p(ctx).getString("review_label", "");
                String body;
                // For example, review_due 3 with label "X" gives the count sentence followed by "—
                // منها: X".
                if (due > 0) body = "عندك " + due + " مراجعة مستحقة اليوم";
                else body = "حان موعد مراجعة ما حفظته";
                if (fav != null && fav.length() > 0) body = body + " — منها: " + fav;
                notify(ctx, 1500, "review-reminders", "مراجعة مستحقة", body);
                return;
            }
            if (kind == ReminderScheduler.KIND_KHATMA) { // daily khatma nudge, skipped once today's pages are logged
                // "khatma_last" defaults to -1, so the nudge shows until a day at least equal to
                // localDay() is stored. There is no return, so control reaches the one-day re-arm
                // below.
                if (ReminderScheduler.p(ctx).getLong("khatma_last", -1) < ReminderScheduler.localDay())
                    notify(ctx, 1600, "wird-khatma", "ورد الختمة اليومي",
                            "لم تسجّل صفحات اليوم في ختمتك — صفحة واحدة تقرّبك من الختمة بإذن الله");
            }
            if (kind == ReminderScheduler.KIND_ADHAN) { // prayer time reached
                AdhanLog.add(ctx, "المنبّه: وصل وقت " + prayer);
                // The per-prayer mode picks the branch. Mode 2 posts nothing unless social mute is
                // active, mode 1 only vibrates, and any other value starts the adhan service.
                int mode = ReminderScheduler.p(ctx).getInt("adhan_mode_" + idx, 0);
                // Fajr quiet (default on): a quiet notification instead of the adhan
                boolean quietFajr = (idx == 0) && ReminderScheduler.p(ctx).getBoolean("fajr_quiet", true);
                // Quiet hours: no adhan audio, silent notification (vibration if enabled)
                boolean inDnd = ReminderScheduler.inDnd(ctx, System.currentTimeMillis()) && !ReminderScheduler.dndExcept(ctx, idx);
                // "adhan_mute_until" is an epoch-millisecond deadline, and mute is active while it
                // lies in the future.
                boolean socialMute = ReminderScheduler.p(ctx).getLong("adhan_mute_until", 0) > System.currentTimeMillis();
                if (inDnd) {
                    boolean vib = ReminderScheduler.dndVibrate(ctx);
                    AdhanLog.add(ctx, "وقت الهدوء: " + (vib ? "اهتزاز" : "إشعار صامت") + " لصلاة " + prayer);
                    // The pattern waits 0 ms, vibrates 400 ms, pauses 200 ms and vibrates 400 ms
                    // again. A repeat index of -1 plays it once.
                    if (vib) { try { Vibrator vz = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); if (vz != null) vz.vibrate(new long[]{0, 400, 200, 400}, -1); } catch (Throwable ignored) {} }
                    notify(ctx, 1000 + idx, "prayer-quiet-v1", "حان الآن وقت صلاة " + prayer, "حي على الصلاة — وقت الهدوء");
                } else if (quietFajr) {
                    AdhanLog.add(ctx, "الفجر: إشعار هادئ بدل منبّه الأذان");
                    notify(ctx, 1000 + idx, "prayer-alerts-v2", "حان الآن وقت صلاة الفجر", "حي على الصلاة — حي على الفلاح");
                } else if (mode != 2 && "short".equals(ReminderScheduler.p(ctx).getString("adhan_style", "full"))) {
                    // style "short": only a takbir notification instead of the adhan service
                    AdhanLog.add(ctx, "إشعار الأذان القصير: الله أكبر الله أكبر");
                    // The short style replaces the audio service with a takbir card, but a prayer
                    // whose mode is 2 is never reached here and still posts nothing.
                    notify(ctx, 1000 + idx, "prayer-alerts-v2", "الله أكبر الله أكبر", "حان الآن وقت صلاة " + prayer + " — الله أكبر الله أكبر، لا إله إلا الله");
                } else if (mode == 2 && !socialMute) {
                    AdhanLog.add(ctx, "الأذان مُعطّل لهذه الصلاة، لا إشعار");
                } else if (mode != 2 && !socialMute && mode != 1) {
                    // start the adhan service
                    try {
                        // The prayer name is passed to the service. If the start is refused, the
                        // catch posts a card on the "adhan-v3" channel so the prayer time is still
                        // shown.
                        android.content.Intent svc = new android.content.Intent(ctx, AdhanService.class).putExtra("prayer", prayer);
                        if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc); else ctx.startService(svc);
                        AdhanLog.add(ctx, "المنبّه: تم طلب تشغيل الخدمة");
                    } catch (Throwable svcFail) {
                        AdhanLog.add(ctx, "المنبّه: رفض النظام تشغيل الخدمة: " + svcFail + " (إشعار صامت بدل الصوت)");
                        // service refused: fall back to a notification
                        notify(ctx, 1000 + idx, "adhan-v3", "حان الآن وقت صلاة " + prayer, "حي على الصلاة — لا تنسَ أذكار ما بعد الأذان");
                    }
                } else {
                    // Control reaches here with mode 1 and no social mute, or with social mute
                    // active and any mode.
                    AdhanLog.add(ctx, socialMute ? "وضع الصامت (اجتماع) مفعّل، إشعار بدون صوت" : "اهتزاز فقط لهذه الصلاة");
                    if (mode != 2) {
                        try {
                            Vibrator vz = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                            boolean ringer = ((android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != android.media.AudioManager.RINGER_MODE_SILENT;
                            // The device vibrates only without social mute and only when the
                            // ringer is not in silent mode. With mode 2 under mute, only the card
                            // with the mute note is posted.
                            if (vz != null && !socialMute && ringer) vz.vibrate(new long[]{0, 400, 200, 400}, -1);
                        } catch (Throwable ignored) {}
                    }
                    notify(ctx, 1000 + idx, "prayer-alerts-v2", "حان الآن وقت صلاة " + prayer, "حي على الصلاة" + (socialMute ? " (الصامت مفعّل)" : ""));
                }
            } else if (kind == ReminderScheduler.KIND_PRE) { // pre-prayer heads-up
                // The heads-up is audible only when nothing makes this prayer quiet. Unlike the
                // adhan branch, any non-zero mode counts as quiet here.
                AdhanLog.add(ctx, "تنبيه قبل صلاة " + prayer);
                boolean socialMute1 = ReminderScheduler.p(ctx).getLong("adhan_mute_until", 0) > System.currentTimeMillis();
                int mode1 = ReminderScheduler.p(ctx).getInt("adhan_mode_" + idx, 0);
                boolean inDnd1 = ReminderScheduler.inDnd(ctx, System.currentTimeMillis()) && !ReminderScheduler.dndExcept(ctx, idx);
                boolean quietNow1 = socialMute1 || mode1 != 0 || inDnd1 || (idx == 0 && ReminderScheduler.p(ctx).getBoolean("fajr_quiet", true));
                // audible warning via the service; otherwise a notification
                boolean warned = false;
                // Only idx 0 to 4 may start the service, which receives the index as the "pre"
                // extra. For example, idx 1 with mode 0 starts it with pre=1.
                if (!quietNow1 && idx >= 0 && idx < 5) {
                    try {
                        android.content.Intent w = new android.content.Intent(ctx, AdhanService.class).putExtra("prayer", prayer).putExtra("pre", idx);
                        if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(w); else ctx.startService(w);
                        warned = true;
                    } catch (Throwable e) { AdhanLog.add(ctx, "تعذّر تشغيل صوت التنبيه: " + e); }
                }
                // A card with id 1100+idx is posted only if the service was not started, using the
                // quiet channel during quiet hours.
                if (!warned) notify(ctx, 1100 + idx, inDnd1 ? "prayer-quiet-v1" : "prayer-alerts-v2", "تنبيه قبل الصلاة", "اقتربت صلاة " + prayer);
            } else if (kind == ReminderScheduler.KIND_IQAMA) { // iqama time
                // The iqama card uses id 1200+idx and picks its channel by the same quiet-hours
                // rule.
                notify(ctx, 1200 + idx, ReminderScheduler.inDnd(ctx, System.currentTimeMillis()) && !ReminderScheduler.dndExcept(ctx, idx) ? "prayer-quiet-v1" : "prayer-alerts-v2", "إقامة الصلاة", "حان الآن موعد إقامة صلاة " + prayer + " — تقبّل الله منا ومنكم");
            }
            // After an adhan, schedulePrayers and the widget refresh each run in their own try
            // block, so a failure in one does not stop the other.
            if (kind == ReminderScheduler.KIND_ADHAN) { try { ReminderScheduler.schedulePrayers(ctx); } catch (Throwable ig) { /* best-effort */ } try { PrayerTimesWidget.refresh(ctx); } catch (Throwable ig) { /* best-effort */ } }
            if (kind != ReminderScheduler.KIND_ADHAN && slot > 0) {
                // Other kinds that reach here, such as khatma, pre and iqama, are re-armed a fixed
                // 86,400,000 ms after their own slot, so a slot of T ms comes back at
                // T+86,400,000.
                long next = slot + 86400000L;
                ReminderScheduler.setExact(ctx, next, ReminderScheduler.pi(ctx, kind, idx, prayer, next));
            }
        } catch (Exception ignored) {
            // Must NEVER crash the alarm thread
        }
    }

    /**
     * Posts without a category, so the tapped card opens MainActivity with no "adhkar" extra.
     */
    private void notify(Context ctx, int id, String channel, String title, String text) {
        notifyAdhkar(ctx, id, channel, title, text, null);
    }

    /**
     * The category, when it is not null, becomes the "adhkar" extra of the tap intent. Any
     * exception is swallowed, so a failed post never reaches the caller.
     */
    private void notifyAdhkar(Context ctx, int id, String channel, String title, String text, String category) {
        try {
            android.app.NotificationManager nmRef = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // log when the system settings block the app's notifications, since nothing would show otherwise
            boolean osAllowed = true; try { osAllowed = nmRef.areNotificationsEnabled(); } catch (Throwable ignored) {}
            // Returns before recording last_notif_at, so that field only reflects posts that got
            // past the permission check.
            if (!osAllowed) { AdhanLog.add(ctx, "الإشعارات مقفولة من إعدادات النظام — لم يظهر: " + title); return; }
            // record the last post time and title
            try { ReminderScheduler.p(ctx).edit().putLong("last_notif_at", System.currentTimeMillis()).putString("last_notif_title", title).apply(); } catch (Throwable ignored) {}
            // prayer and dhikr notifications share one id per group; other cards of the group are cancelled
            int closeBase = id >= 1000 && id < 1300 ? 1000 : (id >= 3000 && id < 3100 ? 3000 : -1);
            // Ids 1000–1299 post as 1000 and ids 3000–3099 post as 3000, so a newer prayer or
            // dhikr card replaces the older one in place. For example, iqama 1203 becomes 1000.
            if (closeBase > 0) id = closeBase;
            // Other live cards with ids from the base up to the base plus 299 are cancelled. This
            // covers 1000–1299 and 3000–3299.
            if (closeBase > 0) { try { for (android.service.notification.StatusBarNotification live : nmRef.getActiveNotifications()) { int li = live.getId(); if (li != id && li >= closeBase && li < closeBase + 300) nmRef.cancel(li); } } catch (Exception ignored) {} }
            android.content.Intent open = new android.content.Intent(ctx, MainActivity.class);
            if (category != null) open.putExtra("adhkar", category);
            // The final id is also the request code, so each group keeps one PendingIntent, and
            // FLAG_UPDATE_CURRENT puts the latest category extra on it.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // channel-bound builder on 26+, legacy builder below
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, channel)
                    : new Notification.Builder(ctx);
            // Before API 26 there are no channels, so high priority and the default sound,
            // vibration and lights are set on the builder instead.
            if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL); // pre-channel API: alert as before
            long exp = NotificationExpiry.duration(ctx); // auto-dismiss after the configured duration, if any
            // The timeout is applied only on API 26+ and only for a positive duration.
            // NotificationExpiry.schedule is still called with the final id on every post.
            if (Build.VERSION.SDK_INT >= 26 && exp > 0) b.setTimeoutAfter(exp);
            NotificationExpiry.schedule(ctx, id);
            Notification n = b
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            // Posting under the folded id replaces any card already shown with that id.
            nmRef.notify(id, n);
        } catch (Exception ignored) {
        }
    }
}
