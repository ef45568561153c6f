package com.mivorio.dev455392.app803231;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its SHOUTcast status page (/7.html on the stream's host and
 * port) and hands the parsed status to a {@link PlaylistListener}. An address whose server answers
 * with some other page is reported through {@link PlaylistListener#onStatus} first; every lookup
 * ends with {@link PlaylistListener#onResult}, given {@link FileScanResult#empty()} on failure.
 */
public class LiveStreamInfoTask extends LoadTask<String> {
    /** The server answered with a page that holds no status line. */
    private static final int NOT_A_STATUS_PAGE = -1;
    /** The server answered the status request with an HTTP error. */
    private static final int HTTP_ERROR = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A status page is one short line; a longer answer (such as the stream itself) is not one. */
    private static final int MAX_PAGE_BYTES = 16384;

    public interface PlaylistListener {
        void onResult(FileScanResult result);

        /**
         * @param address the stream address that was looked up
         * @param code    {@code -1} not a status page, {@code -3} HTTP error
         */
        void onStatus(String address, int code);
    }

    private final PlaylistListener listener;
    private String address;
    private int code;
    private FileScanResult result = FileScanResult.empty();

    public LiveStreamInfoTask(PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    void load(String streamUrl) {
        address = streamUrl;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // Both timeouts, so a silent server holds the lookup at most 15 s for the connect and
            // 15 s per read.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send their status page only to browsers, the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 counts as an HTTP error, and no page is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = HTTP_ERROR;
                return;
            }
            String page = readPage(connection.getInputStream());
            // An over-long answer and a page that doesn't parse both count as not a status page.
            FileScanResult status = page == null ? null : parse(page);
            if (status == null) {
                code = NOT_A_STATUS_PAGE;
            } else {
                result = status;
            }
        } catch (IOException | RuntimeException e) {
            // no answer: the result stays empty
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    void deliver() {
        // code stays 0 after a parsed status or when no answer came. onStatus is called only when
        // the server did answer, but not with a status.
        if (code != 0) {
            listener.onStatus(address, code);
        }
        listener.onResult(result);
    }

    /**
     * The page's text, or null when it is longer than a status page can be.
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // Checked after each chunk, so at most MAX_PAGE_BYTES plus one buffer (20480
                // bytes) is held before giving up.
                if (out.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the body of a 7.html page: current listeners, stream status, peak listeners, max
     * listeners, unique listeners, bitrate, song title (which may itself hold commas). Null when
     * the page holds no such line.
     */
    @SuppressWarnings("deprecation")
    private static FileScanResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        // Searched in the lowercased copy so "<BODY" matches too. Without a body tag, the whole
        // page is parsed.
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            page = page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas in the title. Example: "5,1,20,100,12,128,Artist - Song,
        // Live" gives title "Artist - Song, Live".
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        FileScanResult status = new FileScanResult();
        try {
            status.currentListeners = Integer.parseInt(values[0].trim());
            // The second field is the status, not unique listeners; unique listeners come fifth.
            status.status = Integer.parseInt(values[1].trim());
            status.peakListeners = Integer.parseInt(values[2].trim());
            status.maxListeners = Integer.parseInt(values[3].trim());
            status.uniqueListeners = Integer.parseInt(values[4].trim());
            status.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = values[6].trim();
        return status;
    }
}
