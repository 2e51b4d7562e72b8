/*
 * Test helper that keeps every callback result in public fields for assertions, and polls the
 * Robolectric main looper so callbacks posted to the main thread run before the test checks them.
 */
package com.pelronor.hybird.md.engine.net;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Records what HttpControl hands its callback, and runs the main looper until a condition holds.
 */
public class Recorder implements IHttpCallback {
    /**
     * Overwritten on each success, so only the latest headers and body remain, while successes
     * counts them all.
     */
    public Map<String, Object> headers;
    public String body;
    public int successes;
    public final List<String> failures = new ArrayList<>();
    public final List<long[]> progress = new ArrayList<>();

    @Override
    public void callbackSuccess(Map<String, Object> headers, String body) {
        this.headers = headers;
        this.body = body;
        successes++;
    }

    @Override
    public void callbackFaild(int code, String message) {
        // Each failure is stored as code and message joined by a colon, e.g. 404 and "Not Found"
        // give "404:Not Found".
        failures.add(code + ":" + message);
    }

    @Override
    public void callProcess(long current, long total) {
        progress.add(new long[]{current, total});
    }

    public boolean answered() {
        // Progress calls alone never make this true.
        return successes + failures.size() > 0;
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the final pass still returns
            // instead of failing.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
