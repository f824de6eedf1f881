package com.zenvinor.fmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class MainActivityTest extends PageTest {

    @Test
    public void startsBridgeWithPageAndPlugins() throws Exception {
        launch(new Intent());
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("NativeAlarm"));
        assertNotNull(activity.getBridge().getPlugin("FmuAppUpdate"));
        assertTrue(call("FmuAppUpdate", "cancel", "{}").getBoolean("success"));
    }

    @Test
    public void ringIntentReachesPageOnceWhenItListens() throws Exception {
        launch(new Intent().putExtra("ringAlarmId", "a1").putExtra("ringAlarmFile", "/sdcard/a.mp3"));
        String listener = post("NativeAlarm", "addListener", "{\"eventName\":\"alarmFired\"}");
        call("NativeAlarm", "checkPermissions", "{}"); // calls run in order: the listener is in place
        List<JSONObject> fired = answers(listener);
        assertEquals(1, fired.size());
        JSONObject data = fired.get(0).getJSONObject("data");
        assertEquals("a1", data.getString("id"));
        assertEquals("", data.getString("label"));
        assertEquals("/sdcard/a.mp3", data.getString("filePath"));

        controller.newIntent(new Intent().putExtra("ringAlarmLabel", "no id"));
        assertEquals(1, answers(listener).size());
    }
}
