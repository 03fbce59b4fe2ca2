package cl.sellania.newradioomega;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Runs the stub server of stubs/ for the tests and the start, and points the app's settings at it. */
final class Stub {
    private static StubServer server;

    private Stub() {
    }

    static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(new File("stubs/data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Points the radio server and the token service at the stub; returns its address. */
    static String pointAppAtStub() {
        String base = server().base();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("servidor_radio", base).putString("servidor_twitch", base).commit();
        return base;
    }

    /** Runs the main looper, and lets the clock and the other threads go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
