/*
 * Runs one OkHttp request per ANRequest and hands the single outcome to a listener on the main
 * thread. A get/start method wraps the listener in a Task, and submit registers the request in
 * RUNNING and queues the task. Task.run builds the Request from the builder, executes it, and
 * routes the response or error through deliver. The answered flag makes deliver post at most once,
 * so a race between cancel and a finishing worker yields one callback. The cancelled flag, call
 * and percentage are shared between the worker thread and whoever calls cancel.
 */
package com.pelronor.hybird.md.engine.net.okhttp.common;

import android.os.Handler;
import android.os.Looper;

import com.pelronor.hybird.md.engine.net.okhttp.error.ANError;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.DownloadProgressListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.JSONObjectRequestListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.OkHttpResponseAndStringRequestListener;
import com.pelronor.hybird.md.engine.net.okhttp.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 一个请求：在 Builder 给的线程池（否则按 Priority 排队的共享线程池）上用 OkHttp 执行，
 * 结果和进度回调都在主线程
 */
public class ANRequest {
    /**
     * Client used when the builder sets none; one instance shares its connection pool across
     * requests.
     */
    private static final OkHttpClient SHARED_CLIENT = new OkHttpClient();
    /**
     * Three fixed threads with an unbounded priority queue. A task waits in the queue only while
     * all three threads are busy; Task.compareTo then picks which waiting task runs next.
     */
    private static final Executor SHARED_EXECUTOR = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());
    /**
     * Requests between submit and finish or cancel. cancelByTag scans this set while workers
     * remove entries, which a concurrent set allows during iteration.
     */
    private static final Set<ANRequest> RUNNING = ConcurrentHashMap.newKeySet();
    /**
     * Numbers requests in order of construction, not submission; used only to break priority ties.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final Builder<?> builder;
    private final long sequence = SEQUENCE.incrementAndGet();
    /**
     * Set when the final success or error is posted. After that, further deliveries and progress
     * reports are dropped.
     */
    private final AtomicBoolean answered = new AtomicBoolean(false);
    /**
     * Written by cancel, read by the worker before and after it creates the call.
     */
    private volatile boolean cancelled;
    /**
     * Assigned on the worker thread; volatile so cancel sees the call and can abort it mid-flight.
     */
    private volatile Call call;
    /**
     * Updated by the download loop and read by cancel to apply the download threshold.
     */
    private volatile int percentage;
    /**
     * Stays null until submit; cancel uses it to report the cancellation to the listener.
     */
    private Task task;
    private UploadProgressListener uploadProgressListener;
    private DownloadProgressListener downloadProgressListener;

    ANRequest(Builder<?> builder) {
        this.builder = builder;
    }

    public static void cancelByTag(Object tag) {
        for (ANRequest request : RUNNING) {
            // Matches with equals on the caller's tag, so requests built without a tag never
            // match.
            if (tag != null && tag.equals(request.builder.tag)) {
                request.cancel(false);
            }
        }
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadProgressListener = listener;
        return this;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return this;
    }

    /**
     * 取消请求，尚未回调的监听收到 onError；非强制取消时，超过取消阈值的下载继续
     */
    public void cancel(boolean forceCancel) {
        // Example: with a threshold of 80, a download at 85% makes cancel(false) return with
        // nothing changed, while at 50% it proceeds. With the default of 100, a download must pass
        // 100% to be kept.
        if (!forceCancel && builder instanceof DownloadBuilder
                && percentage > ((DownloadBuilder) builder).percentageThresholdForCancelling) {
            return;
        }
        // The flag is set before aborting the call, so a worker that has not yet created its call
        // sees it at the start of run or in the re-check after newCall.
        cancelled = true;
        RUNNING.remove(this);
        Call current = call;
        if (current != null) {
            current.cancel();
        }
        // Before submit there is no task and no callback. Because fail goes through deliver, the
        // cancel error is dropped if an answer was already posted.
        if (task != null) {
            fail(task, new ANError(0, null, "request cancelled"));
        }
    }

    public void getAsOkHttpResponseAndString(final OkHttpResponseAndStringRequestListener listener) {
        submit(new Task() {
            @Override
            void onResponse(final Response response) throws IOException {
                // The body is read on the worker thread before posting. run closes the Response
                // once this method returns, so the listener gets a Response whose body is already
                // consumed; only status and headers remain usable.
                final String body = response.body().string();
                deliver(() -> listener.onResponse(response, body));
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        submit(new Task() {
            @Override
            void onResponse(Response response) throws IOException {
                String body = response.body().string();
                try {
                    final JSONObject json = new JSONObject(body);
                    deliver(() -> listener.onResponse(json));
                } catch (JSONException e) {
                    // Invalid JSON becomes an error carrying the HTTP status and the raw body.
                    fail(this, new ANError(response.code(), body, e.getMessage()));
                }
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void startDownload(final DownloadListener listener) {
        submit(new Task() {
            @Override
            void onResponse(Response response) throws IOException {
                // On a builder that is not a DownloadBuilder, this cast throws a
                // ClassCastException; run catches it as a RuntimeException and reports an error
                // with code 0.
                DownloadBuilder download = (DownloadBuilder) builder;
                ResponseBody body = response.body();
                // contentLength is -1 when the server sends no length; percentage then stays 0 and
                // progress reports carry a total of -1.
                final long total = body.contentLength();
                try (InputStream in = body.byteStream();
                     OutputStream out = new FileOutputStream(new File(download.dirPath, download.fileName))) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        if (total > 0) {
                            // Example: done 500 of total 2000 gives 500*100/2000 = 25. The
                            // multiplication is done in long, so large files do not overflow int.
                            percentage = (int) (done * 100 / total);
                        }
                        // The lambda needs an effectively final copy of the running count.
                        final long bytes = done;
                        if (downloadProgressListener != null) {
                            // One progress report is posted per read, that is per chunk of at most
                            // 8192 bytes.
                            progress(() -> downloadProgressListener.onProgress(bytes, total));
                        }
                    }
                }
                // Completion is posted only after try-with-resources has closed both streams, so
                // the file is fully written when the listener runs.
                deliver(listener::onDownloadComplete);
            }

            @Override
            void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    private void submit(Task task) {
        // The task is stored and registered before execute, so a cancel that arrives while the
        // task is still queued can report to its listener.
        this.task = task;
        RUNNING.add(this);
        (builder.executor != null ? builder.executor : SHARED_EXECUTOR).execute(task);
    }

    private Request request() {
        // Builder query parameters are appended to any query already in the url. A malformed url
        // throws IllegalArgumentException here, which run reports as an error with code 0.
        HttpUrl.Builder url = HttpUrl.get(builder.url).newBuilder();
        for (Map.Entry<String, String> entry : builder.queryParameters.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        RequestBody body = builder.body();
        // The body is wrapped only when someone listens for upload progress; otherwise it is
        // written unchanged.
        if (body != null && uploadProgressListener != null) {
            body = countWritten(body);
        }
        return new Request.Builder().url(url.build()).headers(builder.headers.build()).method(builder.method, body).build();
    }

    private RequestBody countWritten(final RequestBody body) {
        // Delegates type and length to the wrapped body and counts the bytes it writes into the
        // real sink.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Total is -1 when the wrapped body does not know its length.
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Bytes are counted only after the write succeeds, so a report never
                        // claims more than actually reached the sink.
                        super.write(source, byteCount);
                        written += byteCount;
                        final long bytes = written;
                        progress(() -> uploadProgressListener.onProgress(bytes, total));
                    }
                });
                body.writeTo(counting);
                // The Okio buffer holds the tail of the body until it is flushed. Without flush,
                // those bytes would neither reach the sink nor be counted.
                counting.flush();
            }
        };
    }

    private void progress(Runnable report) {
        // Reports are skipped once an answer has been posted. Reports posted earlier still run
        // before the answer, because the handler runs posts in order.
        if (!answered.get()) {
            MAIN_HANDLER.post(report);
        }
    }

    private void deliver(Runnable answer) {
        // The first caller wins. For example, if cancel and a worker's success race, only one of
        // them posts to the listener.
        if (answered.compareAndSet(false, true)) {
            MAIN_HANDLER.post(answer);
        }
    }

    private void fail(final Task task, final ANError error) {
        // Errors go through deliver, so they obey the single-answer rule too.
        deliver(() -> task.onError(error));
    }

    private abstract class Task implements Runnable, Comparable<Task> {
        abstract void onResponse(Response response) throws IOException;

        abstract void onError(ANError error);

        @Override
        public void run() {
            // If the request was cancelled while queued, it returns without a callback, because
            // cancel already reported the error.
            if (cancelled) {
                return;
            }
            OkHttpClient client = builder.okHttpClient != null ? builder.okHttpClient : SHARED_CLIENT;
            try {
                call = client.newCall(request());
                // Covers a cancel that ran between the first check and the call assignment, when
                // it saw no call to abort; the cancelled call then fails in execute.
                if (cancelled) {
                    call.cancel();
                }
                try (Response response = call.execute()) {
                    // Only status 400 and above count as errors. The message is the error body, or
                    // the status line's reason text when the body is empty.
                    if (response.code() >= 400) {
                        String body = response.body().string();
                        fail(this, new ANError(response.code(), body, body.isEmpty() ? response.message() : body));
                    } else {
                        onResponse(response);
                    }
                }
            } catch (IOException | RuntimeException e) {
                fail(this, new ANError(0, null, e.getMessage()));
            } finally {
                // Removes the request from RUNNING whether it succeeded or failed.
                RUNNING.remove(ANRequest.this);
            }
        }

        @Override
        public int compareTo(Task other) {
            ANRequest that = other.owner();
            int byPriority = that.builder.priority.compareTo(builder.priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, that.sequence);
        }

        private ANRequest owner() {
            return ANRequest.this;
        }
    }

    /**
     * 各类请求共用的设置
     */
    public static class Builder<T extends Builder<T>> {
        final String method;
        final String url;
        final Headers.Builder headers = new Headers.Builder();
        final Map<String, String> queryParameters = new LinkedHashMap<>();
        Object tag;
        Priority priority = Priority.MEDIUM;
        Executor executor;
        OkHttpClient okHttpClient;
        String contentType;

        Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        public T setTag(Object tag) {
            this.tag = tag;
            return self();
        }

        public T addHeaders(String name, String value) {
            // set replaces any earlier header with the same name instead of adding a second one.
            headers.set(name, value);
            return self();
        }

        public T addHeaders(Map<String, String> headerMap) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                addHeaders(entry.getKey(), entry.getValue());
            }
            return self();
        }

        public T addQueryParameter(Map<String, String> parameters) {
            // A later value for the same key replaces the earlier one; insertion order is kept in
            // the url.
            queryParameters.putAll(parameters);
            return self();
        }

        public T setPriority(Priority priority) {
            this.priority = priority;
            return self();
        }

        public T setExecutor(Executor executor) {
            this.executor = executor;
            return self();
        }

        public T setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return self();
        }

        public T setContentType(String contentType) {
            this.contentType = contentType;
            return self();
        }

        /**
         * GET, HEAD and download builders send no body.
         */
        RequestBody body() {
            return null;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            this("GET", url);
        }

        GetRequestBuilder(String method, String url) {
            super(method, url);
        }
    }

    /**
     * Inherits the GET builder's type, so chained setters return GetRequestBuilder.
     */
    public static class HeadRequestBuilder extends GetRequestBuilder {
        public HeadRequestBuilder(String url) {
            super("HEAD", url);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        /**
         * With no body added, an empty plain-text body is sent.
         */
        private String body = "";
        private String bodyType = "text/plain; charset=utf-8";

        public PostRequestBuilder(String url) {
            this("POST", url);
        }

        PostRequestBuilder(String method, String url) {
            super(method, url);
        }

        public PostRequestBuilder addStringBody(String body) {
            this.body = body;
            bodyType = "text/plain; charset=utf-8";
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject json) {
            if (json != null) {
                body = json.toString();
                bodyType = "application/json; charset=utf-8";
            }
            return this;
        }

        @Override
        RequestBody body() {
            // A contentType set on the builder overrides the type chosen by the add method.
            return RequestBody.create(MediaType.parse(contentType != null ? contentType : bodyType), body);
        }
    }

    /**
     * PUT and DELETE reuse the POST body handling and change only the method.
     */
    public static class PutRequestBuilder extends PostRequestBuilder {
        public PutRequestBuilder(String url) {
            super("PUT", url);
        }
    }

    public static class DeleteRequestBuilder extends PostRequestBuilder {
        public DeleteRequestBuilder(String url) {
            super("DELETE", url);
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final Map<String, String> parameters = new LinkedHashMap<>();
        /**
         * fileKeys and files are parallel lists, paired by index. Unlike parameters, the same key
         * may appear for several files.
         */
        private final List<String> fileKeys = new ArrayList<>();
        private final List<File> files = new ArrayList<>();

        public MultiPartBuilder(String url) {
            super("POST", url);
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> parameterMap) {
            parameters.putAll(parameterMap);
            return this;
        }

        public MultiPartBuilder addJSONObjectBody(JSONObject json) {
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns non-string values into their text form, so nested objects
                    // become JSON strings.
                    parameters.put(key, json.optString(key));
                }
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            fileKeys.add(key);
            files.add(file);
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> fileMap) {
            for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                addMultipartFile(entry.getKey(), entry.getValue());
            }
            return this;
        }

        @Override
        RequestBody body() {
            MultipartBody.Builder multipart = new MultipartBody.Builder()
                    .setType(contentType != null ? MediaType.parse(contentType) : MultipartBody.FORM);
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                // The part's filename is the file's own name, and every file is sent as
                // application/octet-stream.
                multipart.addFormDataPart(fileKeys.get(i), file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
            return multipart.build();
        }
    }

    public static class DownloadBuilder extends Builder<DownloadBuilder> {
        final String dirPath;
        final String fileName;
        /**
         * Percentage above which cancel(false) leaves a download running.
         */
        int percentageThresholdForCancelling = 100;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            super("GET", url);
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setPercentageThresholdForCancelling(int percentage) {
            percentageThresholdForCancelling = percentage;
            return this;
        }
    }
}
