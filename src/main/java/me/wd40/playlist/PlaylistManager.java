/*
 * Keeps the in-memory playlists and mirrors them to a JSON file under the game's config folder. A
 * single lazily created instance loads that file in its constructor. After that, create and delete
 * change the list and the id map together and then rewrite the whole file. The list gives the
 * order for display and the map gives lookup by id, and each load replaces the contents of both.
 */
package me.wd40.playlist;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.wd40.util.SharedGson;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlaylistManager");

    private static final String CONFIG_DIR = "config";
    private static final String PLAYLISTS_FILE = "soundtrack-player-playlists.json";
    
    /**
     * volatile so the double-checked lock in getInstance never hands out a reference before the
     * constructor, including its file load, has finished.
     */
    private static volatile PlaylistManager instance;
    
    private final List<Playlist> playlists;
    private final Map<String, Playlist> playlistsById;
    
    private PlaylistManager() {
        // Copy-on-write lets getPlaylists callers iterate without locking while the synchronized
        // methods change the list.
        this.playlists = new CopyOnWriteArrayList<>();
        this.playlistsById = new ConcurrentHashMap<>();
        loadPlaylists();
    }
    
    public static PlaylistManager getInstance() {
        if (instance == null) {
            synchronized (PlaylistManager.class) {
                if (instance == null) {
                    instance = new PlaylistManager();
                }
            }
        }
        return instance;
    }
    
    public List<Playlist> getPlaylists() {
        return Collections.unmodifiableList(playlists);
    }
    
    public synchronized Playlist createPlaylist(String name) {
        Playlist playlist = new Playlist(name);
        playlists.add(playlist);
        playlistsById.put(playlist.getId(), playlist);
        savePlaylists();
        LOGGER.info("Created playlist: {}", name);
        return playlist;
    }
    
    public synchronized boolean deletePlaylist(String playlistId) {
        // removeIf drops every entry with this id; the file is rewritten only when something was
        // removed, and an unknown id returns false.
        boolean removed = playlists.removeIf(p -> p.getId().equals(playlistId));
        if (removed) {
            playlistsById.remove(playlistId);
            savePlaylists();
            LOGGER.info("Deleted playlist: {}", playlistId);
        }
        return removed;
    }
    
    public synchronized Playlist getPlaylistById(String id) {
        return playlistsById.get(id);
    }
    
    /**
     * Errors are logged, not thrown, so after a failed save the file differs from memory until a
     * later save succeeds.
     */
    public synchronized void savePlaylists() {
        Path playlistsPath = getPlaylistsPath();
        try {
            Files.createDirectories(playlistsPath.getParent());
        } catch (IOException e) {
            LOGGER.error("Failed to create config directory", e);
            return;
        }
        
        try (BufferedWriter writer = Files.newBufferedWriter(playlistsPath)) {
            // Writes the whole list as indented JSON, replacing the earlier content of the file.
            SharedGson.INSTANCE.toJson(playlists, writer);
            LOGGER.debug("Playlists saved successfully");
        } catch (IOException e) {
            LOGGER.error("Failed to save playlists", e);
        }
    }
    
    public synchronized void loadPlaylists() {
        Path playlistsPath = getPlaylistsPath();
        // A missing file is not an error; the manager starts with no playlists.
        if (!Files.exists(playlistsPath)) {
            LOGGER.info("No playlists file found, starting fresh");
            playlists.clear();
            playlistsById.clear();
            return;
        }
        
        try (BufferedReader reader = Files.newBufferedReader(playlistsPath)) {
            Type listType = new TypeToken<List<Playlist>>(){}.getType();
            List<Playlist> loaded = SharedGson.INSTANCE.fromJson(reader, listType);
            // Gson returns null for an empty file, and in that case the current playlists stay as
            // they are.
            if (loaded != null) {
                playlists.clear();
                playlistsById.clear();
                for (Playlist playlist : loaded) {
                    playlists.add(playlist);
                    playlistsById.put(playlist.getId(), playlist);
                }
                LOGGER.info("Loaded {} playlists", playlists.size());
            }
        } catch (IOException | JsonSyntaxException e) {
            LOGGER.error("Failed to load playlists", e);
            // After a read or parse failure the manager starts empty, and the next save writes an
            // empty list over the file.
            playlists.clear();
            playlistsById.clear();
            try {
                // Keep the unreadable file aside, as the next save overwrites it
                Files.copy(playlistsPath, playlistsPath.resolveSibling(PLAYLISTS_FILE + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                LOGGER.error("Failed to keep a copy of the playlists file", copyError);
            }
        }
    }
    
    private Path getPlaylistsPath() {
        // For a game directory G this gives G/config/soundtrack-player-playlists.json, and a
        // failed load keeps its backup copy beside it with ".bak" appended.
        Path gameDir = FabricLoader.getInstance().getGameDir();
        return gameDir.resolve(CONFIG_DIR).resolve(PLAYLISTS_FILE);
    }
}
