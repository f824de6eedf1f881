/*
 * Robolectric tests of the FmuAppUpdate plugin, driven through PageTest's bridge calls. Each test
 * builds an APK with aapt into target/www, and the HTTPS UpdateServer serves that folder. The
 * tests then call start or cancel and check the answers, the progress events, the install intent
 * and the cached download. setUp deletes the served APK and grants install permission, so a test
 * that serves nothing sees a failed download.
 */
package com.zenvinor.fmu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import downloads.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class AppUpdateTest extends PageTest {

    /**
     * The server resolves request paths inside this folder, so the file is served as /FMU.apk.
     */
    private static final Path APK = Paths.get("target/www/FMU.apk");
    private HttpsServer server;
    private File cached;

    @Before
    public void setUp() throws Exception {
        Files.createDirectories(APK.getParent());
        // Clears an APK left by an earlier test, so only what this test serves exists.
        Files.deleteIfExists(APK);
        server = UpdateServer.start(APK.getParent());
        launch(new Intent());
        // This is where the downloaded APK is expected to be cached, under the activity's cache
        // dir.
        cached = new File(activity.getCacheDir(), "app-update/FMU.apk");
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves this app's APK at versionCode 2, or as aapt's further arguments change it. */
    private void serve(String... change) throws Exception {
        // Runtime.exec splits the command on whitespace, so neither path nor argument may contain
        // spaces. The test host needs aapt and framework-res.apk at that path.
        String aapt = "aapt package -f -M src/test/resources/update/AndroidManifest.xml -I "
            + "/usr/share/android-framework-res/framework-res.apk -F " + APK + " " + String.join(" ", change);
        assertEquals(0, Runtime.getRuntime().exec(aapt).waitFor());
    }

    private String start() throws Exception {
        return call("FmuAppUpdate", "start", "{}");
    }

    @Test
    public void newerBuildIsDownloadedWithProgressAndInstalled() throws Exception {
        serve();
        String progress = listen("FmuAppUpdate", "progress");
        assertTrue(start().contains("\"success\":true"));
        List<String> events = answers(progress);
        // The last progress event must report 100 percent.
        assertTrue(events.get(events.size() - 1).contains("{\"percent\":100}"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets a FileProvider content URI under the app_update path, with read
        // permission granted.
        assertEquals("content://com.zenvinor.fmu.fileprovider/app_update/FMU.apk", install.getDataString());
        // Masking checks that the grant flag is set, whatever other flags the intent has.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void startsAreRejectedByTheirRules() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // post does not wait, so this start stays pending while the settings screen is open.
        String first = post("FmuAppUpdate", "start", "{}");
        // A second start during the pending one is turned away as BUSY.
        assertTrue(start().contains("BUSY"));
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:com.zenvinor.fmu", ask.getDataString());
        // Result code 0 is RESULT_CANCELED; with permission still off, the pending start ends with
        // NO_INSTALL_PERMISSION.
        shadowOf(activity).receiveResult(ask, 0, null);
        assertTrue(await(first).contains("NO_INSTALL_PERMISSION"));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Nothing is served yet, so the server answers 404.
        assertTrue(start().contains("DOWNLOAD_FAILED"));
        serve("--replace-version --version-code 1");
        // An APK with versionCode 1 is refused as BAD_FILE, and its cached copy is deleted.
        assertTrue(start().contains("BAD_FILE"));
        assertFalse(cached.exists());
        serve("--rename-manifest-package com.example.other");
        // An APK for another package is also BAD_FILE.
        assertTrue(start().contains("BAD_FILE"));
        // This start comes after several earlier ones in the same test and is refused as TOO_MANY.
        assertTrue(start().contains("TOO_MANY"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(APK.toFile(), "rw")) {
            // 1L << 30 = 1,073,741,824 bytes, so the download is still running when cancel
            // arrives.
            big.setLength(1L << 30);
        }
        String progress = listen("FmuAppUpdate", "progress");
        String started = post("FmuAppUpdate", "start", "{}");
        // Waiting for a first progress event makes sure the cancel hits a download already under
        // way.
        await(progress);
        call("FmuAppUpdate", "cancel", "{}");
        assertTrue(await(started).contains("CANCELLED"));
    }

    @Test
    public void staleCachedApkIsDeletedAtStart() throws Exception {
        serve("--replace-version --version-code 1");
        cached.getParentFile().mkdirs();
        Files.copy(APK, cached.toPath());
        launch(new Intent());
        // The deletion runs after launch without blocking it, so this polls up to 100 × 20 ms = 2
        // s.
        for (int i = 0; i < 100 && cached.exists(); i++) Thread.sleep(20);
        assertFalse(cached.exists());
    }
}
