/*
 * Tests MDAppCheckVersion, whose update answer wraps version, message, isForce, customUrl and md5
 * inside a data object. The first test hands the raw answer body to a ck and then runs the same
 * dialog, download and install flow that MDCheckVersionTest checks. It reuses that test's APK
 * bytes, md5 helper and install assertions. The second test pins how the update and download URLs
 * are built from an id and a version.
 */
package com.pelronor.hybird.md.engine.net;

import static com.pelronor.hybird.md.engine.net.MDCheckVersionTest.APK;
import static com.pelronor.hybird.md.engine.net.MDCheckVersionTest.assertInstalls;
import static com.pelronor.hybird.md.engine.net.MDCheckVersionTest.clickOkAndAwaitInstall;
import static com.pelronor.hybird.md.engine.net.Recorder.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.pelronor.ck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MDAppCheckVersionTest {
    @Test
    public void checkVersionGoesThroughClAndShowsTheUpdateFlow() throws Exception {
        // Clears FileProvider's cached roots, since this test's files folder differs from any
        // earlier test's.
        MDCheckVersionTest.forgetFileProviderRoots();
        Application application = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (MockWebServer server = new MockWebServer()) {
            String answer = "{\"data\":{\"version\":\"2.0.0\",\"message\":\"app update\",\"isForce\":false,\"customUrl\":\""
                    + server.url("/realse.apk") + "\",\"md5\":\"" + MDCheckVersionTest.md5(APK) + "\"}}";
            // Queued responses are served in order: first the answer to the status request, then
            // the APK download.
            server.enqueue(new MockResponse().setBody(answer));
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
            String[] received = new String[1];
            MDAppCheckVersion check = new MDAppCheckVersion(activity, server.url("/status").toString());
            // The params are added to the status URL as a query, giving /status?appId=app1.
            check.setParams(Collections.singletonMap("appId", "app1"));
            check.checkVersion(new ck() {
                @Override
                public void a(String body) {
                    received[0] = body;
                }

                @Override
                public void a(int code, String msg) {
                    received[0] = code + msg;
                }
            });

            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The raw answer body is handed over unchanged.
            assertEquals(answer, received[0]);
            assertEquals("/status?appId=app1", server.takeRequest().getPath());
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("app update", shadowOf(dialog).getMessage().toString());
            assertInstalls(clickOkAndAwaitInstall(dialog, application), "realse.apk");
            // The APK is saved under files/apk with the last path segment of customUrl as its
            // name.
            assertArrayEquals(APK, Files.readAllBytes(new File(application.getFilesDir(), "apk/realse.apk").toPath()));
        }
    }

    @Test
    public void urlsTakeTheAppIdAfterTheUnderscore() {
        MDAppCheckVersion check = new MDAppCheckVersion(RuntimeEnvironment.getApplication());
        // Only the part after the underscore is used: "src_app1" with version "1.0" gives
        // .../update/app1/status?type=0&version=1.0.
        assertEquals("https://update.example:9081/update/app1/status?type=0&version=1.0", check.getRealseUpdateUrl("src_app1", "1.0"));
        assertEquals("https://update.example:9081/update/app1/android?version=1.0", check.getRealDownloadUrl("src_app1", "1.0"));
    }
}
