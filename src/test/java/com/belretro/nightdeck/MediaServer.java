/*
 * Serves generated media over plain HTTP on a free loopback port, picked by binding to port 0, and
 * records every request's User-Agent. The WAV is built once in memory; the junk body is 4096 bytes
 * of repeating letters, not media.
 */
package com.belretro.nightdeck;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Local HTTP server on 127.0.0.1 with media made here: /tone.wav, /junk.bin; 404 elsewhere. */
final class MediaServer implements AutoCloseable {
    /**
     * Copy-on-write because the server thread adds while the test thread reads.
     */
    final List<String> userAgents = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] wav = wav(8000, 2);
        byte[] junk = new byte[4096];
        for (int i = 0; i < junk.length; i++) junk[i] = (byte) ('a' + i % 26);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/tone.wav") ? wav : path.equals("/junk.bin") ? junk : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A mono 16-bit PCM WAV of a quiet square wave. */
    private static byte[] wav(int rate, int seconds) {
        // Two bytes per mono 16-bit sample: 8000 Hz for 2 seconds gives 32000 data bytes after the
        // 44-byte header, and the 2000 ms the player tests expect.
        int data = rate * seconds * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes());
        // A 16-byte fmt chunk: format 1 (PCM), one channel, the rate, a byte rate of rate * 2,
        // block align 2, 16 bits.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(data);
        // The sign flips every 20 samples, a 40-sample period, so 200 Hz at 8000 Hz.
        for (int i = 0; i < rate * seconds; i++) b.putShort((short) ((i / 20) % 2 == 0 ? 2000 : -2000));
        return b.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
