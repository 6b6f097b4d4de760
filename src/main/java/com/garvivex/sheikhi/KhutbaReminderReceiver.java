/*
 * Posts a weekly reminder notification and keeps the alarm behind it armed across reboots. A
 * boot-completed broadcast schedules a repeating alarm whose intent targets this same class with
 * no action, so every later firing falls through to the notification branch.
 */
package com.garvivex.sheikhi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class KhutbaReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // re-arm the weekly alarm
            try {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                        new Intent(ctx, KhutbaReminderReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Moves the calendar to Thursday 10:00:00 of the current week; if that moment has
                // already passed, the next line pushes it a week ahead so the first trigger lands
                // in the future.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0);
                if (c.getTimeInMillis() < System.currentTimeMillis()) c.add(Calendar.WEEK_OF_YEAR, 1);
                // Inexact delivery lets the system shift the firing time, while the seven-day
                // interval keeps it on the same weekday.
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pi);
            } catch (Exception ignore) {}
            return;
        }
        // fired by the weekly alarm → post notification
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String ch = "khutba-weekly";
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(ch, "تذكير خطبة الجمعة", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, ch) : new Notification.Builder(ctx);
            b.setContentTitle("خطبة الجمعة جاهزة").setContentText("افتح شيخي وراجع خطبة هذا الأسبوع وحضّرها قبل الغد")
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentIntent(open)
                    .setAutoCancel(true);
            // setTimeoutAfter exists only from API 26, so the expiry alarm scheduled below is the
            // only auto-dismissal on older devices.
            if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(NotificationExpiry.duration(ctx));
            // The same id goes to NotificationExpiry.schedule so its alarm cancels exactly this
            // notification, and a repost with this id replaces the previous one.
            nm.notify(42, b.build());
            NotificationExpiry.schedule(ctx, 42);
        } catch (Exception ignore) {}
    }
}
