// Stand-in for the station's schedule API (admin.webradio.example), which cannot be had here:
// a small HTTP server on a loopback port answering GET /api/app.json with the schedule and
// playlist JSON, built at each request around the current time from the programme list below.
// Times are UTC wall-clock strings without zone, as the API gives them.
package com.obtalia.refnet.standin;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleApiServer {
    /** Slot art bundled with the app, relative to assets/web/. */
    public static final String SLOT_IMAGE = "images/slots/refnet/slot.png";
    private static final int ITEMS_BEFORE_NOW = 1;
    private static final int ITEMS_AFTER_NOW = 6;

    /** title, artist (host), organization, slot type, then the songs' titles and artists. */
    private static final String[][] PROGRAMMES = {
            {"Morning Light", "Ruth Calder", "Refnet Radio", "program",
                    "Come Thou Fount", "Grace Choir", "Be Thou My Vision", "Hill Street Singers"},
            {"Grace and Truth", "Samuel Ortiz", "Covenant Media", "sermon",
                    "Romans 8, part 1", "Samuel Ortiz", "Romans 8, part 2", "Samuel Ortiz"},
            {"Evening Hymns", "Anna Brooks", "Refnet Radio", "music",
                    "Abide With Me", "St. Mark's Choir", "It Is Well", "Anna Brooks"},
    };

    private final HttpServer mServer;
    private final long mItemMillis;

    /** itemSeconds: the length of each playlist item (and its slot); the API's is 30 minutes. */
    public ScheduleApiServer(int itemSeconds) throws IOException {
        mItemMillis = itemSeconds * 1000L;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/app.json", this::answer);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Points the app's http-request calls, whatever host they name, at this server. */
    public HttpRequest.ConnectionFactory connectionFactory() {
        final int port = mServer.getAddress().getPort();
        return new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                // Scheme, host and port of the requested URL are replaced, unlike the library's
                // default factory, which opens the URL as given. Only its path and query are kept,
                // so an https request reaches this server over plain http.
                return (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                // The proxy argument is ignored, unlike the library's default factory, which opens
                // the connection through the given proxy.
                return create(url);
            }
        };
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            body = build(System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Items back to back, aligned on multiples of the item length, around the given instant. */
    private JSONObject build(long now) throws JSONException {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long current = now / mItemMillis;

        JSONArray items = new JSONArray();
        JSONArray slots = new JSONArray();
        for (long n = current - ITEMS_BEFORE_NOW; n <= current + ITEMS_AFTER_NOW; n++) {
            long starts = n * mItemMillis;
            long ends = starts + mItemMillis;
            String[] programme = PROGRAMMES[(int) (n % PROGRAMMES.length)];
            String file = "item-" + n;

            items.put(new JSONObject()
                    .put("id", n)
                    .put("starts", utc.format(new Date(starts)))
                    .put("ends", utc.format(new Date(ends)))
                    .put("m3u8", file + ".m3u8")
                    .put("mp4", new JSONObject().put("hi", file + "-hi.mp4").put("lo", file + "-lo.mp4"))
                    .put("webm", new JSONObject().put("hi", file + "-hi.webm").put("lo", file + "-lo.webm")));

            JSONArray songs = new JSONArray();
            int songCount = (programme.length - 4) / 2;
            for (int s = 0; s < songCount; s++) {
                long songStarts = starts + s * mItemMillis / songCount;
                long songEnds = starts + (s + 1) * mItemMillis / songCount;
                songs.put(new JSONObject()
                        .put("title", programme[4 + 2 * s])
                        .put("artist", programme[5 + 2 * s])
                        .put("starts", utc.format(new Date(songStarts)))
                        .put("ends", utc.format(new Date(songEnds))));
            }

            slots.put(new JSONObject()
                    .put("title", programme[0])
                    .put("artist", programme[1])
                    .put("starts", utc.format(new Date(starts)))
                    .put("ends", utc.format(new Date(ends)))
                    .put("station", "RefNet")
                    .put("image", new JSONObject().put("local", SLOT_IMAGE))
                    .put("songs", songs)
                    .put("show_title", programme[0])
                    .put("show_host", programme[1])
                    .put("organization_name", programme[2])
                    .put("slot_type", programme[3])
                    .put("resource_title", programme[0] + " #" + n));
        }

        return new JSONObject()
                .put("playlist", new JSONObject()
                        .put("meta", new JSONObject().put("base_path", "http://media.webradio.example/audio/"))
                        .put("collection", items))
                .put("schedule", new JSONObject().put("collection", slots));
    }
}
