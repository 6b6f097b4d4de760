package com.garvivex.sheikhi;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Dismisses a notification a few minutes after it shows (user setting). 0 = stays until tapped/swiped. */
public class NotificationExpiry extends BroadcastReceiver {

    static long duration(Context ctx) {
        // The default is 3 minutes, and zero or negative disables expiry. For example, 5 gives
        // 300,000 ms.
        int mins = ReminderScheduler.p(ctx).getInt("notification_minutes", 3);
        return mins > 0 ? mins * 60_000L : 0;
    }

    /** Schedule cancellation of this notification n minutes from now (no-op when set to "never"). */
    static void schedule(Context ctx, int notifId) {
        // The request code is the notification id, so each id has one expiry alarm and
        // rescheduling cancels the earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, notifId,
                new Intent(ctx, NotificationExpiry.class).putExtra("id", notifId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        long dur = duration(ctx);
        // The elapsed-realtime base ignores wall-clock changes, and allow-while-idle lets the
        // alarm fire during Doze.
        if (dur > 0) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + dur, pi);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // Without an id extra the value is -1 and nothing is cancelled.
        int id = intent.getIntExtra("id", -1);
        // Never reap the adhan notification (id 1000) while the adhan is still marked as running,
        // so its stop button stays available while sound plays.
        if (id == 1000 && ReminderScheduler.p(ctx).getBoolean("adhan_running", false)) {
            AdhanLog.add(ctx, "انتهت مدة الإشعار والأذان لسه شغّال: سبته يكمل");
            return;
        }
        if (id >= 0) ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
