// Stand-in for Firebase Cloud Storage's download server (see FirebaseStorage): a small HTTP server on
// 127.0.0.1, started on first use on a free port (its threads are daemons), that answers GET
// /<object path, segments URL-encoded> with the stored file's bytes and a Content-Type guessed from its
// name, 404 when there is no such object. Download URLs point here.
package com.google.firebase.storage;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

class StorageServer implements HttpHandler {

    private static HttpServer server;

    /** Starts the server once and returns its root URL, "http://127.0.0.1:PORT/". */
    static synchronized String start() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/", new StorageServer());
            // the dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = s;
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The server's port, or -1 while it has not started (and no download URL of it exists). */
    static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** The object's download URL. */
    static Uri url(StorageReference ref) throws IOException {
        StringBuilder url = new StringBuilder(start());
        String separator = "";
        for (String segment : ref.path.split("/")) {
            url.append(separator).append(Uri.encode(segment));
            separator = "/";
        }
        return Uri.parse(url.toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = null;
        try {
            file = FirebaseStorage.getInstance().getReference().child(exchange.getRequestURI().getPath()).existingFile();
        } catch (Exception e) {
            // a bad path or no such object
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
        } else if (file == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            // a length of 0 would mean chunked, -1 no body
            exchange.sendResponseHeaders(200, file.length() > 0 ? file.length() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }
}
