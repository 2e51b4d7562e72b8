/*
 * Tests MDCheckVersion's update check and splash list against a MockWebServer whose dispatcher
 * answers .apk paths with APK, .png paths with IMAGE and every other path with the current json
 * field. Each test sets json, starts a check, and waits until a dialog, a toast, a request count
 * or a saved preference appears. It then inspects the dialog, the install intent started on the
 * application, files under the app's files folder and the md_splash preferences. The static APK,
 * md5, forgetFileProviderRoots, clickOkAndAwaitInstall and assertInstalls are shared with
 * MDAppCheckVersionTest.
 */
package com.pelronor.hybird.md.engine.net;

import static com.pelronor.hybird.md.engine.net.Recorder.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.pelronor.hybird.md.engine.context.MDApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MDCheckVersionTest {
    static final byte[] APK = "apk-bytes".getBytes();
    /**
     * 3000 zero bytes; the splash helper waits until every saved image has exactly this length.
     */
    static final byte[] IMAGE = new byte[3000];

    private final MockWebServer server = new MockWebServer();
    private Application application;
    private Activity activity;
    /**
     * The dispatcher reads this on the server's thread when a request arrives, so it must be set
     * before the check starts.
     */
    private String json;

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                return path.endsWith(".apk") ? new MockResponse().setBody(new okio.Buffer().write(APK))
                        : path.endsWith(".png") ? new MockResponse().setBody(new okio.Buffer().write(IMAGE))
                        : new MockResponse().setBody(json);
            }
        });
        server.start();
        application = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        forgetFileProviderRoots();
    }

    /** FileProvider caches its roots statically, and each test has its own files folder. */
    static void forgetFileProviderRoots() throws Exception {
        // The private static field is found by name and emptied in place through reflection.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    static String md5(byte[] data) throws Exception {
        // %032x pads to 32 hex digits, so a digest whose first byte is 0x0a still starts with
        // "0a".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Builds update.json from the given fields, runs the check and returns the newest dialog; it
     * suits only answers that do produce a dialog, since it waits for one.
     */
    private AlertDialog checkVersion(String version, boolean force, String downUrl, String md5) throws Exception {
        json = "{\"version\":\"" + version + "\",\"msg\":\"new things\",\"forceUpdate\":"
                + force + ",\"downUrl\":\"" + downUrl + "\",\"md5\":\"" + md5 + "\"}";
        new MDCheckVersion(activity, server.url("/update.json").toString()).checkVersion();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent clickOkAndAwaitInstall(AlertDialog dialog, Application application) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // Polls the application's started activities until the install intent shows up.
        idleUntil(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        return started[0];
    }

    static void assertInstalls(Intent intent, String apkName) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The APK is offered through the FileProvider authority as a content URI under apk/, not
        // as a file path.
        assertEquals("content://com.pelronor.hybird.md.engine.fileProvider/apk/" + apkName, intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void newerVersionShowsTheDialogThenDownloadsAndInstalls() throws Exception {
        assertEquals(MDApplication.class, application.getClass());
        AlertDialog dialog = checkVersion("2.0.0", false, server.url("/loader.apk").toString(), md5(APK));
        assertEquals("new things", shadowOf(dialog).getMessage().toString());

        assertInstalls(clickOkAndAwaitInstall(dialog, application), "loader.apk");
        assertArrayEquals(APK, Files.readAllBytes(new File(application.getFilesDir(), "apk/loader.apk").toPath()));
        // Exactly two requests: update.json and the APK.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void downloadNotMatchingTheMd5IsNotInstalled() throws Exception {
        // The md5 is taken from other bytes, so the downloaded APK fails the check.
        AlertDialog dialog = checkVersion("2.0.0", false, server.url("/loader.apk").toString(), md5("other".getBytes()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error toast appears, no install is started and the downloaded file is not kept.
        idleUntil(() -> "下载出错".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertFalse(new File(application.getFilesDir(), "apk/loader.apk").exists());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // Version 1.0.0 must produce no dialog.
        json = "{\"version\":\"1.0.0\",\"msg\":\"same\"}";
        new MDCheckVersion(activity, server.url("/update.json").toString()).checkVersion();
        // Waits for the request, pauses so the answer can come back, then idles once more so any
        // posted work runs before the absence is checked.
        idleUntil(() -> server.getRequestCount() == 1);
        Thread.sleep(500);
        idleUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void apkAlreadyThereWithMatchingMd5InstallsWithoutDownload() throws Exception {
        File apk = new File(application.getFilesDir(), "apk/loader.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        AlertDialog dialog = checkVersion("2.0.0", false, server.url("/loader.apk").toString(), md5(APK));

        assertInstalls(clickOkAndAwaitInstall(dialog, application), "loader.apk");
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void forceUpdateLeavesNoCancel() throws Exception {
        // The md5 is empty because this test never presses OK.
        AlertDialog dialog = checkVersion("2.0.0", true, server.url("/loader.apk").toString(), "");
        // A forced update hides the cancel button and makes the dialog not cancelable.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void emptyDownUrlTellsTheUserAndDownloadsNothing() throws Exception {
        AlertDialog dialog = checkVersion("2.0.0", false, "", "");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals("版本更新,下载地址为空", ShadowToast.getTextOfLatestToast());
        // An empty downUrl only shows the toast; the single request is update.json.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void urlsComeFromTheirPartsAndTheManifest() {
        Context context = application;
        MDCheckVersion check = new MDCheckVersion(context);
        String base = "http://update.example:9087/app/file/mdCloud/User_Upload/";
        assertEquals(base + "USER_UUID/APP_UUID/LoaderVersion/Android/update.json", check.getLoaderUpdateUrl());
        // The first argument goes into the path before the second: "2.1" then "com.app".
        assertEquals(base + "2.1/com.app/AppVersion/Android/update.json", check.getRealseUpdateUrl("2.1", "com.app"));
        assertEquals("http://update.example:9087/update/LOADER_UPDATE/Android/update.json", check.getUrl());
        check.setUrl("http://127.0.0.1/u.json");
        assertEquals("http://127.0.0.1/u.json", check.getUrl());
        // The three-argument constructor keeps the url it is given.
        assertEquals("http://127.0.0.1/v.json", new MDCheckVersion(context, "http://127.0.0.1/v.json", "a.apk").getUrl());
    }

    private String savedSplash() {
        // The splash list is stored as a string under splash_list in the md_splash preferences.
        return application.getSharedPreferences("md_splash", Context.MODE_PRIVATE).getString("splash_list", null);
    }

    private File[] checkSplash(String data, int images) throws Exception {
        json = "{\"success\":true,\"msg\":\"\",\"data\":" + data + "}";
        new MDCheckVersion(activity).checkSplash(server.url("/splash").toString(), Collections.singletonMap("X-App", "md"), application);
        File dir = new File(application.getFilesDir(), "splash");
        // Waits until the list is saved and the folder holds the expected number of images, each
        // fully written.
        idleUntil(() -> savedSplash() != null && dir.listFiles() != null && dir.listFiles().length == images
                && Arrays.stream(dir.listFiles()).allMatch(image -> image.length() == IMAGE.length));
        // A short pause and idle let any callbacks still pending finish before the folder is
        // listed.
        Thread.sleep(200);
        idleUntil(() -> true);
        return dir.listFiles();
    }

    @Test
    public void checkSplashSavesTheListAndDownloadsItsImages() throws Exception {
        File[] images = checkSplash("[{\"image_url\":\"" + server.url("/a.png") + "\"},{\"image_url\":\"" + server.url("/b.png") + "\"}]", 2);
        assertEquals(2, images.length);
        assertTrue(savedSplash().contains(server.url("/a.png").toString()) && savedSplash().contains(server.url("/b.png").toString()));
        // The first request taken is the splash list request, which carried X-App.
        assertEquals("md", server.takeRequest().getHeader("X-App"));
    }

    @Test
    public void emptyDataClearsTheSavedSplash() throws Exception {
        checkSplash("[{\"image_url\":\"" + server.url("/a.png") + "\"}]", 1);
        // An empty data array removes the saved list and deletes the images already downloaded.
        json = "{\"success\":true,\"data\":[]}";
        new MDCheckVersion(activity).checkSplash(server.url("/splash").toString(), null, application);
        idleUntil(() -> savedSplash() == null);
        assertEquals(0, new File(application.getFilesDir(), "splash").listFiles().length);
    }

    @Test
    public void failedSplashListSavesNothing() throws Exception {
        // success false must leave the preference unset.
        json = "{\"success\":false,\"msg\":\"no list\"}";
        new MDCheckVersion(activity).checkSplash(server.url("/splash").toString(), null, application);
        idleUntil(() -> server.getRequestCount() == 1);
        Thread.sleep(500);
        idleUntil(() -> true);
        assertNull(savedSplash());
    }
}
