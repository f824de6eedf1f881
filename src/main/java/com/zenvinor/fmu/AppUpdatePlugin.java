/*
 * Downloads a newer build of this same app into the cache and hands it to the system package
 * installer, exposed to JavaScript as start and cancel. start rate-limits calls and claims the
 * single running slot. When install permission is missing it first sends the user to the
 * unknown-sources settings screen. runInBackground then downloads to a .part file, renames it, and
 * checks with isNewerFmu that it is this app with a higher version code before opening the
 * installer. The running flag, the cancelled flag and the start counters are shared between the
 * JavaScript calls and the worker thread.
 */
package com.zenvinor.fmu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 原生版本更新：在 App 內背景下載新版 APK，
 * 進度經 "progress" 事件回報，下載完用 FileProvider 開系統安裝介面。
 */
@CapacitorPlugin(name = "FmuAppUpdate")
public class AppUpdatePlugin extends Plugin {

    private static final String APK_URL = "https://downloads.example/FMU.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Together with START_WINDOW_MS this allows five start calls per ten-minute window; the sixth
     * and later calls in that window get TOO_MANY.
     */
    private static final int MAX_STARTS = 5;
    private static final long START_WINDOW_MS = 10 * 60 * 1000L;

    /**
     * Set by a successful claim in start and cleared by the worker's finally block or the
     * permission callback, so only one update runs at a time.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by cancel and read by the download loop on the worker thread, hence volatile; start
     * resets it for each new attempt.
     */
    private volatile boolean cancelled;
    private long windowStart;
    private int startsInWindow;

    @Override
    public void load() {
        // 上次下好的檔若不比已安裝版本新，清掉 cache
        new Thread(() -> {
            // A cached file that is not this package, or not a higher version, counts as not newer
            // and is deleted, so start will download again.
            File f = apkFile();
            if (f.exists() && !isNewerFmu(f)) f.delete();
        }, "fmu-update-clean").start();
    }

    @PluginMethod
    public void start(final PluginCall call) {
        // The attempt is counted before the busy check, so calls rejected as BUSY also use up the
        // window's quota.
        if (tooManyStarts()) { call.reject("試太多次了", "TOO_MANY"); return; }
        // compareAndSet makes the claim atomic, so two overlapping start calls cannot both
        // proceed.
        if (!running.compareAndSet(false, true)) { call.reject("更新已在進行中", "BUSY"); return; }
        cancelled = false;

        // running stays true while the user is in the settings screen; afterInstallPermission
        // either releases it or continues the update.
        if (needsInstallPermission()) {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            startActivityForResult(call, settings, "afterInstallPermission");
            return;
        }
        runInBackground(call);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Only sets the flag. A download in progress stops at its next chunk and the start call is
        // rejected with CANCELLED. This resolves even when nothing is running.
        cancelled = true;
        call.resolve();
    }

    @ActivityCallback
    private void afterInstallPermission(PluginCall call, ActivityResult result) {
        // A null call means the saved call could not be recovered, so only the running claim is
        // released.
        if (call == null) { running.set(false); return; }
        if (needsInstallPermission()) {
            running.set(false);
            call.reject("沒有允許安裝", "NO_INSTALL_PERMISSION");
            return;
        }
        runInBackground(call);
    }

    private void runInBackground(final PluginCall call) {
        new Thread(() -> {
            File target = apkFile();
            File part = new File(target.getPath() + ".part");
            try {
                // A cached APK that is already a newer build is reused without downloading.
                // Otherwise the download is checked again after the rename, because it may be
                // unparseable, another package or not newer.
                if (!isNewerFmu(target)) {
                    download(part);
                    if (cancelled) { call.reject("已取消", "CANCELLED"); return; }
                    // A failed rename or failed check deletes the target, so a bad file is not
                    // reused by the next start.
                    if (!part.renameTo(target) || !isNewerFmu(target)) {
                        target.delete();
                        call.reject("下載到的不是新版 FMU", "BAD_FILE");
                        return;
                    }
                }
                openInstaller(target);
                call.resolve();
            } catch (IOException e) {
                // IOExceptions map to DOWNLOAD_FAILED, including non-200 responses, timeouts and a
                // short body. Anything else, such as a failure to open the installer, maps to
                // UPDATE_FAILED.
                call.reject("下載失敗", "DOWNLOAD_FAILED");
            } catch (Throwable t) {
                call.reject("更新失敗", "UPDATE_FAILED");
            } finally {
                // The .part file is removed in every outcome. Releasing running here lets the next
                // start proceed.
                part.delete();
                running.set(false);
            }
        }, "fmu-update").start();
    }

    private void download(File part) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(APK_URL).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Asking for an uncompressed body keeps getContentLengthLong equal to the bytes read,
        // which the percentage and completeness check rely on.
        conn.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + conn.getResponseCode());
            long total = conn.getContentLengthLong();
            long got = 0;
            int lastPct = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while (!cancelled && (n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    got += n;
                    // Computed in long, so large files do not overflow. For example, 32768 of
                    // 65536 bytes gives 50. An unknown length (total -1) yields -1, which is sent
                    // only once.
                    int pct = total > 0 ? (int) (got * 100 / total) : -1;
                    if (pct != lastPct) {
                        lastPct = pct;
                        JSObject prog = new JSObject();
                        prog.put("percent", pct);
                        notifyListeners("progress", prog);
                    }
                }
            }
            // A cancelled download returns normally with a partial file, and the caller checks
            // cancelled. With an unknown length no completeness check is possible.
            if (!cancelled && total > 0 && got != total) throw new IOException("下載不完整");
        } finally {
            conn.disconnect();
        }
    }

    private void openInstaller(File target) {
        Context ctx = getContext();
        // The authority must match the FileProvider declared for the app. A content URI lets the
        // installer read a file in the app's private cache.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", target);
        // NEW_TASK is needed because the context may not be an activity, and the read grant lets
        // the installer open the content URI.
        ctx.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private boolean tooManyStarts() {
        long now = SystemClock.elapsedRealtime();
        if (now - windowStart > START_WINDOW_MS) { windowStart = now; startsInWindow = 0; }
        startsInWindow++;
        return startsInWindow > MAX_STARTS;
    }

    private boolean needsInstallPermission() {
        // Below Android 8.0 there is no per-app install permission, so none is requested.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls();
    }

    private File apkFile() {
        File dir = new File(getContext().getCacheDir(), "app-update");
        dir.mkdirs();
        return new File(dir, "FMU.apk");
    }

    /**
     * True only when the file exists, parses as an APK, has this app's package name and a strictly
     * higher long version code. For example, 42 against installed 41 is newer, but 41 against 41
     * is not.
     */
    private boolean isNewerFmu(File apk) {
        if (!apk.exists()) return false;
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (pi == null || !ctx.getPackageName().equals(pi.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(pi) > PackageInfoCompat.getLongVersionCode(installed);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
