/*
 * Stores each alarm as a JSON string under its id in the private "native_alarms" preferences, and
 * arms it with AlarmManager.setAlarmClock so that its PendingIntent starts AlarmRingService. The
 * intent's data URI, alarm:<id>, gives every id its own PendingIntent slot: armAt overwrites that
 * slot and cancel finds it, while the ringing details travel as extras. save and remove touch only
 * the stored entries, and arm, armAt and cancel touch only AlarmManager, so a caller changing an
 * alarm does both.
 */
package com.zenvinor.fmu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;

import java.util.Calendar;

/** 鬧鐘以 id 存在 SharedPreferences，時間到由 AlarmManager 直接啟動 AlarmRingService。 */
final class AlarmScheduler {

    static final String PREFS = "native_alarms";

    static boolean canScheduleExact(Context ctx) {
        // Before Android S, exact alarms need no user grant, so this answers true without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ctx.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void save(Context ctx, String id, int hh, int mm, int mask, String label, String filePath,
                     boolean enabled, boolean maxVol) {
        // AlarmRingService reads hh, mm and mask back from this JSON to re-arm or disable after a
        // ring.
        JSObject a = new JSObject().put("hh", hh).put("mm", mm).put("mask", mask).put("label", label)
            .put("filePath", filePath).put("enabled", enabled).put("maxVol", maxVol);
        prefs(ctx).edit().putString(id, a.toString()).apply();
    }

    static void remove(Context ctx, String id) {
        prefs(ctx).edit().remove(id).apply();
    }

    /** The next hh:mm still to come, on a day whose bit is set when mask is not 0 (bit 0 = Sunday). */
    static void arm(Context ctx, String id, int hh, int mm, int mask, String label, String filePath,
                    boolean maxVol) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Moves forward one day while the time is not strictly later than now, or while mask is
        // set and that weekday's bit is clear. DAY_OF_WEEK − SUNDAY maps Sunday to bit 0 and
        // Saturday to bit 6. Example: mask 2 (Monday), called Sunday 08:00 for 07:00 → Sunday
        // 07:00 is past → Monday 07:00, bit 1 set, done. With mask 0 the first future hh:mm wins.
        while (c.getTimeInMillis() <= System.currentTimeMillis()
            || (mask != 0 && (mask & (1 << (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) == 0)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        armAt(ctx, id, c.getTimeInMillis(), label, filePath, maxVol);
    }

    /** One PendingIntent per id, so arming an id again replaces its alarm. */
    static void armAt(Context ctx, String id, long at, String label, String filePath, boolean maxVol) {
        Intent i = ringIntent(ctx, id)
            .putExtra("id", id).putExtra("label", label).putExtra("filePath", filePath).putExtra("maxVol", maxVol);
        ctx.getSystemService(AlarmManager.class)
            .setAlarmClock(new AlarmManager.AlarmClockInfo(at, null), pending(ctx, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    static void cancel(Context ctx, String id) {
        // FLAG_NO_CREATE gives null when no PendingIntent matches. Matching compares the intent's
        // component and data but not its extras, so a bare ringIntent finds the armed one.
        PendingIntent pi = pending(ctx, ringIntent(ctx, id), PendingIntent.FLAG_NO_CREATE);
        if (pi == null) return;
        ctx.getSystemService(AlarmManager.class).cancel(pi);
        // Cancelling the PendingIntent itself makes later NO_CREATE lookups return null and turns
        // its leftover copies inert.
        pi.cancel();
    }

    private static Intent ringIntent(Context ctx, String id) {
        // Request code 0 is shared by every id, so this per-id data URI is what keeps their
        // PendingIntents apart.
        return new Intent(ctx, AlarmRingService.class).setData(Uri.fromParts("alarm", id, null));
    }

    private static PendingIntent pending(Context ctx, Intent i, int flags) {
        // Android S and later require a mutability flag. FLAG_UPDATE_CURRENT still lets armAt
        // replace the extras of an existing slot.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        // From O on, a background start must go through a foreground-service PendingIntent, which
        // is why AlarmRingService calls startForeground.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? PendingIntent.getForegroundService(ctx, 0, i, flags)
            : PendingIntent.getService(ctx, 0, i, flags);
    }
}
