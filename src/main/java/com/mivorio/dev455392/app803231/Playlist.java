package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play modes and metadata. Built by
 * {@link PlaylistExpander} from a screen's resource arrays (feeds fetched and replaced by their
 * episodes) and saved and loaded as JSON in the app's files by {@link PlaylistLoader}.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Identity of the playlist: the owning screen's class name. */
    public String id;
    /** "Audio<N>/playlist_k". */
    public String name;
    /** Asset sub-folder of the playlist's ASSET tracks: {@link #name} up to its last '/'. */
    public String folder;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String description;
    public String website;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int sortOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in item-index order; currentIndex and order refer to positions in this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order while shuffling: order[position] = item index. */
    private int[] order = new int[0];
    /**
     * Kept in range by setCurrentIndex; anything else becomes -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Resets the play order to identity and clears the current track, so a caller sets the current
     * index after this. Example: 3 tracks give order {0, 1, 2}.
     */
    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = -1;
    }

    /**
     * Whether any of a screen's resource entries is a feed, which only an online expansion can
     * turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array. A type name that is not a TrackType throws
        // IllegalArgumentException; a feed with an empty address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i]) == TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's copy. A playlist is read or built
     * whole before anyone gets it, so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 = no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameAs the given one wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist identity (id), whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Equals as Object has it: this very playlist, not another one with the same tracks, so a
     * refreshed copy of the same feed is another playlist.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * The very same playlist object, so shuffling one has already shuffled the other.
     */
    public boolean isIdenticalTo(Playlist other) {
        return other == this;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (currentIndex != -1) {
            // remove(Object), not remove(int): this removes the value currentIndex, not the
            // element at that position. Example: [1, 2, 0] with current 2 becomes [1, 0], then [2,
            // 1, 0].
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // order was sized by setItems to match the items, so every position is filled.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order (the shuffled order while shuffling). Past the last
     * track it wraps round only when repeating all tracks; with no current track it starts at the
     * first.
     */
    public void next(AdvanceReason reason) {
        move(1);
    }

    /**
     * Moves to the previous track in play order, the mirror of {@link #next}.
     */
    public void previous() {
        move(-1);
    }

    private void move(int step) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        // With no current track the loop below is skipped, so next starts at -1 + 1 = 0 and
        // previous at count - 1.
        int position = step > 0 ? -1 : count;
        for (int i = 0; i < count && currentIndex != -1; i++) {
            // Finds where the current track stands in play order; while shuffling that is its
            // place in order, otherwise its own index.
            if ((shuffling ? order[i] : i) == currentIndex) {
                position = i;
            }
        }
        position += step;
        if (position < 0 || position >= count) {
            // At either end without ALL_TRACKS (ONE_TRACK included) the current track stays.
            if (currentIndex != -1 && repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            // Wraps both ways. Example with 4 tracks: 4 becomes (4 + 4) % 4 = 0, and -1 becomes
            // (-1 + 4) % 4 = 3.
            position = (position + count) % count;
        }
        // While shuffling, the play position maps back through order to an item index.
        currentIndex = shuffling ? order[position] : position;
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a playlist manager from the
     * arrays again with feeds fetched and replaced by their episodes (REMOTE_FILE items) and the
     * feed's channel metadata copied. {@link #cancel()} may be called from another thread; it also
     * breaks off a feed download under way.
     */
    public static class PlaylistExpander {
        public String name;
        public String ownerClassName;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        public String description;
        public String website;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int sortOrder;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel() sets it from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Published so that cancel() on another thread can break off a download under way.
         */
        private volatile HttpURLConnection connection;

        /** Screen side: the owner is the calling screen. */
        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        /** Playlist manager side: the id and name of the playlist being expanded. */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds one track per entry; a FEED entry is fetched and adds its episodes instead. A feed
         * that can't be fetched or read fails the expansion: {@link #build()} then gives null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Calls on a pending or finished expander add their tracks after those already there;
            // a running, failed or cancelled one ignores the call.
            if (state != PlaylistLoader.LoaderState.PENDING && state != PlaylistLoader.LoaderState.DONE) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // A failure or a cancel ends the loop at once.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                // types must be at least as long as files.
                TrackType type = TrackType.valueOf(types[i]);
                if (type != TrackType.FEED) {
                    // titles and descriptions may be shorter than files; a missing entry gives
                    // null.
                    items.add(new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i)));
                    continue;
                }
                try {
                    addFeed(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // After a cancel the disconnect makes the read throw, but end() leaves
                    // CANCELLED as it is rather than turning it into FAILED.
                    end(PlaylistLoader.LoaderState.FAILED);
                }
            }
            // Only a still running expansion becomes DONE; FAILED and CANCELLED stay.
            end(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        /**
         * Changes only a running state, so a CANCELLED set from another thread is never
         * overwritten.
         */
        private void end(PlaylistLoader.LoaderState result) {
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = result;
            }
        }

        private void addFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            // Published before connecting so that cancel() can disconnect it.
            connection = http;
            try {
                // 15 s to connect, 30 s for each read.
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);
                // Catches a cancel that came before connection was set and so could not disconnect
                // it.
                if (state != PlaylistLoader.LoaderState.RUNNING) {
                    return;
                }
                // getResponseCode connects. Any status but 200 fails the feed, including a
                // redirect the connection did not follow.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + address);
                }
                InputStream in = http.getInputStream();
                try {
                    readFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so cancel() does not disconnect a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a REMOTE_FILE track; the
         * channel's author, image, link and description replace the playlist's.
         */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            AudioItem episode = null;
            boolean inImage = false;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Checked on every parser event, so a cancel stops the read between tags.
                if (state != PlaylistLoader.LoaderState.RUNNING) {
                    return;
                }
                String tag = parser.getName();
                // Drops any namespace prefix. Example: "itunes:author" is read as "author" and
                // "itunes:image" as "image".
                tag = tag == null ? "" : tag.substring(tag.indexOf(':') + 1);
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        // An item without an enclosure url is dropped.
                        if (episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    String href = parser.getAttributeValue(null, "href");
                    if ("item".equals(tag)) {
                        episode = new AudioItem(TrackType.REMOTE_FILE, null, null, null);
                    } else if ("enclosure".equals(tag) && episode != null) {
                        // A later enclosure in the same item replaces the earlier one.
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if (episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = text(parser);
                        } else if ("description".equals(tag)) {
                            episode.description = text(parser);
                        } else if ("author".equals(tag)) {
                            episode.artist = text(parser);
                        }
                    } else if ("image".equals(tag) && href != null) {
                        artwork = href;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if (inImage && "url".equals(tag)) {
                        artwork = text(parser);
                    } else if (!inImage && "author".equals(tag)) {
                        artist = text(parser);
                    } else if (!inImage && "link".equals(tag)) {
                        website = text(parser);
                    } else if (!inImage && "description".equals(tag)) {
                        description = text(parser);
                    }
                }
            }
        }

        private static String text(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Only text right after the start tag is read, trimmed; an empty element gives null.
            return parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : null;
        }

        /**
         * The playlist built so far, or null when the expansion failed or was cancelled. Its id is
         * the owner's class name and its folder the name up to its last '/'.
         */
        public Playlist build() {
            // A pending, running or done expander builds what it has so far.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            // Example: "Audio3/playlist_k" gives "Audio3"; a name without '/' gives "", because
            // max(0, -1) is 0.
            playlist.folder = name == null ? null : name.substring(0, Math.max(0, name.lastIndexOf('/')));
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.description = description;
            playlist.website = website;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sortOrder = sortOrder;
            playlist.setItems(items);
            // Set after setItems, which clears it; an index out of range becomes -1.
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs after the current index is set, so the shuffled order starts with the
                // current track.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            // Set before disconnecting so the failing read that follows is taken as a cancel, not
            // a failure.
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Read once into a local, since the loading thread may clear connection at any moment.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files together with the
     * time it was saved ({@link #timestamp}). {@link #load} reads the file; {@link #getPlaylist}
     * then makes the playlist, so a caller can drop a stale file unbuilt. Another thread may set
     * {@link #state} to CANCELLED to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject body;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a
         * saved playlist leaves the loader failed ({@link #hasFailed()}).
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts stays cancelled. A done or failed one reads the
            // file again.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // A cancel stops the read with nothing parsed; the state stays CANCELLED.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
            try {
                // Decoded as UTF-8, the charset save writes.
                JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = root.getLong("timestamp");
                body = root.getJSONObject("playlist");
                end(LoaderState.DONE);
            } catch (JSONException e) {
                // Unreadable content fails the loader without throwing, unlike a missing file.
                end(LoaderState.FAILED);
            }
        }

        private void end(LoaderState result) {
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        /**
         * The playlist of the file read by {@link #load}.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // body is set only by a load that got as far as a readable file.
            if (body == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                Playlist loaded = new Playlist();
                loaded.id = string(body, "id");
                loaded.name = string(body, "name");
                loaded.folder = string(body, "folder");
                loaded.artist = string(body, "artist");
                loaded.album = string(body, "album");
                loaded.artwork = string(body, "artwork");
                loaded.genre = string(body, "genre");
                loaded.description = string(body, "description");
                loaded.website = string(body, "website");
                // An unknown mode name throws IllegalArgumentException, which ends as the
                // IOException below.
                loaded.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                loaded.sortOrder = body.getInt("sortOrder");
                JSONArray tracks = body.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(TrackType.valueOf(track.getString("trackType")),
                            string(track, "uri"), string(track, "title"), string(track, "description"));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                loaded.setItems(items);
                JSONArray order = body.getJSONArray("order");
                // A saved order shorter than the tracks leaves the rest in identity order; extra
                // entries are ignored.
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                // Set after setItems, which clears it; an index out of range becomes -1.
                loaded.setCurrentIndex(body.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        private static String string(JSONObject json, String key) {
            // isNull is true for a missing key too. JSONObject.put drops a key whose value is
            // null, so a null field saved by save() reads back as null, not "".
            return json.isNull(key) ? null : json.optString(key);
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Always sets RUNNING, even after a cancel.
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("trackType", item.trackType.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("description", playlist.description).put("website", playlist.website)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("sortOrder", playlist.sortOrder).put("currentIndex", playlist.currentIndex)
                        .put("order", order).put("items", tracks);
                timestamp = System.currentTimeMillis();
                byte[] data = new JSONObject().put("timestamp", timestamp).put("playlist", json).toString()
                        .getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Playlist not written", e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
