/*
 * Tests the ICY title reader against a local HTTP server on a free port, started before and
 * stopped after each test: one path sends a metadata block and gets artist and title split out,
 * the other sends none and gives null.
 */
package com.jalveza.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalveza.radio.activity.ParsingHeaderData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class ParsingHeaderDataTest {
    private HttpServer server;
    private String base;

    /** /icy answers as an ICY stream does: 16 audio bytes, then a metadata block; /plain has none. */
    @Before
    public void serveStreams() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Metadata is sent only when the path is /icy and the client asked for it with
            // Icy-MetaData: 1.
            boolean icy = exchange.getRequestURI().getPath().equals("/icy")
                    && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            if (icy) {
                exchange.getResponseHeaders().set("icy-metaint", "16");
            }
            // A length of 0 makes the server send the body chunked, with no declared size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16]);
                if (icy) {
                    // A length byte of 3 announces 3 * 16 = 48 bytes; the 41-byte title is padded
                    // with zero bytes to fill them.
                    byte[] metadata = new byte[48];
                    byte[] title = "StreamTitle='Nina Simone - Feeling Good';".getBytes("UTF-8");
                    System.arraycopy(title, 0, metadata, 0, title.length);
                    out.write(3);
                    out.write(metadata);
                }
                out.write(new byte[16]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void readsArtistAndTitleFromTheStreamMetadata() throws Exception {
        ParsingHeaderData.TrackData track = new ParsingHeaderData().getTrackDetails(new URL(base + "icy"));
        assertEquals("Nina Simone", track.artist);
        assertEquals("Feeling Good", track.title);
    }

    @Test
    public void streamWithoutMetadataGivesNoTrack() throws Exception {
        // Without icy-metaint the reader returns null before reading any of the body.
        assertNull(new ParsingHeaderData().getTrackDetails(new URL(base + "plain")));
    }
}
