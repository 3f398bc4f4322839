/*
 * PhotoFeedStub: a small stand-in for the photo feed's web server (the app's Flickr10036 screen).
 * It serves an RSS 2.0 photo feed built from the image files of a folder, one item per image
 * (title from the file name, its size, date, media:content and media:thumbnail URLs), and the
 * images themselves. It answers requests in proxy form (GET http://host/path HTTP/1.1) as well as
 * plain ones, so the app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>,
 * whatever host its feed URL names.
 *
 *   java stubs/PhotoFeedStub.java <port> <folder>
 *
 * Any path outside /photos/ (e.g. /feed.rss) gets the feed; /photos/<image> gets that image of the
 * folder, and any other /photos/ path a 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class PhotoFeedStub {

    private static final Map<String, String> TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "webp", "image/webp");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/PhotoFeedStub.java <port> <folder>");
            System.exit(2);
        }
        File folder = new File(args[1]);
        if (!folder.isDirectory())
            throw new IOException("not a folder: " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("PhotoFeedStub: serving " + folder.getAbsolutePath() + " on 127.0.0.1:"
                + server.getAddress().getPort() + " (feed at http://<any host>/feed.rss)");
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        System.out.println(method + " " + uri);
        if (!method.equals("GET") && !method.equals("HEAD")) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        // Proxy form carries the host in the request line; plain form in the Host header.
        String host = uri.getHost() != null ? uri.getRawAuthority() : exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + host;
        if (path.startsWith("/photos/")) {
            File file = new File(folder, URLDecoder.decode(path.substring(8), StandardCharsets.UTF_8));
            if (type(file) == null || !file.isFile() || !file.getParentFile().equals(folder)) {
                send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, type(file), Files.readAllBytes(file.toPath()));
            return;
        }
        send(exchange, 200, "application/rss+xml; charset=utf-8", feed(folder, base).getBytes(StandardCharsets.UTF_8));
    }

    /** The feed: one item per image file of the folder, in name order. */
    static String feed(File folder, String base) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n"
                + "<title>" + xml(folder.getName()) + "</title>\n<link>" + base + "/</link>\n"
                + "<description>Photos from " + xml(folder.getName()) + "</description>\n");
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (type(file) == null || !file.isFile())
                continue;
            String name = file.getName();
            String title = name.substring(0, name.lastIndexOf('.')).replace('_', ' ').replace('-', ' ');
            String url = base + "/photos/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            BufferedImage image = ImageIO.read(file);
            String size = image == null ? "" : image.getWidth() + " x " + image.getHeight() + " pixels, ";
            String dimensions = image == null ? ""
                    : " width=\"" + image.getWidth() + "\" height=\"" + image.getHeight() + "\"";
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC));
            rss.append("<item>\n<title>").append(xml(title)).append("</title>\n")
                    .append("<link>").append(xml(url)).append("</link>\n")
                    .append("<guid>").append(xml(url)).append("</guid>\n")
                    .append("<description>").append(xml(name + ": " + size + file.length() + " bytes"))
                    .append("</description>\n")
                    .append("<pubDate>").append(date).append("</pubDate>\n")
                    .append("<media:content url=\"").append(xml(url)).append("\" type=\"").append(type(file))
                    .append("\" medium=\"image\" fileSize=\"").append(file.length()).append('"').append(dimensions)
                    .append(" />\n")
                    .append("<media:thumbnail url=\"").append(xml(url)).append('"').append(dimensions).append(" />\n")
                    .append("</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String type(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
