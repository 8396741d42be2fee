package com.alvelix.lke;

import android.net.Uri;
import android.os.Looper;

import com.alvelix.stub.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stub API server once on loopback and lets the main looper run until requests answer. */
public final class AppTestSupport {

    private static ApiServer server;

    private AppTestSupport() {
    }

    /** The running stub server, started on the port the app's server setting names. */
    public static synchronized ApiServer server() {
        if (server == null) {
            int port = port();
            // A successful connect means something already listens there, so fail instead of
            // starting a second server; a refused connect lands in catch and starts it.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                throw new IllegalStateException("another server holds port " + port);
            } catch (java.io.IOException e) {
                server = ApiServer.start(port);
            }
        }
        return server;
    }

    /** Stops the stub server; the next server() starts a new one. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The port of the app's server setting. */
    public static int port() {
        // getPort gives -1 when server_url names no port.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    }

    /** Runs the main looper until the condition holds or five seconds pass; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Idle runs the tasks already posted to the main looper, so response callbacks
            // delivered to the main thread run here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the pending requests answer for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last idle runs tasks posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
