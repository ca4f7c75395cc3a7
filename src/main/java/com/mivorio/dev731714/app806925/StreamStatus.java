package com.mivorio.dev731714.app806925;

/**
 * A live stream's status as its server's status page (7.html) reports it: the body holds
 * "current listeners,stream up (1) or down (0),peak listeners,max listeners,unique listeners,
 * bitrate,song title".
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    /** Non-zero while the stream is up. */
    public int online;
    public String currentListeners;
    public String uniqueListeners;
    public String peakListeners;
    public String maxListeners;
    public String bitrate;
    private String songTitle = "";

    /** The one shared instance that stands for "no status". */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The status in a status page, or null when the page holds none. */
    public static StreamStatus parse(String page) {
        String body = page;
        int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            int end = page.toLowerCase().indexOf("</body>", start);
            body = page.substring(start + 6, end < 0 ? page.length() : end);
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (!fields[i].trim().matches("\\d+")) {
                return null;
            }
        }
        StreamStatus info = new StreamStatus();
        info.currentListeners = fields[0].trim();
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = fields[2].trim();
        info.maxListeners = fields[3].trim();
        info.uniqueListeners = fields[4].trim();
        info.bitrate = fields[5].trim();
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
