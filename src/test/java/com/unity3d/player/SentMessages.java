package com.unity3d.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Reads what reaches Unity: the lines that UnityPlayer.UnitySendMessage prints, while standard
 * output still shows them; runs the main looper until what is awaited shows.
 */
public class SentMessages {
    private static PrintStream original;
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public static void start() {
        original = System.out;
        captured.reset();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (captured) {
                    captured.write(b);
                }
            }
        }, true));
    }

    public static void stop() {
        System.setOut(original);
    }

    public static String text() {
        synchronized (captured) {
            return new String(captured.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until done holds, for the given milliseconds at most. */
    public static void runLooperUntil(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until UnitySendMessage(gameObject, method, message…) shows, for 20 s at most. */
    public static void waitFor(String gameObject, String method, String message) throws InterruptedException {
        String line = "UnitySendMessage(" + gameObject + ", " + method + ", " + message;
        runLooperUntil(() -> text().contains(line), 20000);
        if (!text().contains(line)) {
            fail("no " + line + " in:\n" + text());
        }
    }
}
