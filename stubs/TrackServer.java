import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the tracks' host, which can't be had: a small HTTP file server on this machine
 * that serves the placeholder tracks in stubs/tracks (short MP3s with ID3 tags). The built-in
 * track list (res/values/arrays.xml) points at it.
 * Run from the project's root: java stubs/TrackServer.java [port, default 8086] [folder]
 */
public class TrackServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        File folder = new File(args.length > 1 ? args[1] : "stubs/tracks");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
