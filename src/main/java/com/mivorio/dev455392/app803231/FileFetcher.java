package com.mivorio.dev455392.app803231;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a remote file over HTTP into a local file, reporting its progress to a listener that
 * can stop the transfer.
 */
final class FileFetcher {
    interface ProgressListener {
        /**
         * Bytes read between two progress reports; asked once the total size is known.
         */
        int getBufferSize();

        /**
         * Reports the bytes stored so far; returning true stops the transfer.
         */
        boolean onProgress(long bytes);

        /**
         * The size the server announced, -1 when it gave none.
         */
        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs uri with the given Accept header (none when null) and stores the body in target.
     *
     * @throws IOException when the request fails, the server answers with an error, or its
     *                     Content-Type is one of refusedMime (then target is not touched)
     */
    static void fetch(String uri, File target, String accept, Collection<String> refusedMime, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // This throws an IOException for an HTTP error status, so error bodies are never
            // stored.
            InputStream in = connection.getInputStream();
            try {
                String type = connection.getContentType();
                if (type != null && refusedMime != null) {
                    // Example: "Audio/MPEG; charset=x" is checked as "audio/mpeg".
                    String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                    if (refusedMime.contains(mime)) {
                        throw new IOException("Refused content type " + mime + " from " + uri);
                    }
                }
                // -1 when the server sends no Content-Length.
                listener.setTotalBytes(connection.getContentLength());
                copy(in, target, listener);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File target, ProgressListener listener) throws IOException {
        // Asked after setTotalBytes, so the listener can size the buffer from the total.
        byte[] buffer = new byte[listener.getBufferSize()];
        // target is opened only after the type check, so a refused type leaves it untouched.
        OutputStream out = new FileOutputStream(target);
        try {
            long total = 0;
            boolean stop = false;
            while (!stop) {
                int filled = 0;
                int count = 0;
                // Fills the whole buffer before each report, so reports come every getBufferSize
                // bytes, the last one shorter.
                while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += count;
                }
                out.write(buffer, 0, filled);
                total += filled;
                // The final report carries the full byte count. Stopping early keeps the bytes
                // already written, leaving a partial file.
                stop = listener.onProgress(total) || count == -1;
            }
        } finally {
            out.close();
        }
    }
}
