/*
 * Checks HttpControl's request methods against a fresh MockWebServer per test, with a Recorder
 * passed where the result goes, capturing body, headers, progress reports, successes and failures.
 * Each test queues canned responses, makes a call, waits in answered until the Recorder reports an
 * answer, then reads the request the server saw. Together the tests pin how query maps, headers
 * and form, raw, JSON and multipart bodies are encoded. They also pin how uploads and downloads
 * report progress, how cannelTask and timeouts end a call, and how HTTPS options for a trusted
 * certificate path or a client key store are applied.
 */
package com.pelronor.hybird.md.engine.net;

import static com.pelronor.hybird.md.engine.net.Recorder.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class HttpControlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * The instance getHttpControl hands out; only the server and the Recorder are new for each
     * test.
     */
    private final HttpControl http = HttpControl.getHttpControl();
    private final Recorder recorder = new Recorder();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Waits for the Recorder's answer first, then takes the matching request from the server; with
     * a one-second limit takeRequest yields null when nothing arrived.
     */
    private RecordedRequest answered(Recorder recorder) throws Exception {
        idleUntil(recorder::answered);
        return server.takeRequest(1, TimeUnit.SECONDS);
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsHeadersAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-One", "1")
                .addHeader("X-Multi", "a").addHeader("X-Multi", "b"));
        // Arguments are url, query params, headers, options and Recorder; the space in "a b" must
        // go out as %20 in the query.
        http.get(url("/get"), Collections.singletonMap("q", "a b"), Collections.singletonMap("X-Token", "t"), null, recorder);

        RecordedRequest request = answered(recorder);
        assertEquals("/get?q=a%20b", request.getPath());
        assertEquals("t", request.getHeader("X-Token"));
        assertEquals("hello", recorder.body);
        assertEquals("1", recorder.headers.get("X-One"));
        // A header sent once comes back as a plain string, while a repeated header comes back as a
        // list of its values in order.
        assertEquals(Arrays.asList("a", "b"), recorder.headers.get("X-Multi"));
        // The test pins the first progress report of a plain GET as [100, 100].
        assertArrayEquals(new long[]{100, 100}, recorder.progress.get(0));
    }

    @Test
    public void putDeleteAndHeadUseTheirMethods() throws Exception {
        server.enqueue(new MockResponse().setBody("put"));
        http.put(url("/r"), null, null, null, null, 10, false, false, recorder);
        assertEquals("PUT", answered(recorder).getMethod());
        assertEquals("put", recorder.body);

        Recorder deleted = new Recorder();
        server.enqueue(new MockResponse().setBody("deleted"));
        http.delete(url("/r"), null, null, null, null, 10, false, false, deleted);
        assertEquals("DELETE", answered(deleted).getMethod());
        assertEquals("deleted", deleted.body);

        Recorder head = new Recorder();
        // HEAD carries no body, so the answer is read from the headers only.
        server.enqueue(new MockResponse().addHeader("X-Size", "3"));
        http.head(url("/r"), null, null, null, null, 10, false, false, head);
        assertEquals("HEAD", answered(head).getMethod());
        assertEquals("3", head.headers.get("X-Size"));
    }

    @Test
    public void postSendsFormRawBodyOrMultipart() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "x y");
        server.enqueue(new MockResponse().setBody("form"));
        http.post(url("/p"), params, null, null, null, null, null, 10, false, false, recorder);
        RecordedRequest form = answered(recorder);
        assertEquals("a=1&b=x+y", form.getBody().readUtf8());
        assertTrue(form.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("form", recorder.body);

        Recorder rawAnswer = new Recorder();
        server.enqueue(new MockResponse());
        // A raw body string wins over the params, and the Content-Type from the header map is the
        // one sent.
        http.post(url("/p"), params, Collections.singletonMap("Content-Type", "text/xml"), null, null, "<raw/>", null, 10, false, false, rawAnswer);
        RecordedRequest raw = answered(rawAnswer);
        assertEquals("<raw/>", raw.getBody().readUtf8());
        assertTrue(raw.getHeader("Content-Type").startsWith("text/xml"));

        Recorder multipartAnswer = new Recorder();
        File file = folder.newFile("note.txt");
        Files.write(file.toPath(), "file-content".getBytes(StandardCharsets.UTF_8));
        Map<String, Set<String>> files = Collections.singletonMap("doc", Collections.singleton(file.getPath()));
        server.enqueue(new MockResponse());
        http.post(url("/p"), params, null, null, files, null, null, 10, false, false, multipartAnswer);
        RecordedRequest multipart = answered(multipartAnswer);
        String body = multipart.getBody().readUtf8();
        assertTrue(multipart.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"doc\"; filename=\"note.txt\"") && body.contains("file-content"));
        assertTrue(body.contains("name=\"b\"") && body.contains("x y"));
    }

    @Test
    public void postJsonSendsTheObject() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        JSONObject json = new JSONObject().put("id", 7);
        // The JSONObject is sent as its string form under the given content type.
        http.post(url("/json"), json, "application/json", null, null, null, null, null, null, 10, false, recorder);

        RecordedRequest request = answered(recorder);
        assertEquals("{\"id\":7}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("ok", recorder.body);
    }

    @Test
    public void uploadSendsFilesWithProgressAndReturnsJson() throws Exception {
        File file = folder.newFile("up.bin");
        Files.write(file.toPath(), new byte[4096]);
        server.enqueue(new MockResponse().setBody("{\"saved\":true}"));
        // Each map entry becomes a file part named by its key, with the file's own name as
        // filename.
        http.upload(url("/up"), Collections.singletonMap("f", file), "up", recorder);

        RecordedRequest request = answered(recorder);
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(request.getBody().readUtf8().contains("filename=\"up.bin\""));
        assertEquals("{\"saved\":true}", recorder.body);
        // The entry before the last progress report must show the whole request body sent, with
        // the sent count equal to both the total and the body size the server received.
        long[] uploaded = recorder.progress.get(recorder.progress.size() - 2);
        assertEquals(request.getBodySize(), uploaded[0]);
        assertEquals(uploaded[0], uploaded[1]);
    }

    @Test
    public void downloadWritesTheFileWithProgress() throws Exception {
        byte[] content = new byte[20000];
        Arrays.fill(content, (byte) 7);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(content)));
        // The dir folder does not exist yet, so the download must create it before writing the
        // file.
        File target = new File(folder.getRoot(), "dir/file.bin");
        http.download(url("/file.bin"), target.getPath(), recorder);

        answered(recorder);
        assertEquals(1, recorder.successes);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The last progress report must be the full 20000 of 20000 bytes.
        assertArrayEquals(new long[]{20000, 20000}, recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    public void cannelTaskStopsTheDownloadWithThatTag() throws Exception {
        // The headers are held back for two seconds, so the cancel below lands before any byte
        // arrives.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        String url = url("/slow");
        http.download(url, new File(folder.getRoot(), "slow.bin"), recorder);
        // Tasks are cancelled by the same url string the download was started with.
        http.cannelTask(url);

        answered(recorder);
        // Cancellation reaches the Recorder as code 0 with the message "request cancelled", and no
        // success follows it.
        assertEquals(Collections.singletonList("0:request cancelled"), recorder.failures);
        assertEquals(0, recorder.successes);
    }

    @Test
    public void cannelTaskLetsADownloadPastHalfwayFinish() throws Exception {
        // At 6000 bytes per second, one second in the download has 6000 of 10000 bytes, 60
        // percent, past the halfway mark at which cancelling no longer stops it.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[10000]))
                .throttleBody(6000, 1, TimeUnit.SECONDS));
        String url = url("/half");
        http.download(url, new File(folder.getRoot(), "half.bin"), recorder);
        // Cancel only after progress shows at least 6000 bytes, so the call is known to be past
        // halfway.
        idleUntil(() -> !recorder.progress.isEmpty() && recorder.progress.get(recorder.progress.size() - 1)[0] >= 6000);
        http.cannelTask(url);

        answered(recorder);
        assertEquals(1, recorder.successes);
        assertTrue(recorder.failures.isEmpty());
    }

    @Test
    public void httpUrlConnectionPutReturnsTheBodyOn200() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        assertEquals("done", http.httpUrlConnectionPut(url("/put")));
        RecordedRequest request = server.takeRequest();
        assertEquals("PUT", request.getMethod());
        // The PUT body is a JSON object starting with appid 6.
        assertTrue(request.getBody().readUtf8().startsWith("{\"appid\":6"));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("broken"));
        // Any status other than 200 yields an empty string rather than the body.
        assertEquals("", http.httpUrlConnectionPut(url("/put")));
    }

    @Test
    public void httpsTrustsTheCertificateGivenByPath() throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // The server certificate is signed by the test CA and names the server's own host, so
        // trusting the CA is enough.
        HeldCertificate serverCertificate = new HeldCertificate.Builder().signedBy(ca)
                .addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        File caFile = folder.newFile("ca.pem");
        Files.write(caFile.toPath(), ca.certificatePem().getBytes(StandardCharsets.UTF_8));

        server.enqueue(new MockResponse().setBody("secure"));
        http.get(url("/s"), null, null, Collections.singletonMap("path", "file://" + caFile.getPath()), recorder);
        answered(recorder);
        assertEquals("secure", recorder.body);

        File otherCa = folder.newFile("other.pem");
        Files.write(otherCa.toPath(), new HeldCertificate.Builder().certificateAuthority(0).build()
                .certificatePem().getBytes(StandardCharsets.UTF_8));
        Recorder untrusted = new Recorder();
        http.get(url("/s"), null, null, Collections.singletonMap("path", otherCa.getPath()), untrusted);
        answered(untrusted);
        // A CA that did not sign the server's certificate must give exactly one failure.
        assertEquals(1, untrusted.failures.size());

        Recorder json = new Recorder();
        server.enqueue(new MockResponse().setBody("secure json"));
        http.post(url("/s"), new JSONObject(), "application/json", null, null, Collections.singletonMap("path", caFile.getPath()), null, null, null, 10, false, json);
        answered(json);
        assertEquals("secure json", json.body);

        try (MockWebServer otherHost = new MockWebServer()) {
            HeldCertificate otherHostCertificate = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName("other.example").build();
            otherHost.useHttps(new HandshakeCertificates.Builder().heldCertificate(otherHostCertificate).build().sslSocketFactory(), false);
            otherHost.enqueue(new MockResponse().setBody("wrong host"));
            Recorder verified = new Recorder();
            // This host's certificate comes from the trusted CA but names other.example; with the
            // final flag true the call must not succeed.
            http.get(otherHost.url("/s").toString(), null, null, Collections.singletonMap("path", caFile.getPath()), null, 10, false, true, verified);
            idleUntil(verified::answered);
            assertEquals(0, verified.successes);
        }
    }

    @Test
    public void httpsPresentsTheClientKeyStore() throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate serverCertificate = new HeldCertificate.Builder().signedBy(ca).addSubjectAlternativeName(server.getHostName()).build();
        HeldCertificate client = new HeldCertificate.Builder().signedBy(ca).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate)
                .addTrustedCertificate(ca.certificate()).build().sslSocketFactory(), false);
        // The server refuses the handshake unless the client shows a certificate signed by the CA.
        server.requireClientAuth();

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);
        // The client key and its chain are stored under password "secret", the same one given in
        // the options below.
        keyStore.setKeyEntry("client", client.keyPair().getPrivate(), "secret".toCharArray(),
                new Certificate[]{client.certificate(), ca.certificate()});
        File keyStoreFile = folder.newFile("client.bks");
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, "secret".toCharArray());
        }
        Map<String, String> options = new HashMap<>();
        options.put("bksPath", keyStoreFile.getPath());
        options.put("password", "secret");

        server.enqueue(new MockResponse().setBody("client ok"));
        http.get(url("/c"), null, null, options, url("/c"), 10, false, true, recorder);
        RecordedRequest request = answered(recorder);
        assertEquals("client ok", recorder.body);
        // Proves the key store from bksPath was used: the server saw the client certificate first
        // in the peer chain.
        assertEquals(client.certificate(), request.getHandshake().peerCertificates().get(0));
    }

    @Test
    public void errorStatusReachesCallbackFaildWithItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
        http.get(url("/missing"), recorder);

        answered(recorder);
        // An error status reaches the Recorder as "code:body".
        assertEquals(Collections.singletonList("404:no such page"), recorder.failures);
    }

    @Test
    public void timeoutFailsOnceAndNoSuccessFollows() throws Exception {
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        http.get(url("/slow"), null, null, null, null, 1, false, false, recorder);
        // Advancing the main looper by one second fires the timeout before the real response
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("1:time out"), recorder.failures);

        // The real response arrives during this pause; idling afterwards shows it produces no
        // success and no second failure.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recorder.successes);
        assertEquals(1, recorder.failures.size());

        Recorder shortGet = new Recorder();
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        http.get(url("/never"), shortGet);
        // The two-argument get has a timeout of its own, which must fire within six seconds of
        // looper time against a server that never answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Collections.singletonList("1:time out"), shortGet.failures);
    }
}
