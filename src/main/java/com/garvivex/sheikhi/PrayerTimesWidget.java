/*
 * Fills a home-screen widget with up to five prayer times from the JSON timetable cached in
 * ReminderScheduler.p under "prayer_times", highlighting the next one. onUpdate and any other
 * caller go through refresh, which reads the first five entries with a positive "at" time, rolls
 * stale ones forward by whole days, picks the earliest upcoming one and pushes one RemoteViews per
 * placed widget.
 */
package com.garvivex.sheikhi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prayer-times home-screen widget: up to five prayers from the timetable cached in prefs,
 * with the next one highlighted.
 */
public class PrayerTimesWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) { refresh(ctx); }

    /** Repaint every placed widget from the cached timetable. Safe to call anytime. */
    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerTimesWidget.class));
            // With no widgets placed, the cache is never parsed.
            if (ids == null || ids.length == 0) return;
            // Roll each cached prayer time forward to its next upcoming occurrence, so a prayer
            // that already passed shows the next day's time instead of a stale one.
            JSONArray arr = new JSONArray(ReminderScheduler.p(ctx).getString("prayer_times", "[]"));
            long now = System.currentTimeMillis();
            String[] names = new String[5]; long[] times = new long[5]; int n = 0;
            for (int i = 0; i < arr.length() && n < 5; i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.optLong("at", 0);
                if (at <= 0) continue;
                while (at < now - 3600_000L) at += 86_400_000L;   // previous-day cache → next occurrence
                names[n] = o.optString("name", ""); times[n] = at; n++;
            }
            int next = -1; long nextAt = Long.MAX_VALUE;
            // Picks the earliest time not before now, so a prayer passed within the last hour is
            // shown but never highlighted; next stays -1 when nothing is upcoming.
            for (int i = 0; i < n; i++) if (times[i] >= now && times[i] < nextAt) { nextAt = times[i]; next = i; }
            int[] nameIds = {R.id.w_name0, R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4};
            int[] timeIds = {R.id.w_time0, R.id.w_time1, R.id.w_time2, R.id.w_time3, R.id.w_time4};
            for (int id : ids) {
                RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
                v.setTextViewText(R.id.w_title, n > 0 ? "شيخي — مواقيت الصلاة" : "شيخي — افتح التطبيق لتحديث المواقيت");
                for (int j = 0; j < 5; j++) {
                    if (j < n) {
                        v.setTextViewText(nameIds[j], names[j]);
                        v.setTextViewText(timeIds[j], fmt(times[j]));
                        int col = j == next ? 0xFFE6C95C : 0xFFE8E2D2;          // next prayer gold
                        v.setTextColor(nameIds[j], col);
                        v.setTextColor(timeIds[j], col);
                    } else { v.setTextViewText(nameIds[j], ""); v.setTextViewText(timeIds[j], ""); }
                }
                v.setTextViewText(R.id.w_next, next >= 0 ? ("القادمة: " + names[next] + " " + fmt(times[next])) : "");
                PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                v.setOnClickPendingIntent(R.id.widget_root, open);
                mgr.updateAppWidget(id, v);
            }
        } catch (Throwable ignore) {}
    }

    static String fmt(long ms) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // Converts to a 12-hour clock: 13:05 gives 1:05 with the second suffix, 00:07 gives 12:07
        // with the first suffix used for hours before 12.
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        return h12 + ":" + (m < 10 ? "0" + m : "" + m) + " " + (h < 12 ? "ص" : "م");
    }
}
