/*
 * Hosts the Capacitor bridge, registers the alarm and update plugins, and forwards alarm-ring
 * intents to NativeAlarmPlugin as events.
 */
package com.zenvinor.fmu;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate builds the bridge, so both plugins load with it.
        registerPlugin(NativeAlarmPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        // The bridge passes the launch intent to onNewIntent, so it is not forwarded here again.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        handleRingIntent(intent);
    }

    private void handleRingIntent(Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("ringAlarmId");
        // Intents without a ringAlarmId extra are ignored; the label and file extras may be null.
        if (id == null) return;
        NativeAlarmPlugin.notifyAlarmFired(
            id, intent.getStringExtra("ringAlarmLabel"), intent.getStringExtra("ringAlarmFile")
        );
    }
}
