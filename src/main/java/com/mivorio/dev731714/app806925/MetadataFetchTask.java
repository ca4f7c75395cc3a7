package com.mivorio.dev731714.app806925;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's status page (7.html beside the stream). Servers
 * give that page only to browsers, so the request names itself as one.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamStatus> {
    /** The page is no status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered with an http error. */
    static final int ERROR_HTTP = -3;

    /**
     * onError gets the stream's address for ERROR_NOT_A_STATUS_PAGE and ERROR_HTTP, the I/O
     * error's text for ERROR_IO; onResult follows it with StreamStatus.empty().
     */
    public interface ResultListener {
        void onResult(StreamStatus result);

        void onError(String message, int code);
    }

    private final ResultListener listener;
    private String url;
    private String errorMessage;
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = HttpUtils.openConnection(URI.create(url).resolve("/7.html").toString(),
                    "text/html", "Mozilla/5.0", 15000, 15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
            }
            StreamStatus info = StreamStatus.parse(page.toString(StandardCharsets.UTF_8.name()));
            if (info == null) {
                fail(url, ERROR_NOT_A_STATUS_PAGE);
            }
            return info;
        } catch (HttpUtils.HttpStatusException e) {
            fail(url, ERROR_HTTP);
        } catch (IOException | IllegalArgumentException e) {
            fail(String.valueOf(e.getMessage()), ERROR_IO);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private void fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        if (info == null) {
            listener.onError(errorMessage, errorCode);
            info = StreamStatus.empty();
        }
        listener.onResult(info);
    }
}
