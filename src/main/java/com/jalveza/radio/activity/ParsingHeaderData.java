package com.jalveza.radio.activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the now-playing title of a radio stream from its in-band (ICY) metadata: asked with the
 * header Icy-MetaData: 1, the stream answers with icy-metaint: N, then sends N audio bytes, one
 * length byte L and L * 16 bytes of metadata such as StreamTitle='Artist - Title';
 */
public class ParsingHeaderData {

    public static class TrackData {
        public String artist = "";
        public String title = "";
    }

    /**
     * Returns the stream's current track, or null when the stream carries no metadata or can't
     * be read.
     */
    public TrackData getTrackDetails(URL streamUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) streamUrl.openConnection();
            conn.setRequestProperty("Icy-MetaData", "1");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int metaInt = conn.getHeaderFieldInt("icy-metaint", -1);
            if (metaInt < 0) {
                return null;
            }
            InputStream stream = conn.getInputStream();
            readFully(stream, metaInt);
            int length = stream.read() * 16;
            if (length <= 0) {
                return null;
            }
            return parseMetadata(new String(readFully(stream, length), "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] readFully(InputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = stream.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("Stream ended inside its metadata");
            }
            read += n;
        }
        return bytes;
    }

    private static TrackData parseMetadata(String metadata) {
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        int end = metadata.indexOf("';", start);
        String streamTitle = metadata.substring(start, end < 0 ? metadata.length() : end).trim();
        TrackData trackData = new TrackData();
        int dash = streamTitle.indexOf(" - ");
        if (dash < 0) {
            trackData.title = streamTitle;
        } else {
            trackData.artist = streamTitle.substring(0, dash).trim();
            trackData.title = streamTitle.substring(dash + 3).trim();
        }
        return trackData;
    }
}
