/*
 * Keeps a rolling diagnostic log of adhan and audio events in private preferences as one
 * newline-joined string. add prepends a timestamp to each entry, and get returns the whole string
 * or an empty one.
 */
package com.garvivex.sheikhi;

import android.content.Context;

/**
 * سجلّ تشخيصي مُصغَّر (آخر 25 سطراً) لأحداث الأذان والصوت.
 */
class AdhanLog {
    static synchronized void add(Context ctx, String line) {
        try {
            android.content.SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("adhan_log", Context.MODE_PRIVATE);
            String cur = sp.getString("log", "");
            String ts = new java.text.SimpleDateFormat("MM-dd HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date());
            String entry = ts + "  " + line;
            String[] lines = cur.isEmpty() ? new String[0] : cur.split("\n");
            StringBuilder sb = new StringBuilder();
            int from = Math.max(0, lines.length - 24);
            for (int i = from; i < lines.length; i++) sb.append(lines[i]).append('\n');
            sb.append(entry);
            sp.edit().putString("log", sb.toString()).apply();
        } catch (Throwable ignored) {}
    }

    static String get(Context ctx) {
        try {
            return ctx.getSharedPreferences("adhan_log", Context.MODE_PRIVATE).getString("log", "");
        } catch (Throwable e) { return ""; }
    }
}
