/*
 * Keeps one StandInServer for the whole JVM and sends the JVM's https traffic to it through proxy
 * and trust-store system properties. It registers StandInProvider under each of its authorities,
 * and offers waitFor for tests whose work completes while the main looper keeps running.
 */
package com.vivo.demovideo.store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;

import standin.StandInProvider;
import standin.StandInServer;

import java.util.concurrent.Callable;

/**
 * Plays the host's part for a run under Robolectric: the stand-in server for the servers the code
 * names (reached through the JVM's https proxy setting) and the stand-in provider under each
 * authority of the phone's providers.
 */
public final class StandInHost {

    private static StandInServer server;

    private StandInHost() {
    }

    /** Starts the server once per JVM, and registers the providers for the current sandbox. */
    public static StandInServer start() {
        synchronized (StandInHost.class) {
            if (server == null) {
                // Port 0 lets the server bind any free port, and pointAt then reads the actual
                // port from port().
                server = StandInServer.start(0);
            }
            pointAt(server.port());
        }
        // Providers are registered on every call, outside the lock, because each test's sandbox
        // starts without them while the server lives on.
        for (String authority : StandInProvider.AUTHORITIES) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(StandInProvider.class).create(info);
        }
        return server;
    }

    /** Points the https proxy setting at a port: the server's, or a closed one to cut it off. */
    public static void pointAt(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", StandInServer.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.trustStorePassword());
    }

    /** Waits up to 20 s for background work, running what it posts to the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 20,000,000,000 ns, that is 20 s. done is checked before each idle, so a
        // condition that is already true returns at once.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
