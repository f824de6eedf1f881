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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 響鈴服務：由 AlarmScheduler 排的鬧鐘啟動，前景播放鬧鐘音檔並打開 App；
 * "action" 為 "stop" 時停止，為 "snooze" 時停止並在 SNOOZE_MS 後再響一次。
 */
public class AlarmRingService extends Service {

    static final long SNOOZE_MS = 5 * 60 * 1000L;
    private static final String CHANNEL = "alarm";
    private static final int NOTIFICATION_ID = 1;

    private MediaPlayer player;
    private String id, label, filePath;
    private boolean maxVol;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getStringExtra("action") : null;
        if (action != null) {
            if (action.equals("snooze") && id != null) {
                AlarmScheduler.armAt(this, id, System.currentTimeMillis() + SNOOZE_MS, label, filePath, maxVol);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        String ringId = intent != null ? intent.getStringExtra("id") : null;
        String stored = ringId != null ? AlarmScheduler.prefs(this).getString(ringId, null) : null;
        // No stored entry: the alarm was cancelled after this intent was sent.
        if (stored == null) {
            if (player == null) stopSelf();
            return START_NOT_STICKY;
        }
        stopPlayer();
        id = ringId;
        label = intent.getStringExtra("label");
        filePath = intent.getStringExtra("filePath");
        maxVol = intent.getBooleanExtra("maxVol", true);
        startForeground(NOTIFICATION_ID, notification());
        play();
        startActivity(mainIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        rearm(stored);
        return START_NOT_STICKY;
    }

    /** A repeating alarm is armed for its next day; a one-time alarm is stored as not enabled. */
    private void rearm(String stored) {
        try {
            JSONObject a = new JSONObject(stored);
            int hh = a.getInt("hh"), mm = a.getInt("mm"), mask = a.getInt("mask");
            String storedLabel = a.getString("label"), storedFile = a.getString("filePath");
            boolean storedMaxVol = a.getBoolean("maxVol");
            if (mask != 0) {
                AlarmScheduler.arm(this, id, hh, mm, mask, storedLabel, storedFile, storedMaxVol);
            } else {
                AlarmScheduler.save(this, id, hh, mm, mask, storedLabel, storedFile, false, storedMaxVol);
            }
        } catch (JSONException ignored) {}
    }

    private void play() {
        if (maxVol) {
            AudioManager am = getSystemService(AudioManager.class);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setDataSource(filePath);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // An unreadable file still leaves the notification and the page to stop the alarm.
            stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    private Intent mainIntent() {
        return new Intent(this, MainActivity.class)
            .putExtra("ringAlarmId", id).putExtra("ringAlarmLabel", label).putExtra("ringAlarmFile", filePath);
    }

    private android.app.Notification notification() {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, mainIntent(),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(label == null || label.isEmpty() ? getString(R.string.app_name) : label)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(open)
            .build();
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
