/*
 * Serves test media that is generated on the fly, so the player tests need no media files. Every
 * request first increments a counter that tests read to see whether the player retried or stopped
 * retrying. Each request then runs on its own pooled thread, so a hanging /hang.ts never blocks
 * other requests. close() sets the closed flag that releases hanging responses and then stops the
 * server. The small MP4 is assembled box by box from big-endian integers.
 */
package de.galnerio.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test media over HTTP on 127.0.0.1, made as they are served: {@code /vod-N.mp3} is N seconds of
 * constant-bitrate MP3 (8 kbit/s, 72-byte frames of 72 ms, with Range support),
 * {@code /hls-N.m3u8} an HLS VOD playlist of N 10-second MP3 segments ({@code /live-N.m3u8} the same
 * as a live playlist that never ends), {@code /video-24fps.mp4} two seconds of 176x144 H.263 frames at
 * 24 fps (an MP4 whose samples are blank), {@code /hang.ts} answers with headers and then no data until
 * the server closes; anything else is 404.
 */
final class MediaServer implements AutoCloseable {
    private static final int FRAME = 72;
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xE3, 0x18, (byte) 0xC0};
    private final HttpServer server;
    /**
     * Counts every request, 404s included; tests compare its values before and after a wait.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because close() sets it from the test thread while handler threads poll it.
     */
    private volatile boolean closed;

    MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each exchange its own thread, so a /hang.ts response that never ends
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private void serve(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String path = ex.getRequestURI().getPath();
        // Closing the exchange at the end of every branch completes or cuts the response.
        try (ex) {
            if (path.matches("/(hls|live)-\\d+\\.m3u8")) {
                boolean vod = path.startsWith("/hls");
                // Takes the first run of digits, so "/hls-36.m3u8" gives 36 segments.
                int segments = Integer.parseInt(path.replaceAll("\\D*(\\d+).*", "$1"));
                StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                        + (vod ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : ""));
                // Every segment is the relative URL vod-10.mp3, which resolves against the
                // playlist URL to this same server. 36 segments of 10.0 s declare 360 s.
                for (int i = 0; i < segments; i++) list.append("#EXTINF:10.0,\nvod-10.mp3\n");
                // Without ENDLIST and a VOD type the playlist stays open, so a player keeps
                // treating /live-N as live.
                byte[] body = list.append(vod ? "#EXT-X-ENDLIST\n" : "").toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else if (path.matches("/vod-\\d+\\.mp3")) {
                // 8 kbit/s is 1,000 bytes a second, rounded down to whole 72-byte frames. For
                // /vod-600.mp3: 600,000 / 72 = 8,333 frames, giving 599,976 bytes, which is also
                // 599,976 ms.
                long length = Long.parseLong(path.replaceAll("\\D*(\\d+).*", "$1")) * 1000 / FRAME * FRAME;
                long from = 0;
                String range = ex.getRequestHeaders().getFirst("Range");
                // Only the start of the range is honoured; "bytes=1000-" serves from byte 1,000 to
                // the end.
                if (range != null) from = Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.getResponseHeaders().set("Accept-Ranges", "bytes");
                if (range != null) {
                    // For example, "bytes 1000-599975/599976" for /vod-600.mp3.
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                }
                ex.sendResponseHeaders(range != null ? 206 : 200, length - from);
                OutputStream out = ex.getResponseBody();
                // 100 frames per write.
                byte[] chunk = new byte[FRAME * 100];
                for (long at = from; at < length; ) {
                    int n = (int) Math.min(chunk.length, length - at);
                    for (int i = 0; i < n; i++) {
                        // The position within a frame is taken from the absolute offset, so a
                        // range that starts mid-frame still lines up with the frame headers.
                        int inFrame = (int) ((at + i) % FRAME);
                        chunk[i] = inFrame < 4 ? HEADER[inFrame] : 0;
                    }
                    out.write(chunk, 0, n);
                    at += n;
                }
            } else if (path.equals("/video-24fps.mp4")) {
                byte[] body = mp4(48, 24);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else if (path.equals("/hang.ts")) {
                // Declares a 1,000,000-byte body and then sends nothing until close() sets closed.
                ex.sendResponseHeaders(200, 1_000_000);
                while (!closed) Thread.sleep(50);
            } else {
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException ignore) {
            // the player closed the connection (seek, release)
        }
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
    }

    /** An MP4 of one H.263 video track: frames of 16 blank bytes, fps frames a second. */
    private static byte[] mp4(int frames, int fps) {
        // 48 frames at 24 fps give 2,000 ms.
        int ms = frames * 1000 / fps;
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), matrix, new byte[24], ints(2));
        // The last two integers are the track width and height in 16.16 fixed point.
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0, 0, 0), matrix, ints(176 << 16, 144 << 16));
        // The media timescale is fps × 1000 ticks a second, so 48,000 ticks at 24,000 a second is
        // 2 s.
        byte[] mdhd = box("mdhd", ints(0, 0, 0, fps * 1000, frames * 1000, 0x55c40000));
        byte[] hdlr = box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[13]);
        byte[] h263 = box("H263", new byte[6], new byte[]{0, 1}, new byte[16], new byte[]{0, (byte) 176, 0, (byte) 144},
                ints(0x480000, 0x480000, 0), new byte[]{0, 1}, new byte[32], new byte[]{0, 0x18, -1, -1});
        byte[] head = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0), "isom".getBytes(StandardCharsets.US_ASCII));
        byte[] moov = null;
        // stco must hold the file offset of the sample data: the ftyp box, plus moov, plus mdat's
        // 8-byte header. That offset sits inside moov itself, so moov is built once to learn its
        // size and again with the offset. Every field has a fixed width, so the size does not
        // change, and the loop ends after the second pass.
        for (int offset = 0; moov == null || offset != head.length + moov.length + 8; ) {
            offset = moov == null ? 0 : head.length + moov.length + 8;
            // stts gives every sample a duration of 1,000 ticks, which is 1/24 s, so 24 fps. stsc
            // puts all frames in one chunk. stsz gives each a size of 16 bytes. stco holds the
            // single chunk's offset.
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), h263), box("stts", ints(0, 1, frames, 1000)),
                    box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 16, frames)), box("stco", ints(0, 1, offset)));
            moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl))));
        }
        // mdat holds frames × 16 zero bytes, which matches the sample sizes.
        return concat(head, moov, box("mdat", new byte[16 * frames]));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        // The box size counts the 4-byte size field and the 4-byte type as well as the body.
        return concat(ints(body.length + 8), type.getBytes(StandardCharsets.US_ASCII), body);
    }

    private static byte[] ints(int... values) {
        // ByteBuffer writes big-endian by default, which is the byte order the boxes use.
        ByteBuffer out = ByteBuffer.allocate(values.length * 4);
        for (int v : values) out.putInt(v);
        return out.array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
