/*
 * STAND-IN for the locally served web hub, which is not part of this project and can't be had.
 * It is a small HTTP server (NanoHTTPD) on 127.0.0.1 that LocalHub starts in-process: GET / serves
 * one plain test page (index.html beside this file) that drives every SeanNative method and logs
 * what the app sends back to window.__seanNative; the JSON endpoints read and write the phone's
 * calendar through PhoneBridge; /tick and /read answer the background jobs in one line.
 */
package com.talmetec.hub;

import com.talmetec.app.PhoneBridge;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubServer extends NanoHTTPD {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    public HubServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession s) {
        try {
            Map<String, String> q = s.getParms();
            switch (s.getUri()) {
                case "/":
                    return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page());
                case "/now":
                    return json(new JSONObject().put("now", PhoneBridge.now())
                            .put("tz", PhoneBridge.posixTz()).toString());
                case "/calendar/events":
                    return json(PhoneBridge.calendarEvents(Integer.parseInt(q.get("offset")),
                            Integer.parseInt(q.get("span"))));
                case "/calendar/list":
                    return json(PhoneBridge.calendarList());
                case "/calendar/event":
                    return json(PhoneBridge.calendarEvent(Long.parseLong(q.get("id"))));
                case "/calendar/add":
                    return json(idOf(PhoneBridge.calendarAdd(body(s))));
                case "/calendar/update":
                    return json(idOf(PhoneBridge.calendarUpdate(Long.parseLong(q.get("id")), body(s))));
                case "/calendar/delete":
                    return json(idOf(PhoneBridge.calendarDelete(Long.parseLong(q.get("id")))));
                case "/calendar/autosync":
                    return json(new JSONObject().put("auto_sync", PhoneBridge.autoSync()).toString());
                case "/tick":
                    // The routine tick: the phone's local time and how many events today holds.
                    return text("tick " + PhoneBridge.now() + ", "
                            + new JSONArray(PhoneBridge.calendarEvents(0, 1)).length() + " events today");
                case "/read":
                    // The reading pass: the coming week's events, in one query well inside the
                    // seconds the job allows (LocalHub waits no longer than that).
                    return text("read " + new JSONArray(PhoneBridge.calendarEvents(0, 7)).length()
                            + " events of the coming week");
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, TEXT, "no such page");
            }
        } catch (Exception e) {
            // Refusals such as "no calendar permission" reach the page as an error and their message.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, TEXT, String.valueOf(e.getMessage()));
        }
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, JSON, body);
    }

    private static Response text(String line) {
        return newFixedLengthResponse(Response.Status.OK, TEXT, line);
    }

    private static String idOf(String id) {
        return "{\"id\":" + id + "}";
    }

    /** The request body as UTF-8 text, read to its Content-Length. */
    private static String body(IHTTPSession s) throws IOException {
        String length = s.getHeaders().get("content-length");
        byte[] buf = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(s.getInputStream()).readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    private static String page() throws IOException {
        try (InputStream in = HubServer.class.getResourceAsStream("index.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
