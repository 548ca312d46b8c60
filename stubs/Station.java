/*
 * Stand-in for the radio station's web API, which can't be had here: a small server on this
 * machine that computes its answers from a playlist file of "Artist - Title" lines.
 * Every given number of seconds the track on air moves to the next line (around to the first).
 *   GET /api/NowPlaying  {"current_track": {"title": ..., "artwork_url_large": ...}}
 *   GET /api/History     {"tracks": [{"title": ..., "artwork_url": ...}, ...]}, the tracks aired so far, newest first
 *   GET /art/N.png, /logo.png  small PNGs of one solid colour each, different for each
 * Run: java stubs/Station.java PLAYLIST SECONDS [PORT], the port of the app's settings by default.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class Station
{
    public static void main(String[] args) throws IOException
    {
        List<String> playlist = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            if (!line.isBlank()) playlist.add(line.strip());
        }
        long seconds = Long.parseLong(args[1]);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8090;
        long start = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            int aired = (int) ((System.currentTimeMillis() - start) / 1000 / seconds) + 1;
            if (path.equals("/api/NowPlaying")) {
                send(exchange, "application/json", ("{\"current_track\": " + track(playlist, aired - 1, base, "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/History")) {
                StringBuilder tracks = new StringBuilder();
                for (int i = aired - 1; i >= 0; i--) {
                    tracks.append(tracks.length() > 0 ? ", " : "").append(track(playlist, i, base, "artwork_url"));
                }
                send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logo.png")) {
                send(exchange, "image/png", png(new Color(20, 40, 120)));
            } else if (path.matches("/art/\\d+\\.png")) {
                int line = Integer.parseInt(path.replaceAll("\\D", ""));
                send(exchange, "image/png", png(Color.getHSBColor(line * 0.17f % 1, 0.7f, 0.9f)));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Stand-in station on " + server.getAddress() + ", " + playlist.size() + " tracks, " + seconds + " s each");
    }

    /* The i-th track aired; its artwork is named by its line in the playlist. */
    static String track(List<String> playlist, int i, String base, String artworkKey)
    {
        int line = i % playlist.size();
        String title = playlist.get(line).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"" + artworkKey + "\": \"" + base + "/art/" + line + ".png\"}";
    }

    static byte[] png(Color color) throws IOException
    {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
