/*
 * Rings one stored alarm from a foreground service. AlarmManager starts it with id, label,
 * filePath and maxVol extras. A start that passes the stored-entry check keeps those fields, shows
 * an ongoing notification, loops the file on the alarm stream and opens MainActivity with the
 * alarm's extras. It then re-arms the alarm or disables it. A later start carrying an "action"
 * extra reaches the same instance and stops it; for "snooze" it first re-arms the kept id through
 * AlarmScheduler.armAt.
 */
package com.zenvinor.fmu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

/** 響鈴並打開 App；"action" 為 "stop" 時停止，"snooze" 時停止並在 SNOOZE_MS 後再響。 */
public class AlarmRingService extends Service {

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    static final long SNOOZE_MS = 5 * 60 * 1000L;

    /**
     * These fields are set only by a start that found a stored entry, so a null id means this
     * instance has not rung anything yet.
     */
    private MediaPlayer player;
    private String id, label, filePath;
    private boolean maxVol;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        if (action != null) {
            // A snooze reaching an instance that never rang only stops it, since there are no
            // fields to re-arm with.
            if (action.equals("snooze") && id != null) {
                AlarmScheduler.armAt(this, id, System.currentTimeMillis() + SNOOZE_MS, label, filePath, maxVol);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        String ringId = intent.getStringExtra("id");
        String stored = AlarmScheduler.prefs(this).getString(ringId, null);
        // No stored entry: the alarm was cancelled after its intent was sent.
        if (stored == null) {
            // If another alarm is already ringing here, a stale intent must not stop it, so the
            // service stops only when id is still null.
            if (id == null) stopSelf();
            return START_NOT_STICKY;
        }
        id = ringId;
        label = intent.getStringExtra("label");
        filePath = intent.getStringExtra("filePath");
        // A missing extra counts as true.
        maxVol = intent.getBooleanExtra("maxVol", true);
        // The same intent serves as the notification's tap target and as the direct launch below,
        // so the page learns which alarm fired either way.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("ringAlarmId", id).putExtra("ringAlarmLabel", label).putExtra("ringAlarmFile", filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("alarm", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // On O and later the service was started through getForegroundService, so it must call
        // startForeground. Notification id 1 is fixed, so a second ring replaces the first
        // notification.
        startForeground(1, new NotificationCompat.Builder(this, "alarm")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(label.isEmpty() ? getString(R.string.app_name) : label)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build());
        play();
        startActivity(open);
        try {
            // A repeating alarm is armed for its next day; a one-time alarm is stored as not enabled.
            JSONObject a = new JSONObject(stored);
            int hh = a.getInt("hh"), mm = a.getInt("mm"), mask = a.getInt("mask");
            // Ringing happens at or after hh:mm with seconds 0, so arm's loop skips today and
            // lands on the next day whose bit is set; a daily 07:00 alarm ringing at 07:00 is
            // armed for 07:00 tomorrow.
            if (mask != 0) AlarmScheduler.arm(this, id, hh, mm, mask, label, filePath, maxVol);
            else AlarmScheduler.save(this, id, hh, mm, mask, label, filePath, false, maxVol);
        } catch (Exception ignored) {}
        return START_NOT_STICKY;
    }

    private void play() {
        // Releases any player from an earlier ring in this instance before a new one is made.
        stopPlayer();
        if (maxVol) {
            AudioManager am = getSystemService(AudioManager.class);
            // Flags 0 raise the alarm stream to its maximum without showing the volume UI.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            player.setDataSource(filePath);
            player.setLooping(true);
            // prepare() is synchronous and throws for a path that cannot be read, which lands in
            // the catch.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // The notification and the page can still stop an alarm whose file won't play.
            stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player != null) player.release();
        player = null;
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
