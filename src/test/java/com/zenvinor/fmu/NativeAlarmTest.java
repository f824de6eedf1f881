/*
 * Tests the NativeAlarm plugin together with AlarmScheduler and AlarmRingService under
 * Robolectric's shadows. Alarms are scheduled for the current minute, so they arm for the same
 * minute tomorrow. The shadow AlarmManager keeps the armed PendingIntents, and ring fires one into
 * a real service instance. The MediaPlayers that instance makes are collected through the create
 * listener. The tests also check forwarding of the launch intent to the page's alarmFired
 * listener, and the permission flows.
 */
package com.zenvinor.fmu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NativeAlarmTest extends PageTest {

    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Players are added in creation order, so players.get(n) belongs to the n-th ring.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** This minute, whose alarms next ring tomorrow. */
    private final Calendar now = Calendar.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Registers /a.mp3 as 9000 ms of media so that prepare() succeeds in the shadow; other
        // paths fail to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.mp3"), new ShadowMediaPlayer.MediaInfo(9000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // With seconds and milliseconds zeroed, this minute's hh:mm is not later than the current
        // time, so arm moves it to tomorrow.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        launch(new Intent());
    }

    private String answer(String method, String options) throws Exception {
        return call("NativeAlarm", method, options);
    }

    private String schedule(String id, String more) throws Exception {
        // more is appended raw, so it must start with a comma.
        return answer("schedule", "{\"id\":\"" + id + "\",\"hh\":" + now.get(Calendar.HOUR_OF_DAY) + ",\"mm\":"
            + now.get(Calendar.MINUTE) + ",\"filePath\":\"/a.mp3\"" + more + "}");
    }

    /**
     * daysOn(1) is this same minute tomorrow.
     */
    private long daysOn(int days) {
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private String stored() {
        // The map's toString gives entries as {id=json, ...}.
        return app.getSharedPreferences(AlarmScheduler.PREFS, 0).getAll().toString();
    }

    /** Starts AlarmRingService with the intent, or as the next armed alarm does. */
    private ServiceController<AlarmRingService> ring(Intent intent) throws Exception {
        if (intent == null) {
            // getNextScheduledAlarm removes the alarm from the shadow list, unlike
            // peekNextScheduledAlarm. Sending it records the started service intent in the shadow
            // application.
            alarms.getNextScheduledAlarm().operation.send();
            intent = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(AlarmRingService.class, intent).create().startCommand(0, 1);
    }

    /** The page's stop or snooze silences the ringing service. */
    private void press(String method, ServiceController<AlarmRingService> ringing) throws Exception {
        answer(method, "{}");
        // The page's method starts the service with an "action" extra; delivering it to the same
        // instance as startId 2 makes it stop itself.
        ringing.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(ringing.get()).isStoppedBySelf());
        // destroy runs onDestroy, which releases the player.
        ringing.destroy();
        assertFalse(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void startsTheBridgeAndForwardsARingIntentOnceThePageListens() throws Exception {
        // Carries an id and a file but no label; the event below shows the missing label as an
        // empty string.
        launch(new Intent().putExtra("ringAlarmId", "a1").putExtra("ringAlarmFile", "f.mp3"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("FmuAppUpdate"));
        String listener = listen("NativeAlarm", "alarmFired");
        // A new intent without an id must not produce a second event.
        controller.newIntent(new Intent().putExtra("ringAlarmLabel", "no id"));
        // This round trip lets queued work run before the events are counted.
        answer("checkPermissions", "{}");
        assertEquals(1, answers(listener).size());
        assertTrue(answers(listener).get(0).contains("{\"id\":\"a1\",\"label\":\"\",\"filePath\":\"f.mp3\"}"));
    }

    @Test
    public void permissionsAreReportedAndAskedFor() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        String request = post("NativeAlarm", "requestPermissions", "{}");
        answer("checkPermissions", "{}");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The first permission asked for is the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grant result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
        // The request answers only after the permission result comes back, and it reports exact
        // alarms still denied.
        assertTrue(await(request).contains("{\"exactAlarm\":false,\"notifications\":true}"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:com.zenvinor.fmu", settings.getDataString());
    }

    @Test
    public void scheduleArmsTheNextTimeAndCancelDropsOne() throws Exception {
        // filePath is missing. The JSON answer escapes the slashes as \/.
        assertTrue(answer("schedule", "{\"id\":\"a\",\"hh\":7,\"mm\":0}").contains("缺少必要參數 id\\/hh\\/mm\\/filePath"));
        assertTrue(schedule("a", ",\"days\":[\"x\"]").contains("days 參數格式錯誤"));
        assertTrue(answer("cancel", "{}").contains("缺少 id"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertTrue(schedule("a", "").contains("NO_EXACT_ALARM_PERMISSION"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        schedule("once", "");
        // Calendar gives Sunday as 1, so a day index (0 = Sunday) of DAY_OF_WEEK + 1, mod 7, is
        // two days on: Friday (6) gives 0, Sunday. The weekly alarm therefore lands at daysOn(2).
        schedule("weekly", ",\"days\":[" + (now.get(Calendar.DAY_OF_WEEK) + 1) % 7 + "]");
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(daysOn(1), armed.get(0).triggerAtTime);
        assertEquals(daysOn(2), armed.get(1).triggerAtTime);
        // The intent is kept before cancelling so that it can be replayed as a stale ring.
        Intent once = shadowOf(armed.get(0).operation).getSavedIntent();
        answer("cancel", "{\"id\":\"once\"}");
        // After the cancel only the weekly alarm is left; taking it leaves nothing for peek.
        assertEquals(daysOn(2), alarms.getNextScheduledAlarm().triggerAtTime);
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(stored().startsWith("{weekly="));
        // A cancelled alarm's leftover intent rings nothing.
        ring(once);
        assertTrue(players.isEmpty());
    }

    @Test
    public void alarmRingsOpensTheAppIsArmedAgainAndSnoozedThenStopped() throws Exception {
        schedule("daily", ",\"label\":\"Nap\",\"days\":[0,1,2,3,4,5,6]");
        ServiceController<AlarmRingService> ringing = ring(null);
        assertTrue(players.get(0).isPlaying());
        assertEquals("Nap", shadowOf(shadowOf(ringing.get()).getLastForegroundNotification()).getContentTitle());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("daily Nap /a.mp3", open.getStringExtra("ringAlarmId") + " " + open.getStringExtra("ringAlarmLabel")
            + " " + open.getStringExtra("ringAlarmFile"));
        // After ringing, the daily alarm is armed again for the same minute tomorrow.
        assertEquals(daysOn(1), alarms.peekNextScheduledAlarm().triggerAtTime);

        long before = System.currentTimeMillis();
        press("snooze", ringing);
        // Subtracting the snooze length must give a time inside the window around the press.
        long at = alarms.peekNextScheduledAlarm().triggerAtTime - AlarmRingService.SNOOZE_MS;
        assertTrue(at >= before && at <= System.currentTimeMillis());
        ringing = ring(null);
        assertTrue(players.get(1).isPlaying());
        press("stop", ringing);
    }
}
