/*
 * Stand-in for the app's own backend, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) that answers the services named in UrlService from one data file
 * (stubs/backend/data.json), serves the image folders and the podcasts' audio beside it, plays
 * each radio as a stream with in-band (ICY) metadata, and answers the track search that the app
 * asks for a track's artwork. Started by `mvn -q compile exec:java`.
 */
package backend;

import com.jalveza.radio.webService.UrlService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    /** How long a radio plays each of its "Artist - Title" entries before the next. */
    static final long ENTRY_MILLIS = 60000;
    /** Audio bytes between two metadata blocks: one second of the 8 kHz, 8-bit audio file. */
    static final int META_INT = 8000;

    private final HttpServer server;
    private final JSONArray apps;
    private final File dir;
    private final File outbox;
    public final String baseUrl;

    private Backend(int port, File dataFile, File outbox) throws IOException, JSONException {
        apps = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getJSONArray("apps");
        dir = dataFile.getParentFile();
        this.outbox = outbox;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/" + UrlService.GET_WS, exchange -> answer(exchange, service(exchange)));
        server.createContext("/img/", this::file);
        server.createContext("/audio/", this::file);
        server.createContext("/stream/", this::stream);
        server.createContext("/search", this::search);
        server.start();
    }

    /** Starts the stand-in on the given port (0 for a free one). */
    public static Backend start(int port, File dataFile, File outbox) throws IOException, JSONException {
        return new Backend(port, dataFile, outbox);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : URI.create(UrlService.BASE_URL).getPort();
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
        File outbox = new File(args.length > 2 ? args[2] : new File(System.getProperty("java.io.tmpdir"), "outbox.txt").getPath());
        Backend backend = start(port, data, outbox);
        System.out.println("Backend stand-in on " + backend.baseUrl + ", mail goes to " + outbox.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** The app whose uuid this is, or null. */
    public JSONObject app(String uuid) throws JSONException {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("uuid").equals(uuid)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject service(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String name = exchange.getRequestURI().getPath().substring(("/" + UrlService.GET_WS).length());
        try {
            if (name.equals(UrlService.SEND_MAIL)) {
                return sendMail(form.get("email"), form.get("object"), form.get("content"));
            }
            JSONObject app = app(form.get(name.equals(UrlService.ADD_TOKEN) ? "uuidapp" : "uuid"));
            if (app == null) {
                return error("404", "Application inconnue");
            }
            JSONArray data = new JSONArray();
            switch (name) {
                case UrlService.GET_APP:
                    data.put(pick(app, "nom", "email_client", "isDonwloadable", "linkAndroid", "iconeRadio", "iconePage",
                            "iconePodcast", "iconeContact", "couleurprincipale", "couleursecondaire", "couleurtext",
                            "couleurlistingprimaire", "couleurlistingsecondaire"));
                    break;
                case UrlService.GET_RADIOS:
                    for (int i = 0; i < app.getJSONArray("radios").length(); i++) {
                        JSONObject radio = app.getJSONArray("radios").getJSONObject(i);
                        data.put(pick(radio, "id", "nom", "description", "logo").put("url", baseUrl + "stream/" + radio.getString("id")));
                    }
                    break;
                case UrlService.GET_PODCASTS:
                    for (int i = 0; i < app.getJSONArray("podcasts").length(); i++) {
                        JSONObject podcast = app.getJSONArray("podcasts").getJSONObject(i);
                        data.put(pick(podcast, "id", "titre", "description", "logo").put("url", baseUrl + "audio/" + podcast.getString("audio")));
                    }
                    break;
                case UrlService.GET_PAGES:
                    data = app.getJSONArray("pages");
                    break;
                case UrlService.ADD_TOKEN:
                    if (!app.has("tokens")) {
                        app.put("tokens", new JSONArray());
                    }
                    app.getJSONArray("tokens").put(new JSONObject().put("token", form.get("token"))
                            .put("device_type", form.get("device_type")).put("packagename", form.get("packagename")));
                    break;
                default:
                    return error("404", "Service inconnu");
            }
            return new JSONObject().put("callResult", "200").put("data", data);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject sendMail(String email, String object, String content) throws JSONException, IOException {
        JSONObject client = null;
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).optString("email_client").equals(email)) {
                client = apps.getJSONObject(i);
            }
        }
        if (client == null) {
            return error("404", "Client inconnu");
        }
        if (object == null || object.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            return error("400", "L'objet et le message sont obligatoires");
        }
        synchronized (this) {
            try (Writer writer = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
                writer.write("To: " + email + "\nSubject: " + object + "\n\n" + content + "\n\n");
            }
        }
        return new JSONObject().put("callResult", "200");
    }

    /** Serves a file of the data folder, e.g. /img/radios/soleil.png. */
    private void file(HttpExchange exchange) throws IOException {
        File file = new File(dir, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "audio/wav");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Plays a radio, /stream/{id}: its audio file over and over, paced at one second a block. Asked
     * with Icy-MetaData: 1, each block of META_INT bytes is followed by a length byte L and L * 16
     * bytes holding StreamTitle='Artist - Title'; (NUL padded), the radio's current entry.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/stream/".length());
        JSONObject radio = null;
        byte[] audio;
        try {
            for (JSONObject each : radios()) {
                if (radio == null && each.getString("id").equals(id)) {
                    radio = each;
                }
            }
            if (radio == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            audio = Files.readAllBytes(new File(dir, "audio/" + radio.getString("audio")).toPath());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int position = 0;
            while (true) {
                for (int i = 0; i < META_INT; i++) {
                    out.write(audio[position]);
                    position = (position + 1) % audio.length;
                }
                // A metadata block follows every audio block here, so its length byte is never 0
                // (even an empty title, StreamTitle='';, takes 15 bytes and so one 16-byte block).
                // A real ICY server may instead send a zero length byte when the title hasn't
                // changed, and ParsingHeaderData.getTrackDetails returns null when it reads one.
                if (icy) {
                    byte[] title = ("StreamTitle='" + current(radio).optString("streamTitle") + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (title.length + 15) / 16;
                    byte[] metadata = new byte[blocks * 16];
                    System.arraycopy(title, 0, metadata, 0, title.length);
                    out.write(blocks);
                    out.write(metadata);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            exchange.close();
        }
    }

    /** The entry that the radio plays now (its streamTitle and artwork): each one in turn, ENTRY_MILLIS long. */
    public JSONObject current(JSONObject radio) {
        try {
            JSONArray titles = radio.getJSONArray("titles");
            return titles.getJSONObject((int) (System.currentTimeMillis() / ENTRY_MILLIS % titles.length()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The track search that the app asks for the artwork of what plays, /search?term=title artist:
     * each entry of the radios that has an artwork and holds every word of the term, as the URL of
     * that artwork; none for a blank term.
     */
    private void search(HttpExchange exchange) throws IOException {
        String term = form(String.valueOf(exchange.getRequestURI().getRawQuery())).getOrDefault("term", "").trim().toLowerCase(Locale.ROOT);
        JSONArray results = new JSONArray();
        try {
            for (JSONObject radio : radios()) {
                JSONArray titles = radio.optJSONArray("titles");
                for (int i = 0; titles != null && i < titles.length(); i++) {
                    JSONObject entry = titles.getJSONObject(i);
                    String streamTitle = entry.getString("streamTitle").toLowerCase(Locale.ROOT);
                    boolean found = !term.isEmpty() && entry.has("artwork");
                    for (String word : term.split("\\s+")) {
                        found &= streamTitle.contains(word);
                    }
                    if (found) {
                        results.put(new JSONObject().put("artworkUrl100", baseUrl + "img/artworks/" + entry.getString("artwork")));
                    }
                }
            }
            answer(exchange, new JSONObject().put("resultCount", results.length()).put("results", results));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Every app's radios. */
    private List<JSONObject> radios() throws JSONException {
        List<JSONObject> radios = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONArray appRadios = apps.getJSONObject(i).getJSONArray("radios");
            for (int j = 0; j < appRadios.length(); j++) {
                radios.add(appRadios.getJSONObject(j));
            }
        }
        return radios;
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                picked.put(key, from.get(key));
            }
        }
        return picked;
    }

    private static JSONObject error(String callResult, String message) throws IOException {
        try {
            return new JSONObject().put("callResult", callResult).put("message", message);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
