package com.garvivex.sheikhi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

/**
 * منبّه الاستيقاظ: خدمة أمامية تشغّل صوت المنبّه الافتراضي مرة واحدة على قناة المنبّه،
 * ثم تُبقي الإشعار عادياً وتتوقف.
 */
public class WakeService extends Service {
    private MediaPlayer mediaPlayer;

    @Override public IBinder onBind(Intent intent) { return null; }

    private Notification build(boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(this, 1900,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, ReminderScheduler.CH_PRAYER_ALERTS)
                : new Notification.Builder(this);
        return b.setContentTitle("منبّه الاستيقاظ")
                .setContentText("حان وقت الاستيقاظ")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentIntent(open)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(1900, build(true), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1900, build(true));
            }
            AdhanLog.add(this, "منبّه الاستيقاظ: ظهر الإشعار (foreground) ✓");
        } catch (Throwable t) {
            AdhanLog.add(this, "منبّه الاستيقاظ: فشل startForeground: " + t);
            finish();
            return START_NOT_STICKY;
        }
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mediaPlayer.setOnCompletionListener(mp -> {
                AdhanLog.add(this, "منبّه الاستيقاظ: انتهى الصوت ✓");
                finish();
            });
            mediaPlayer.setOnErrorListener((mp, w, e) -> {
                AdhanLog.add(this, "منبّه الاستيقاظ: خطأ " + w + "/" + e);
                finish();
                return true;
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            AdhanLog.add(this, "منبّه الاستيقاظ: بدأ التشغيل");
        } catch (Throwable t) {
            AdhanLog.add(this, "منبّه الاستيقاظ: تعذّر تشغيل الصوت " + t);
            finish();
        }
        return START_NOT_STICKY;
    }

    /** يوقف الصوت ويُبقي الإشعار عادياً (غير مستمر) ثم يُنهي الخدمة. */
    private void finish() {
        try {
            if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        } catch (Throwable ignored) {}
        try {
            stopForeground(STOP_FOREGROUND_DETACH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1900, build(false));
        } catch (Throwable ignored) {}
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
