/*
 * Starts the locally served web hub in this process and answers for it: start() serves the hub on
 * 127.0.0.1 once and hands back its URL, and tick() and readTick() ask the running hub for its
 * routine tick and its reading pass over HTTP, starting it first when it is down. The hub's server
 * side reads and writes the phone's calendar through PhoneBridge, whose context is set here.
 */
package com.talmetec.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.talmetec.hub.HubServer;

/**
 * The hub runs once per process; every caller (the activity, its retry button, the background
 * jobs) shares it.
 */
final class LocalHub {
    /** Null until the first start; replaced when the running server has died. */
    private static HubServer server;

    private LocalHub() {}

    /** The only host the WebView keeps in the app and grants mic capture to. */
    static String host() { return "127.0.0.1"; }

    /**
     * Starts the hub unless it is already serving, and returns its URL. Throws when the server
     * cannot bind, so the caller shows its failure screen.
     */
    static synchronized String start(Context ctx) throws IOException {
        PhoneBridge.context = ctx.getApplicationContext();
        if (server == null || !server.isAlive()) {
            // Port 0 takes a free port, read back from the bound socket.
            HubServer s = new HubServer(host(), 0);
            s.start();
            server = s;
        }
        return "http://" + host() + ":" + server.getListeningPort() + "/";
    }

    /** The hub's routine tick, as its one-line answer. */
    static String tick(Context ctx) throws IOException {
        return ask(start(ctx) + "tick", 60);
    }

    /** The hub's reading pass, bounded by `seconds`, as its one-line answer. */
    static String readTick(Context ctx, int seconds) throws IOException {
        return ask(start(ctx) + "read?seconds=" + seconds, seconds);
    }

    /** GET the URL and return the first line of the answer; an error status throws. */
    private static String ask(String url, int seconds) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        // The pass may take its whole allowance; a little more covers the answer itself.
        c.setReadTimeout((seconds + 5) * 1000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("hub answered " + c.getResponseCode());
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String line = r.readLine();
                return line == null ? "" : line;
            }
        } finally {
            c.disconnect();
        }
    }
}
