/*
 * Static helpers for fetching over HTTP with HttpURLConnection. openConnection sets timeouts and
 * headers and rejects statuses of 400 and above. hasUnacceptableContentType checks the response's
 * type against a list of prefixes, and download streams the body into a file. openConnection
 * disconnects before it throws, and download disconnects whether or not it succeeds.
 */
package com.mivorio.dev731714.app806925;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Opens http connections and copies what they serve into files. */
public final class HttpUtils {
    /** Follows a transfer; onProgress returns true to stop it. */
    public interface TransferListener {
        int getBufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /** The server answered with an error status. */
    static final class HttpStatusException extends IOException {
        HttpStatusException(String url, int status) {
            super("HTTP " + status + " for " + url);
        }
    }

    private HttpUtils() {
    }

    /**
     * Connects with the given Accept header (and User-Agent when not null); an error status throws
     * HttpStatusException.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        // openConnection does not send anything yet. getResponseCode below makes the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            connection.disconnect();
            throw e;
        }
        // Success and redirect statuses pass. E.g. 404 throws HttpStatusException with the message
        // "HTTP 404 for " plus the url.
        if (status >= 400) {
            connection.disconnect();
            throw new HttpStatusException(url, status);
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> unacceptableMimeTypes) {
        String type = connection.getContentType();
        // A response with no Content-Type counts as acceptable.
        if (type == null) {
            return false;
        }
        // Both sides are lowercased and compared as prefixes, so "Text/HTML; charset=UTF-8"
        // matches "text/html".
        type = type.toLowerCase(Locale.US);
        for (String unacceptable : unacceptableMimeTypes) {
            if (type.startsWith(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into the file, reporting the bytes written after each buffer. A stopped
     * transfer leaves no file behind.
     */
    public static void download(HttpURLConnection connection, File file, TransferListener listener)
            throws IOException {
        // An unknown length of -1 is reported as 0.
        listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
        // The body goes into a .part file that is renamed to the target only after the stream has
        // ended cleanly.
        File partial = new File(file.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long written = 0;
            while (true) {
                int filled = 0;
                // The buffer is filled completely unless the stream ends. E.g. an 8192-byte buffer
                // and a 20000-byte body report 8192, 16384 and 20000.
                for (int n; filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1; ) {
                    filled += n;
                }
                // An empty fill means end of stream, and only this path marks the transfer
                // complete.
                if (filled == 0) {
                    complete = true;
                    break;
                }
                out.write(buffer, 0, filled);
                written += filled;
                // A true return stops without setting complete, so the partial file is deleted
                // below.
                if (listener.onProgress(written)) {
                    break;
                }
            }
        } finally {
            connection.disconnect();
            // After a stop, a read or write error, or a failed rename, the .part file is deleted.
            // Only a complete transfer that renames leaves the target file.
            if (!complete || !partial.renameTo(file)) {
                partial.delete();
            }
        }
    }
}
