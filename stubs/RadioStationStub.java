/*
 * RadioStationStub: a small stand-in for the radio station's Shoutcast-style server, used in
 * place of the real station, which these machines cannot reach.
 *
 * It answers HTTP requests in proxy form (absolute-URI request lines such as
 * "GET http://radio.example.org:8000/7.html HTTP/1.0"; plain paths work too), whatever the host:
 * a path ending in "7.html" gets the statistics page, computed from the stub's own state, and any
 * other path gets an endless stream of silent MP3 frames at the given bitrate. The page is one
 * line, as a Shoutcast server writes it:
 *   current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 *   song title
 * where current is the number of streams being sent now, peak the most there have been at once,
 * and unique the distinct client addresses among the current listeners.
 *
 * Run: java stubs/RadioStationStub.java <port> [maxListeners] [bitrateKbps] [song title...]
 * and point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each accepted connection is served on its own thread, and the listener list and peak count that
 * those threads share are read and changed only under the instance's lock, in statsPage and
 * stream.
 */
public class RadioStationStub {

    /** MPEG-1 Layer III bitrates in kbps, by the header's bitrate index. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    /** Addresses of the listeners being streamed to now, one entry each. */
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    RadioStationStub(int maxListeners, int bitrate, String songTitle) {
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/RadioStationStub.java <port> [maxListeners] [bitrateKbps] [song title...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        int max = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        int kbps = args.length > 2 ? Integer.parseInt(args[2]) : 128;
        String title = args.length > 3 ? String.join(" ", java.util.Arrays.copyOfRange(args, 3, args.length)) : "";
        if (bitrateIndex(kbps) < 0) {
            System.err.println("bitrate must be one of the MPEG-1 Layer III rates (32 ... 320 kbps)");
            System.exit(2);
        }
        RadioStationStub stub = new RadioStationStub(max, kbps, title);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Radio station stub on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> stub.serve(socket)).start();
            }
        }
    }

    private static int bitrateIndex(int kbps) {
        for (int i = 1; i < BITRATES.length; i++) {
            if (BITRATES[i] == kbps) {
                return i;
            }
        }
        return -1;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            // Headers are read and ignored up to the blank line.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            // Proxy form: "http://host:port/path" becomes "/path".
            int schemeEnd = target.indexOf("://");
            if (schemeEnd >= 0) {
                int pathStart = target.indexOf('/', schemeEnd + 3);
                target = pathStart >= 0 ? target.substring(pathStart) : "/";
            }
            int query = target.indexOf('?');
            String path = query >= 0 ? target.substring(0, query) : target;
            System.out.println(s.getInetAddress().getHostAddress() + " " + requestLine);
            OutputStream out = s.getOutputStream();
            if (!"GET".equals(parts[0])) {
                out.write("HTTP/1.0 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.endsWith("7.html")) {
                byte[] body = statsPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } else {
                stream(s.getInetAddress(), out);
            }
            out.flush();
        } catch (IOException e) {
            // The client went away.
        }
    }

    /** The statistics page, from the listeners connected now. */
    synchronized String statsPage() {
        Set<InetAddress> unique = new HashSet<>(listeners);
        // The stream status field is always 1 here, while a Shoutcast server reports 0 when no
        // source is feeding the stream.
        return "<html><body>"
                + listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + ","
                + bitrate + "," + songTitle.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</body></html>";
    }

    /** Sends silent MP3 frames, paced at the bitrate, until the listener disconnects. */
    private void stream(InetAddress address, OutputStream out) throws IOException {
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                out.write("HTTP/1.0 503 Server Full\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Request headers are never looked at, so a client sending Icy-MetaData: 1 gets no
            // icy-metaint header and no in-stream title updates, which a Shoutcast server sends
            // when a client asks for them.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: Radio station stub\r\n"
                    + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // MPEG-1 Layer III, 44.1 kHz, mono, no CRC; all-zero side info decodes as silence.
            // Each frame holds 1152 samples, and its length is 144 * bitrate / sample rate bytes.
            byte[] frame = new byte[144 * bitrate * 1000 / 44100];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) (bitrateIndex(bitrate) << 4);
            frame[3] = (byte) 0xC4;
            long start = System.nanoTime();
            for (long sent = 0; ; sent++) {
                out.write(frame);
                out.flush();
                long due = start + sent * 1152L * 1000000000L / 44100L;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }
}
