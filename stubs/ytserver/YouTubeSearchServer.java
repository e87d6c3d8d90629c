// Stand-in for the YouTube Data API v3 server (a Google service that can't be had here): a small HTTP server on
// 127.0.0.1 that answers the search the served google-api-services-youtube client sends (GET /youtube/v3/search)
// in the API's response shape, from a small catalog of videos filtered by the q parameter: every word of q must
// occur in a video's title, description or channel title (case ignored). part and key are required as by the API,
// maxResults (0-50, default 5) limits the items. start() binds a free port and sets the system property
// "youtube.api.root" to the server's root URL, which MyUploadService passes to the client's setRootUrl.
package ytserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Where the API ranks results by relevance, matching here is plain substring search over
 * lowercased text, so the word "son" finds both the guitar lesson and the cumbia songs. Responses
 * carry no etag and no nextPageToken, which the API adds when more results exist, so a client
 * never pages past the first maxResults items.
 */
public class YouTubeSearchServer implements HttpHandler {
    public static final String ROOT_PROPERTY = "youtube.api.root";

    static class Video {
        String videoId, title, description, channelTitle;

        Video(String videoId, String title, String description, String channelTitle) {
            this.videoId = videoId;
            this.title = title;
            this.description = description;
            this.channelTitle = channelTitle;
        }
    }

    private static final Video[] CATALOG = {
            new Video("pN4x7Qd2kLm", "Relaxing piano music for study", "One hour of calm piano pieces", "Quiet Keys"),
            new Video("gT8rB1vW5zC", "Guitar lesson for beginners", "Your first chords on the acoustic guitar", "Six Strings School"),
            new Video("cM3uY6hE0aJ", "Cumbia mix to dance", "The best cumbia songs in one mix", "Radio Murcia Mix"),
            new Video("sL2dF9pK7wQ", "Salsa dance tutorial", "Basic salsa steps for couples", "Dance With Us"),
            new Video("kP5aE3lN8rT", "Cooking paella at home", "A traditional paella recipe step by step", "Kitchen Corner"),
            new Video("fB7hG2xS4yU", "Football highlights of the week", "Goals and saves of the weekend", "Sports Daily"),
            new Video("rS1nC6mV9oI", "Rain sounds for sleeping", "Ten hours of soft rain", "Nature Sounds"),
            new Video("eL4sZ0qJ3tD", "Learn Spanish in ten minutes", "Everyday phrases for travellers", "Language Lab"),
    };

    private static HttpServer server;

    /** Starts the server once (on a free port of 127.0.0.1) and returns its root URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", new YouTubeSearchServer());
            s.start();
            server = s;
        }
        String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty(ROOT_PROPERTY, root);
        return root;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            System.clearProperty(ROOT_PROPERTY);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!"/youtube/v3/search".equals(exchange.getRequestURI().getPath())) {
            send(exchange, error(404, "notFound", "Not Found"));
        } else if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, error(405, "methodNotAllowed", "Only GET is supported"));
        } else if (isEmpty(params.get("key"))) {
            // Any non-empty key passes here, while the API rejects a key it doesn't know.
            send(exchange, error(403, "forbidden", "The request is missing a valid API key."));
        } else if (isEmpty(params.get("part"))) {
            // Any non-empty part passes and each item always carries both id and snippet, while
            // the API rejects unknown part names and returns only the parts asked for.
            send(exchange, error(400, "required", "Required parameter: part"));
        } else {
            int max = 5;
            try {
                if (params.containsKey("maxResults")) {
                    max = Integer.parseInt(params.get("maxResults"));
                }
            } catch (NumberFormatException e) {
                max = -1;
            }
            if (max < 0 || max > 50) {
                send(exchange, error(400, "invalidParameter", "Invalid value for parameter maxResults"));
            } else {
                send(exchange, search(params.get("q"), params.get("type"), max));
            }
        }
    }

    private JsonObject search(String q, String type, int max) {
        List<Video> found = new ArrayList<>();
        // The catalog holds videos only: a search for channels or playlists alone finds nothing.
        if (type == null || type.contains("video")) {
            for (Video video : CATALOG) {
                if (matches(video, q)) {
                    found.add(video);
                }
            }
        }
        JsonArray items = new JsonArray();
        for (Video video : found.subList(0, Math.min(max, found.size()))) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video.videoId);
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", "https://i.ytimg.com/vi/" + video.videoId + "/default.jpg");
            thumb.addProperty("width", 120);
            thumb.addProperty("height", 90);
            JsonObject thumbnails = new JsonObject();
            thumbnails.add("default", thumb);
            // The snippet lacks the publishedAt and channelId the API gives, and thumbnails hold
            // only the default size where the API also gives medium and high.
            JsonObject snippet = new JsonObject();
            snippet.addProperty("title", video.title);
            snippet.addProperty("description", video.description);
            snippet.add("thumbnails", thumbnails);
            snippet.addProperty("channelTitle", video.channelTitle);
            snippet.addProperty("liveBroadcastContent", "none");
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", max);
        JsonObject response = new JsonObject();
        response.addProperty("kind", "youtube#searchListResponse");
        response.add("pageInfo", pageInfo);
        response.add("items", items);
        return response;
    }

    private static boolean matches(Video video, String q) {
        String text = (video.title + " " + video.description + " " + video.channelTitle).toLowerCase(Locale.ROOT);
        for (String word : (q == null ? "" : q).toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject error(int code, String reason, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("message", message);
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, JsonObject body) throws IOException {
        int code = body.has("error") ? body.getAsJsonObject("error").get("code").getAsInt() : 200;
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
