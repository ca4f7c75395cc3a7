package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks a screen plays, in the list's order, with the current track and the repeat and shuffle
 * modes. A screen builds it from its four parallel arrays (_track_files, _track_titles,
 * _track_descriptions, _track_types) through a PlaylistExpander; its playlist manager saves and
 * loads it through a PlaylistLoader.
 */
public class Playlist {
    /** The _track_types word of an entry that is an M3U list to expand into its tracks. */
    static final String EXPANDABLE_TYPE = "playlist";

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why the playlist moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /** How the playlist came about. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    /** The asset sub-folder that the playlist's asset tracks lie in. */
    public String folder;
    /** The class name of the screen that owns the playlist. */
    public String ownerClassName;
    public String author;
    public String imageUrl;
    public String link;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public String artworkUrl;
    /** The arrays the playlist was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order while shuffle is on: the items' indexes, from the current track on. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves the playlist without a current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At its end a manual step wraps to its first
     * track; a track that ended wraps only when all tracks repeat. Returns false when it stays put.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        int next = playPosition() + 1;
        if (next >= items.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = isShuffled() ? order.get(next) : next;
        return true;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int previous = playPosition() <= 0 ? items.size() - 1 : playPosition() - 1;
            currentIndex = isShuffled() ? order.get(previous) : previous;
        }
    }

    /**
     * Puts the play order in a new random order that starts at the current track; the tracks keep
     * their places in the list and the current track stays current.
     */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex != -1) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
    }

    /** Whether the play order is the shuffled one; a playlist not shuffled yet is shuffled here. */
    private boolean isShuffled() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() != items.size()) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /** The current track's place in the play order, -1 without one. */
    private int playPosition() {
        return isShuffled() ? order.indexOf(currentIndex) : currentIndex;
    }

    /** The same playlist: the same id, whatever copy holds it. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before a screen syncs its playlist with the service's; playlists keep no shared state to check. */
    public static void checkState() {
    }

    /** True when an entry of the arrays is an M3U list that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (EXPANDABLE_TYPE.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description).put("folder", folder)
                .put("owner", ownerClassName).put("author", author).put("imageUrl", imageUrl)
                .put("link", link).put("artist", artist).put("album", album).put("artwork", artwork)
                .put("genre", genre).put("artworkUrl", artworkUrl)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("genre", item.genre));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("owner", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.genre = json.optString("genre", null);
        playlist.artworkUrl = json.optString("artworkUrl", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null),
                    track.optString("description", null), track.getString("uri"),
                    AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.genre = track.optString("genre", null);
            playlist.items.add(item);
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Writes a playlist to a file of the app, with the time it was saved, and reads it back:
     * {@code new PlaylistLoader(playlist).save(context, file)}, then
     * {@code new PlaylistLoader()} with load(context, file), whose timestamp tells the playlist's
     * age, and build(context).
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                loaded = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = loaded.getLong("savedAt");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist build(Context context) throws IOException {
            if (loaded == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                return fromJson(loaded.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File target = context.getFileStreamPath(filename);
            File temp = new File(target.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | RuntimeException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                temp.delete();
                throw e;
            }
            if (!temp.renameTo(target)) {
                finish(LoaderState.FAILED);
                throw new IOException("Unable to write " + filename);
            }
            finish(LoaderState.DONE);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist. A screen gives it its arrays' resource ids (withResources); a playlist
     * manager gives it the arrays themselves (addTracks), on its worker thread, because an entry of
     * the type "playlist" is an M3U list fetched over http whose entries become the tracks. The key,
     * "folder/name", is the playlist's id, and its folder part the asset folder of its tracks.
     */
    public static class PlaylistExpander {
        /** The screen that owns each playlist id, as that screen built it; an expansion keeps it. */
        private static final Map<String, String> owners = Collections.synchronizedMap(new HashMap<String, String>());

        public String key;
        public String id;
        public String title;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String artist;
        public String album;
        public String artwork;
        public String genre;
        public String artworkUrl;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /** The current track of the playlist built; -1 for none. */
        public int currentIndex = -1;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** Adds a track for each index of the parallel arrays, expanding M3U lists. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            running = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < trackTypes.length ? trackTypes[i] : "";
                if (EXPANDABLE_TYPE.equals(type)) {
                    try {
                        addListEntries(files[i], description);
                    } catch (IOException | IllegalArgumentException e) {
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(title, description, files[i], AudioItem.TrackType.fromWord(type)));
                }
            }
            running = false;
            finished = true;
            return this;
        }

        /**
         * An M3U entry is a remote file, or a live stream when its #EXTINF length is -1; its title
         * is the #EXTINF title. Relative entries are resolved against the list's address.
         */
        private void addListEntries(String listUrl, String description) throws IOException {
            HttpURLConnection connection = HttpUtils.openConnection(listUrl, "audio/x-mpegurl", null, 30000, 60000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                boolean live = false;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = length.startsWith("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = URI.create(listUrl).resolve(line).toString();
                        items.add(new AudioItem(title != null ? title : uri, description, uri,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when an M3U list could not be read or the expander was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key != null ? key : id;
            int slash = playlist.id == null ? -1 : playlist.id.indexOf('/');
            playlist.folder = slash < 0 ? "" : playlist.id.substring(0, slash);
            playlist.title = title;
            playlist.description = description;
            if (ownerClassName != null) {
                owners.put(playlist.id, ownerClassName);
            }
            playlist.ownerClassName = owners.get(playlist.id);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.source = source;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
