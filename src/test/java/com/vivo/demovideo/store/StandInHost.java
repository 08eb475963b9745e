package com.vivo.demovideo.store;

import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

import standin.StandInProvider;
import standin.StandInServer;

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
                server = StandInServer.start(0);
            }
            pointAt(server.port());
        }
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
}
