/*
 * Exposes alarm scheduling to JavaScript. It checks and requests the notification and exact-alarm
 * permissions, stores and arms alarms through AlarmScheduler, and sends stop or snooze actions to
 * AlarmRingService. A static weak reference to the loaded instance lets MainActivity push an
 * alarmFired event into JavaScript when a ring intent arrives. schedule validates its arguments
 * and the exact-alarm permission before saving and arming.
 */
package com.zenvinor.fmu;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.ref.WeakReference;
import java.util.List;

@CapacitorPlugin(
    name = "NativeAlarm",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class NativeAlarmPlugin extends Plugin {

    // Weak so the static field does not keep a discarded plugin alive. It is set in load, so
    // events sent before that are dropped.
    private static WeakReference<NativeAlarmPlugin> current;

    @Override
    public void load() {
        current = new WeakReference<>(this);
    }

    public static void notifyAlarmFired(String id, String label, String filePath) {
        NativeAlarmPlugin p = current != null ? current.get() : null;
        if (p == null) return;
        JSObject data = new JSObject();
        data.put("id", id);
        data.put("label", label != null ? label : "");
        data.put("filePath", filePath);
        // The final true asks Capacitor to keep the event until a listener registers, so an alarm
        // firing before the page subscribes is not lost.
        p.notifyListeners("alarmFired", data, true);
    }

    private JSObject permsStatus() {
        JSObject ret = new JSObject();
        ret.put("exactAlarm", AlarmScheduler.canScheduleExact(getContext()));
        ret.put("notifications",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED);
        return ret;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(permsStatus());
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Two steps: on Android 13 and later the notification prompt comes first. The exact-alarm
        // step then runs from its callback, or directly when no prompt is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationPermsCallback");
        } else {
            proceedExactAlarmStep(call);
        }
    }

    @PermissionCallback
    private void notificationPermsCallback(PluginCall call) {
        proceedExactAlarmStep(call);
    }

    private void proceedExactAlarmStep(PluginCall call) {
        // The settings screen is only launched, not awaited, so the resolved status reflects the
        // state before the user acts. Launch failures are ignored and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !AlarmScheduler.canScheduleExact(getContext())) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                i.setData(Uri.parse("package:" + getContext().getPackageName()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        call.resolve(permsStatus());
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        String id = call.getString("id");
        Integer hh = call.getInt("hh");
        Integer mm = call.getInt("mm");
        String label = call.getString("label", "");
        String filePath = call.getString("filePath");
        JSArray daysArr = call.getArray("days");

        if (id == null || hh == null || mm == null || filePath == null) {
            call.reject("缺少必要參數 id/hh/mm/filePath");
            return;
        }
        if (!AlarmScheduler.canScheduleExact(getContext())) {
            call.reject("NO_EXACT_ALARM_PERMISSION");
            return;
        }

        // Each day number sets one bit; days [1, 3] give mask 2 + 8 = 10. A missing array gives 0,
        // and a non-number element throws and is rejected.
        int mask = 0;
        if (daysArr != null) {
            try {
                List<Object> list = daysArr.toList();
                for (Object d : list) {
                    int dow = ((Number) d).intValue();
                    mask |= (1 << dow);
                }
            } catch (Exception ex) {
                call.reject("days 參數格式錯誤", ex);
                return;
            }
        }

        Boolean mv = call.getBoolean("maxVol", true);
        // maxVol defaults to true, and an explicit null is also treated as true.
        boolean maxVol = mv == null || mv;

        // The alarm is stored first and then armed with the same values.
        AlarmScheduler.save(getContext(), id, hh, mm, mask, label, filePath, true, maxVol);
        AlarmScheduler.arm(getContext(), id, hh, mm, mask, label, filePath, maxVol);
        call.resolve();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("缺少 id");
            return;
        }
        // The alarm is removed from storage, then unscheduled.
        AlarmScheduler.remove(getContext(), id);
        AlarmScheduler.cancel(getContext(), id);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Only starts AlarmRingService with an action extra; the call resolves without waiting for
        // the service to act.
        Intent i = new Intent(getContext(), AlarmRingService.class).putExtra("action", "stop");
        getContext().startService(i);
        call.resolve();
    }

    @PluginMethod
    public void snooze(PluginCall call) {
        Intent i = new Intent(getContext(), AlarmRingService.class).putExtra("action", "snooze");
        getContext().startService(i);
        call.resolve();
    }
}
