package com.mivorio.dev455392.app803231;

/**
 * A live stream's status as its server reports it (see {@link LiveStreamInfoTask}).
 * {@link #empty()} is the one shared "no status" instance; callers compare with it by identity.
 */
public class FileScanResult {
    /**
     * Compared by identity, so a parsed status whose numbers are all 0 is still not empty().
     */
    private static final FileScanResult EMPTY = new FileScanResult();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** Non-zero while the stream is online. */
    public int status;
    String songTitle = "";

    public static FileScanResult empty() {
        return EMPTY;
    }

    /**
     * The song now playing, "" when the server names none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
