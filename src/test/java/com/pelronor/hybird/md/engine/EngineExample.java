/*
 * Runs the engine's update check and splash download end to end against a local MockWebServer
 * whose dispatcher serves files from a temporary folder. The test first writes every file the
 * server will hand out: an APK, an update.json pointing at it, two PNGs and a splash.json listing
 * them. It then fetches update.json straight through HttpControl, lets MDCheckVersion show its
 * dialog, clicks OK and waits for the install intent, and finally asks for the splash list and
 * waits for both images to land. Each stage blocks in Recorder.idleUntil until its condition
 * holds, then prints what it saw instead of asserting.
 */
package com.pelronor.hybird.md.engine;

import static com.pelronor.hybird.md.engine.net.Recorder.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelronor.hybird.md.engine.net.HttpControl;
import com.pelronor.hybird.md.engine.net.MDCheckVersion;
import com.pelronor.hybird.md.engine.net.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The README's example: the engine's update check and splash list, run under Robolectric.
 * The maker's update and splash servers can't be had: a MockWebServer on this machine stands in for
 * them, answering each path with the file of that name in a temporary folder (404 when there is none).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    @Test
    public void run() throws Exception {
        final File site = Files.createTempDirectory("md-site").toFile();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The encoded request path is resolved under the temp folder, so "/update.json"
                // reads site/update.json.
                File file = new File(site, request.getRequestUrl().encodedPath());
                try {
                    return new MockResponse().setBody(new okio.Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    // Any read failure becomes a 404, including a path whose file was never
                    // written.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();

        byte[] apk = "the new loader".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(site, "loader.apk").toPath(), apk);
        // Hex MD5 of the APK bytes, placed in update.json so the downloaded file can be matched
        // against it.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)).toString(16);
        // Version 2.0.0 is served so the check offers an update; downUrl points back at this same
        // server.
        write(site, "update.json", "{\"version\":\"2.0.0\",\"msg\":\"Version 2.0.0 is out\",\"forceUpdate\":false,"
                + "\"downUrl\":\"" + server.url("/loader.apk") + "\",\"md5\":\"" + md5 + "\"}");
        // Two images of different sizes, so the saved files can be told apart when their lengths
        // are printed.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(site, "morning.png"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(site, "evening.png"));
        write(site, "splash.json", "{\"success\":true,\"msg\":\"\",\"data\":[{\"image_url\":\"" + server.url("/morning.png")
                + "\"},{\"image_url\":\"" + server.url("/evening.png") + "\"}]}");

        Recorder update = new Recorder();
        HttpControl.getHttpControl().get(server.url("/update.json").toString(), update);
        // update.answered turns true once HttpControl has called back with a result.
        idleUntil(update::answered);
        System.out.println("HttpControl.get(update.json): " + update.body);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same update.json now goes through MDCheckVersion, which answers with a dialog on the
        // activity.
        new MDCheckVersion(activity, server.url("/update.json").toString()).checkVersion();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Update dialog: " + shadowOf(dialog).getMessage());
        // Pressing OK starts the APK download; the install intent is started on the application,
        // not the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array because the lambda below cannot assign a local variable.
        Intent[] install = new Intent[1];
        idleUntil(() -> (install[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        System.out.println("After OK and the download: " + install[0] + " " + install[0].getData());

        new MDCheckVersion(activity).checkSplash(server.url("/splash.json").toString(), null, activity.getApplication());
        File splash = new File(activity.getFilesDir(), "splash");
        // A file can appear in the splash folder before it has been fully written.
        idleUntil(() -> splash.list() != null && splash.list().length == 2);
        // The pause gives both image writes time to finish before their sizes are printed.
        Thread.sleep(500);
        for (File image : splash.listFiles()) {
            System.out.println("Splash image saved: " + image.getName() + " (" + image.length() + " bytes)");
        }
        server.shutdown();
    }

    /**
     * Writes text as UTF-8 into the served folder under the given name.
     */
    private static void write(File site, String name, String text) throws IOException {
        Files.write(new File(site, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
