/*
 * Keeps one shared player for a combined track list, built from the bundled manifest followed by
 * files scanned from a custom folder, and drives playback, track order, shuffle, loop modes and
 * playlists over it. Tracks load lazily: the play and skip methods and many getters call
 * ensureTracksLoaded first, and that call also applies the saved config. A play request clamps the
 * current index, stops the old track and calls loadTrackSync, which decodes the file or takes
 * audio that a background thread already decoded, then starts preloading the track
 * calculateNextTrackIndex predicts. tick has to be called regularly to notice a finished track and
 * move on according to the loop mode. Setting changes are written back through saveConfig, and
 * background executors handle preloading, custom-track rescans and duration extraction.
 */
package me.wd40.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.wd40.Constants;
import me.wd40.assets.AssetManager;
import me.wd40.assets.ManifestData;
import me.wd40.audio.CustomTrackScanner;
import me.wd40.audio.OggPlayer;
import me.wd40.audio.TrackInfo;
import me.wd40.audio.decoder.AudioDecoder;
import me.wd40.audio.decoder.AudioDecoderFactory;
import me.wd40.audio.metadata.AudioDurationExtractor;
import me.wd40.config.ConfigManager;
import me.wd40.config.ModConfig;
import me.wd40.playlist.Playlist;
import me.wd40.playlist.PlaylistManager;
import me.wd40.util.ValidationUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class SoundtrackPlayerManager {
    /**
     * OFF stops after the last track when not shuffling, LOOP_ALL wraps to the start, and LOOP_ONE
     * replays the current track. The config stores the constant's name as a string, and
     * cycleLoopMode steps through the constants in this order.
     */
    @Environment(EnvType.CLIENT)
    public enum LoopMode {
        OFF,
        LOOP_ALL,
        LOOP_ONE
    }
    
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackManager");
    
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object
     * once another thread has published it.
     */
    private static volatile SoundtrackPlayerManager instance;
    
    /**
     * Kept so that the follow-up work after a rescan can be posted back through its execute
     * method.
     */
    private final class_310 client;
    /**
     * Created on the first play by ensurePlayerInitialized, and reset to null by cleanup and
     * shutdown, so every user checks for null and isLoaded before touching it.
     */
    private OggPlayer oggPlayer = null;
    private final AssetManager assetManager;
    
    /**
     * Manifest tracks come first, then custom tracks. currentTrackIndex, playlist entries, shuffle
     * history and the preload slot all hold indices into this list. It is volatile because a
     * rescan swaps the whole reference from a worker thread.
     */
    private volatile List<TrackInfo> musicTracks;
    /**
     * Kept apart from the combined list so that a rescan can rebuild that list without reading the
     * manifest again. Custom tracks therefore always start at index manifestTracks.size().
     */
    private List<TrackInfo> manifestTracks;
    private List<TrackInfo> customTracks;
    private Path customTracksPath;
    
    /**
     * Index into musicTracks. It is set to -1 when loading finds no tracks, which makes the
     * index-checking getters return their fallback text.
     */
    private int currentTrackIndex = 0;
    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Lets the mini player stay visible while paused, but only when the pause came from the mini
     * player. play, stop and the load path clear it.
     */
    private boolean pausedFromMiniPlayer = false;
    /**
     * Percent from 0 to 100. The player receives it divided by 100, so 75 becomes 0.75.
     */
    private float volumeLevel = Constants.DEFAULT_VOLUME;
    private boolean shuffleEnabled = false;
    private LoopMode loopMode = LoopMode.OFF;
    
    private final Random random = new Random();
    /**
     * Indices of tracks left while shuffling, most recent last. previousTrack pops from the end,
     * and once the list passes MAX_SHUFFLE_HISTORY entries the oldest is dropped.
     */
    private final List<Integer> shuffleHistory = new ArrayList<>();
    /**
     * The shuffle pick made in advance, so that the preload (through calculateNextTrackIndex) and
     * the later nextTrack land on the same track. Null means no pick has been made yet.
     */
    private Integer nextShuffledTrack = null;
    private static final int MAX_SHUFFLE_HISTORY = 50;
    
    private Playlist currentPlaylist = null;
    /**
     * Copy of the playlist's entries, each one an index into musicTracks. currentPlaylistPosition
     * is a position inside this list, not a track index.
     */
    private List<Integer> currentPlaylistTracks = new ArrayList<>();
    private int currentPlaylistPosition = 0;
    
    /**
     * Wall-clock time in milliseconds of the last skip that was accepted, used for the skip
     * debounce.
     */
    private long lastSkipTime = 0L;
    /**
     * Becomes true after the first successful load, so the position saved by the last session is
     * considered at most once for this instance.
     */
    private boolean savedPositionChecked = false;
    
    /**
     * Volatile so that the lock-free fast path in ensureTracksLoaded sees a load finished on
     * another thread.
     */
    private volatile boolean tracksLoaded = false;
    private volatile boolean isRescanningCustomTracks = false;
    
    /**
     * A single worker thread, so at most one preload decode runs at a time. It is a daemon thread,
     * so a pending decode does not keep the JVM alive.
     */
    private final ExecutorService preloadExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SoundtrackPlayer-Preloader");
        t.setDaemon(true);
        return t;
    });
    
    /**
     * Cached pool for rescans and per-track duration extraction. Unlike the preloader, several of
     * these tasks can run at once.
     */
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    
    /**
     * The preloaded audio and the index it belongs to are read together. A consumer uses the audio
     * only when it is non-null and the index equals the track being loaded, and -1 means nothing
     * is held.
     */
    private final AtomicReference<OggPlayer.DecodedAudio> preloadedAudio = new AtomicReference<>(null);
    private final AtomicInteger preloadedTrackIndex = new AtomicInteger(-1);
    /**
     * True from the moment a preload is submitted until its worker finishes. It blocks further
     * preloads and is what isLoadingTrack reports.
     */
    private volatile boolean preloadInProgress = false;
    
    /**
     * No tracks are read here; only the asset manager and the custom folder path are wired up, and
     * the real loading waits for ensureTracksLoaded.
     */
    private SoundtrackPlayerManager(class_310 client) {
        this.client = client;
        this.assetManager = AssetManager.getInstance();
        this.musicTracks = new ArrayList<>();
        this.manifestTracks = new ArrayList<>();
        this.customTracks = new ArrayList<>();
        this.customTracksPath = assetManager.getCustomTracksPath();
        
        LOGGER.info("Music Player Manager initialized (lazy loading enabled)");
    }
    
    /**
     * Double-checked locking: the volatile flag skips the lock once loading is done, and the
     * second check inside the lock stops two threads from loading twice.
     */
    private void ensureTracksLoaded() {
        if (tracksLoaded) {
            return;
        }
        
        synchronized (this) {
            if (tracksLoaded) {
                return;
            }
            
            // loadTracksFromManifest appends to musicTracks, so the copy on the next line captures
            // exactly the manifest tracks before the list is cleared and rebuilt with the custom
            // tracks after them.
            loadTracksFromManifest();
            manifestTracks = new ArrayList<>(musicTracks);
            customTracks = CustomTrackScanner.scanCustomTracks(customTracksPath);
            
            musicTracks.clear();
            musicTracks.addAll(manifestTracks);
            musicTracks.addAll(customTracks);
            
            tracksLoaded = true;
            LOGGER.info("Loaded {} manifest tracks + {} custom tracks = {} total",
                manifestTracks.size(), customTracks.size(), musicTracks.size());
            
            // With an empty list the index becomes -1, so the index-checking getters fall back
            // instead of calling get on an empty list.
            if (musicTracks.isEmpty()) {
                currentTrackIndex = -1;
                LOGGER.warn("No tracks loaded");
            } else {
                currentTrackIndex = ValidationUtil.clampIndex(currentTrackIndex, musicTracks);
            }
            
            // Config is applied only after the list exists, so that the saved track index can be
            // clamped against the real list and a saved playlist can be restored against real
            // indices.
            loadAndApplyConfig();
        }
    }
    
    /**
     * For each manifest entry the duration is measured only when the file exists, and it stays 0
     * when the file is missing or extraction throws. getTrackDuration later substitutes the
     * default for 0. The local list named manifestTracks shadows the field, which the caller
     * fills.
     */
    private void loadTracksFromManifest() {
        try {
            ManifestData manifest = assetManager.getManifest();
            List<ManifestData.Track> manifestTracks = manifest.getTracks();
            
            LOGGER.info("Loading {} tracks from manifest version {} (extracting durations...)", 
                manifestTracks.size(), manifest.getVersion());
            
            Path songsPath = assetManager.getSongsPath();
            
            for (ManifestData.Track track : manifestTracks) {
                float duration = 0.0f;
                
                try {
                    Path trackFile = songsPath.resolve(track.getPath());
                    if (Files.exists(trackFile)) {
                        duration = AudioDurationExtractor.extractDuration(trackFile.toFile());
                    }
                } catch (Exception e) {
                    LOGGER.debug("Failed to extract duration for {}: {}", track.getPath(), e.getMessage());
                }
                
                TrackInfo trackInfo = new TrackInfo(
                    track.getPath(),
                    track.getName(),
                    track.getComposer(),
                    track.getCategory(),
                    track.getSubcategory(),
                    TrackInfo.TrackSource.MANIFEST,
                    null,
                    duration
                );
                
                musicTracks.add(trackInfo);
            }
            
            LOGGER.info("Successfully loaded {} tracks from manifest with durations", 
                musicTracks.size());
                
        } catch (IOException e) {
            // If the manifest cannot be read, musicTracks is replaced by a new empty list, and the
            // caller then copies that empty list as the manifest part.
            LOGGER.error("Failed to load tracks from manifest", e);
            musicTracks = new ArrayList<>();
        }
    }
    
    /**
     * Performs the same rebuild as ensureTracksLoaded, but forced, and it also drops the current
     * playlist. It does not reapply config; reloadTracksAndConfig does that. When the rebuilt list
     * is empty, the current index is left as it was.
     */
    public void reloadTracks() {
        LOGGER.info("Reloading tracks from manifest...");
        synchronized (this) {
            tracksLoaded = false;
            // Clearing first matters because loadTracksFromManifest appends, and the copy taken
            // after it must hold only the freshly read manifest tracks.
            musicTracks.clear();
            manifestTracks.clear();
            customTracks.clear();
            currentPlaylist = null;
            currentPlaylistTracks.clear();
            currentPlaylistPosition = 0;
            loadTracksFromManifest();
            manifestTracks = new ArrayList<>(musicTracks);
            customTracks = CustomTrackScanner.scanCustomTracks(customTracksPath);
            musicTracks.addAll(customTracks);
            tracksLoaded = true;
        }
        
        if (musicTracks.isEmpty()) {
            LOGGER.warn("No tracks loaded after reload");
        } else {
            currentTrackIndex = ValidationUtil.clampIndex(currentTrackIndex, musicTracks);
            LOGGER.info("Successfully reloaded {} tracks", musicTracks.size());
        }
    }
    
    public void reloadTracksAndConfig() {
        LOGGER.info("Full reset: Reloading tracks and applying fresh config...");
        reloadTracks();
        loadAndApplyConfig();
        LOGGER.info("Full reset: Tracks and config reloaded, playlist cleared");
    }
    
    /**
     * Copies saved settings into the live fields. valueOf matches constant names exactly, so
     * "LOOP_ALL" is accepted while "loop_all" or an unknown word falls back to OFF.
     */
    private void loadAndApplyConfig() {
        ModConfig config = ConfigManager.loadConfig();
        
        volumeLevel = config.volume;
        shuffleEnabled = config.shuffleEnabled;
        
        try {
            loopMode = LoopMode.valueOf(config.loopMode);
        } catch (IllegalArgumentException e) {
            loopMode = LoopMode.OFF;
            LOGGER.warn("Invalid loop mode in config: {}, using OFF", config.loopMode);
        }
        
        currentTrackIndex = ValidationUtil.clampIndex(config.lastTrackIndex, musicTracks);
        
        if (config.lastPlaylistId != null) {
            // Restoring goes through setCurrentPlaylist, which resets the playlist position to 0
            // and immediately writes the config back with the restored state.
            Playlist savedPlaylist = PlaylistManager.getInstance().getPlaylistById(config.lastPlaylistId);
            if (savedPlaylist != null) {
                setCurrentPlaylist(savedPlaylist);
                LOGGER.info("Restored last playlist: {}", savedPlaylist.getName());
            } else {
                LOGGER.warn("Could not find saved playlist with ID: {}", config.lastPlaylistId);
            }
        }
        
        LOGGER.info("Config loaded: Volume={}%, Shuffle={}, Loop={}, LastTrack={}",
            (int)volumeLevel, shuffleEnabled, loopMode, currentTrackIndex);
    }
    
    /**
     * Writes the live state into the shared config object and saves it. The playback position is
     * recorded only while a track is loaded; otherwise the previously stored position is kept.
     */
    public void saveConfig() {
        ModConfig config = ConfigManager.getConfig();
        
        config.volume = volumeLevel;
        config.shuffleEnabled = shuffleEnabled;
        config.loopMode = loopMode.name();
        config.lastTrackIndex = currentTrackIndex;
        
        if (oggPlayer != null && oggPlayer.isLoaded()) {
            config.lastTrackPosition = getCurrentTime();
        }
        
        config.lastPlaylistId = (currentPlaylist != null) ? currentPlaylist.getId() : null;
        
        ConfigManager.saveConfig(config);
    }
    
    public boolean shouldAutoResume() {
        return ConfigManager.getConfig().autoResumeOnLaunch;
    }
    
    /**
     * Double-checked creation of the single instance. The first call fixes the value handed to the
     * constructor for the life of the process.
     */
    public static SoundtrackPlayerManager getInstance() {
        if (instance == null) {
            synchronized (SoundtrackPlayerManager.class) {
                if (instance == null) {
                    instance = new SoundtrackPlayerManager(class_310.method_1551());
                }
            }
        }
        return instance;
    }
    
    private boolean isCurrentTrackIndexValid() {
        return ValidationUtil.isValidIndex(currentTrackIndex, musicTracks);
    }
    
    /**
     * When construction throws, oggPlayer stays null and the next call tries again, so every
     * caller must check for null afterwards.
     */
    private void ensurePlayerInitialized() {
        if (oggPlayer == null) {
            try {
                LOGGER.info("Initializing OggPlayer (lazy initialization)");
                oggPlayer = new OggPlayer();
                LOGGER.info("OggPlayer initialized successfully");
            } catch (Exception e) {
                LOGGER.error("Failed to initialize OggPlayer", e);
                oggPlayer = null;
            }
        }
    }
    
    public boolean isLoadingTrack() {
        return preloadInProgress;
    }
    
    /**
     * True before the first load has finished and while a custom-track rescan is running.
     */
    public boolean isInitializing() {
        return !tracksLoaded || isRescanningCustomTracks;
    }
    
    public boolean isRescanningCustomTracks() {
        return isRescanningCustomTracks;
    }
    
    /**
     * Returns an index into musicTracks. Inside a playlist it draws random positions until one
     * differs from the current position and returns that entry; a single-entry playlist returns
     * its only entry. Without a playlist it draws indices until one differs from the current
     * index, so with 3 tracks and current index 1 the result is 0 or 2, and with 0 or 1 tracks it
     * returns 0.
     */
    private int generateNextShuffledTrack() {
        if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
            if (currentPlaylistTracks.size() <= 1) return currentPlaylistTracks.get(0);
            int newPosition;
            do {
                newPosition = random.nextInt(currentPlaylistTracks.size());
            } while (newPosition == currentPlaylistPosition && currentPlaylistTracks.size() > 1);
            return currentPlaylistTracks.get(newPosition);
        } else {
            if (musicTracks.size() <= 1) return 0;
            int newIndex;
            do {
                newIndex = random.nextInt(musicTracks.size());
            } while (newIndex == currentTrackIndex && musicTracks.size() > 1);
            return newIndex;
        }
    }
    
    /**
     * Predicts the track after the current one without moving anything, and returns -1 when there
     * is none. Its only caller is the preloader. In shuffle mode it stores its pick in
     * nextShuffledTrack so that nextTrack later plays the same track that was decoded ahead. For
     * example, with 5 tracks and index 4, LOOP_ALL yields 0 and OFF yields -1.
     */
    private int calculateNextTrackIndex() {
        if (musicTracks.isEmpty()) return -1;
        
        if (loopMode == LoopMode.LOOP_ONE) {
            return currentTrackIndex;
        }
        
        if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
            if (shuffleEnabled) {
                if (nextShuffledTrack == null) {
                    nextShuffledTrack = generateNextShuffledTrack();
                }
                return nextShuffledTrack;
            } else {
                int nextPosition = currentPlaylistPosition + 1;
                // Past the last playlist entry only LOOP_ALL wraps to position 0. LOOP_ONE has
                // already returned above, so only OFF reaches the -1 branch.
                if (nextPosition >= currentPlaylistTracks.size()) {
                    if (loopMode == LoopMode.LOOP_ALL) {
                        nextPosition = 0;
                    } else {
                        return -1;
                    }
                }
                return currentPlaylistTracks.get(nextPosition);
            }
        } else {
            if (shuffleEnabled) {
                if (nextShuffledTrack == null) {
                    nextShuffledTrack = generateNextShuffledTrack();
                }
                return nextShuffledTrack;
            } else {
                int nextIndex = currentTrackIndex + 1;
                if (nextIndex >= musicTracks.size()) {
                    if (loopMode == LoopMode.LOOP_ALL) {
                        nextIndex = 0;
                    } else if (loopMode == LoopMode.OFF) {
                        return -1;
                    }
                }
                return nextIndex;
            }
        }
    }
    
    /**
     * Index, track and file are captured on the calling thread. The worker reads, decodes and
     * publishes the result into the shared slot. The method skips when a preload is already
     * running or when the predicted track is already held.
     */
    private void startPreloadingNextTrack() {
        if (preloadInProgress) {
            return;
        }
        
        int nextIndex = calculateNextTrackIndex();
        
        // Catches both the -1 meaning "no next track" and an index left beyond a list that a
        // rescan has since shortened.
        if (nextIndex < 0 || nextIndex >= musicTracks.size()) {
            LOGGER.debug("No next track to preload (shuffle enabled or end of playlist)");
            return;
        }
        
        if (preloadedTrackIndex.get() == nextIndex && preloadedAudio.get() != null) {
            LOGGER.debug("Track {} already preloaded", nextIndex);
            return;
        }
        
        // Set before submitting, so a second call from the same thread cannot queue a duplicate.
        // The finally block in the worker resets it.
        preloadInProgress = true;
        
        TrackInfo track = musicTracks.get(nextIndex);
        Path basePath = track.isCustomTrack() ? customTracksPath : assetManager.getSongsPath();
        File audioFile = basePath.resolve(track.getPath()).toFile();
        
        preloadExecutor.submit(() -> {
            try {
                // A missing file or an unknown format returns without touching the slot, so any
                // audio already preloaded for another index stays in place.
                if (!audioFile.exists()) {
                    LOGGER.warn("Cannot preload - file not found: {}", audioFile.getName());
                    return;
                }
                
                LOGGER.debug("Preloading track {}: {} by {}", nextIndex, track.getName(), track.getComposer());
                long startTime = System.currentTimeMillis();
                
                byte[] fileData = Files.readAllBytes(audioFile.toPath());
                String extension = getFileExtension(audioFile.getName());
                
                // The file extension picks the decoder first. Sniffing the file's bytes is the
                // fallback when the extension is not recognised.
                AudioDecoder decoder = AudioDecoderFactory.getDecoderForExtension(extension);
                if (decoder == null) {
                    decoder = AudioDecoderFactory.detectDecoder(fileData);
                }
                
                if (decoder == null) {
                    LOGGER.warn("No decoder found for preload: {}", audioFile.getName());
                    return;
                }
                
                OggPlayer.DecodedAudio decoded = decoder.decode(fileData, track.getName());
                
                preloadedAudio.set(decoded);
                preloadedTrackIndex.set(nextIndex);
                
                long elapsed = System.currentTimeMillis() - startTime;
                // Seconds are the PCM buffer's remaining count divided by channels, using integer
                // division, then divided by the sample rate. For example, 882000 remaining with 2
                // channels at 44100 Hz gives 441000 / 44100 = 10.0.
                LOGGER.info("Preloaded track {} in {}ms: {} ({}s)", 
                    nextIndex, elapsed, track.getName(),
                    String.format("%.1f", (float)(decoded.pcmData.remaining() / decoded.channels) / decoded.sampleRate));
                
            } catch (Exception e) {
                LOGGER.warn("Failed to preload track {}: {}", nextIndex, e.getMessage());
                // A failed decode empties the slot, so no stale audio can be matched to this index
                // later.
                preloadedAudio.set(null);
                preloadedTrackIndex.set(-1);
            } finally {
                preloadInProgress = false;
            }
        });
    }
    
    /**
     * Empties the slot and marks it as holding no index, so the next lookup decodes again.
     */
    private void clearPreloadedAudio() {
        preloadedAudio.set(null);
        preloadedTrackIndex.set(-1);
    }
    
    /**
     * Requires oggPlayer to be non-null, which play ensures. It uses the preloaded audio when its
     * index matches and otherwise reads and decodes on the calling thread, clearing the slot
     * either way. It then applies volume, starts playback and queues the next preload. It returns
     * false for an invalid index, a missing file, no decoder, or an IOException, and exceptions of
     * other types propagate to the caller.
     */
    private boolean loadTrackSync(int trackIndex) {
        if (!ValidationUtil.isValidIndex(trackIndex, musicTracks)) {
            LOGGER.error("Cannot load track: invalid index {} (valid range: 0-{})", 
                trackIndex, musicTracks.size() - 1);
            return false;
        }
        
        TrackInfo track = musicTracks.get(trackIndex);
        
        try {
            OggPlayer.DecodedAudio preloaded = preloadedAudio.get();
            
            if (preloaded != null && preloadedTrackIndex.get() == trackIndex) {
                LOGGER.debug("Using preloaded audio for track {}: {}", trackIndex, track.getName());
                
                oggPlayer.loadFromDecoded(preloaded);
                clearPreloadedAudio();
                
            } else {
                Path basePath = track.isCustomTrack() ? customTracksPath : assetManager.getSongsPath();
                File audioFile = basePath.resolve(track.getPath()).toFile();
                
                if (!audioFile.exists()) {
                    LOGGER.error("Track file not found: {}", audioFile.getAbsolutePath());
                    return false;
                }
                
                LOGGER.debug("Loading track synchronously (not preloaded): {}", track.getName());
                
                byte[] fileData = Files.readAllBytes(audioFile.toPath());
                String extension = getFileExtension(audioFile.getName());
                
                AudioDecoder decoder = AudioDecoderFactory.getDecoderForExtension(extension);
                if (decoder == null) {
                    decoder = AudioDecoderFactory.detectDecoder(fileData);
                }
                
                if (decoder == null) {
                    LOGGER.error("No decoder found for: {}", audioFile.getName());
                    return false;
                }
                
                OggPlayer.DecodedAudio decoded = decoder.decode(fileData, track.getName());
                oggPlayer.loadFromDecoded(decoded);
                clearPreloadedAudio();
            }
            
            // Volume is applied on every load because a newly loaded track does not carry the
            // level over from the previous one.
            oggPlayer.setVolume(volumeLevel / 100.0f);
            oggPlayer.play();
            isPlaying = true;
            isPaused = false;
            pausedFromMiniPlayer = false;
            
            // The position saved by the last session applies to the first track loaded only
            ModConfig config = ConfigManager.getConfig();
            // With a saved index of 3 and position 42.5, loading track 3 first seeks to 42.5.
            // Loading track 5 first skips the restore, and the flag set just below then blocks it
            // for good. The saved position is zeroed and saved so a later launch does not seek
            // again.
            if (!savedPositionChecked && trackIndex == config.lastTrackIndex && config.lastTrackPosition > 0) {
                oggPlayer.setPosition(config.lastTrackPosition);
                LOGGER.info("Restored playback position to {}s", 
                    String.format("%.1f", config.lastTrackPosition));
                config.lastTrackPosition = 0.0f;
                ConfigManager.saveConfig(config);
            }
            savedPositionChecked = true;
            
            LOGGER.debug("Now playing: {} by {} [{}s @ {}%]",
                track.getName(), track.getComposer(), String.format("%.0f", oggPlayer.getDuration()), (int)volumeLevel);
            
            // Started after play so that the predicted next track decodes in the background while
            // this one plays.
            startPreloadingNextTrack();
            
            return true;
            
        } catch (IOException e) {
            LOGGER.error("Error loading track: {} by {}", track.getName(), track.getComposer(), e);
            isPlaying = false;
            return false;
        }
    }
    
    /**
     * Either resumes the paused track or stops and loads the current index from scratch. The clamp
     * keeps an index that a rescan or reload left beyond the list from reaching loadTrackSync.
     */
    public void play() {
        long startTime = System.nanoTime();
        
        ensureTracksLoaded();
        
        if (musicTracks.isEmpty()) {
            LOGGER.warn("Cannot play: No tracks available");
            return;
        }
        
        currentTrackIndex = ValidationUtil.clampIndex(currentTrackIndex, musicTracks);
        
        ensurePlayerInitialized();
        if (oggPlayer == null) {
            LOGGER.error("Cannot play: OggPlayer failed to initialize");
            return;
        }
        
        // The comparison uses the track's name, which is the same value loadTrackSync passes to
        // the decoder.
        if (isPaused && oggPlayer != null && oggPlayer.isLoaded()) {
            TrackInfo currentTrack = musicTracks.get(currentTrackIndex);
            String loadedPath = oggPlayer.getLoadedFilePath();
            if (loadedPath != null && loadedPath.equals(currentTrack.getName())) {
                resume();
                return;
            }
        }
        
        // Stopping first halts the old track and resets the flags before the new load starts.
        stop();
        
        boolean loaded = loadTrackSync(currentTrackIndex);
        
        long duration = System.nanoTime() - startTime;
        
        if (loaded) {
            LOGGER.debug("DEBUG: Track played, load time: {}ms", duration / 1_000_000);
        }
    }
    
    public void pause() {
        pause(false);
    }
    
    /**
     * Acts only on a loaded track that is playing and not already paused. It records whether the
     * mini player asked, which shouldShowMiniPlayer reads.
     */
    public void pause(boolean fromMiniPlayer) {
        if (oggPlayer != null && oggPlayer.isLoaded() && isPlaying && !isPaused) {
            oggPlayer.pause();
            isPaused = true;
            isPlaying = false;
            pausedFromMiniPlayer = fromMiniPlayer;
            LOGGER.info("Paused track at {}/{} seconds (from {})",
                String.format("%.1f", oggPlayer.getPosition()),
                String.format("%.1f", oggPlayer.getDuration()),
                fromMiniPlayer ? "mini player" : "main player");
        } else {
            LOGGER.debug("Cannot pause: oggPlayer={}, isLoaded={}, isPlaying={}, isPaused={}",
                oggPlayer != null, oggPlayer != null && oggPlayer.isLoaded(), isPlaying, isPaused);
        }
    }
    
    /**
     * Acts only from the paused state and leaves pausedFromMiniPlayer as it was.
     */
    public void resume() {
        if (oggPlayer != null && oggPlayer.isLoaded() && isPaused) {
            oggPlayer.resume();
            isPaused = false;
            isPlaying = true;
            LOGGER.info("Resumed track from {} seconds", String.format("%.1f", oggPlayer.getPosition()));
        }
    }
    
    /**
     * The flags are reset even when no player exists, so the state always ends up stopped.
     */
    public void stop() {
        if (oggPlayer != null && oggPlayer.isLoaded()) {
            oggPlayer.stop();
        }
        isPlaying = false;
        isPaused = false;
        pausedFromMiniPlayer = false;
    }
    
    public void togglePlayPause() {
        togglePlayPause(false);
    }
    
    /**
     * Paused resumes, playing pauses, and anything else starts playback. The methods above never
     * leave isPlaying and isPaused both true.
     */
    public void togglePlayPause(boolean fromMiniPlayer) {
        if (isPaused) {
            resume();
            LOGGER.debug("Music resumed (toggle from {})", fromMiniPlayer ? "mini player" : "main player");
        } else if (isPlaying) {
            pause(fromMiniPlayer);
            LOGGER.debug("Music paused (toggle from {})", fromMiniPlayer ? "mini player" : "main player");
        } else {
            play();
            LOGGER.debug("Music started (toggle from {})", fromMiniPlayer ? "mini player" : "main player");
        }
    }
    
    /**
     * Does nothing unless shuffle is on. Once the list passes 50 entries the oldest is dropped, so
     * the 51st entry removes the entry at position 0.
     */
    private void addToShuffleHistory(int trackIndex) {
        if (!shuffleEnabled) {
            return;
        }
        
        shuffleHistory.add(trackIndex);
        
        if (shuffleHistory.size() > MAX_SHUFFLE_HISTORY) {
            shuffleHistory.remove(0);
        }
    }
    
    /**
     * Moves the current index according to playlist, shuffle and loop settings, restarts playback
     * only if something was playing, and saves. When nothing was playing, only the index moves.
     */
    public void nextTrack() {
        ensureTracksLoaded();
        
        if (musicTracks.isEmpty()) {
            LOGGER.warn("Cannot skip: No tracks available");
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // A call arriving within SKIP_DEBOUNCE_MS of the last accepted skip is ignored and does
        // not refresh lastSkipTime, so sustained rapid calls still get through once per interval.
        if (currentTime - lastSkipTime < Constants.SKIP_DEBOUNCE_MS) {
            return;
        }
        lastSkipTime = currentTime;
        
        boolean wasPlaying = isPlaying;
        int oldIndex = currentTrackIndex;
        
        ModConfig config = ConfigManager.getConfig();
        // Zeroing the saved position on the shared config object means a later save made without a
        // loaded player stores 0 rather than the old track's offset.
        config.lastTrackPosition = 0.0f;
        
        if (shuffleEnabled) {
            // The track being left is recorded so that previousTrack can return to it.
            addToShuffleHistory(currentTrackIndex);
        }
        
        if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
            if (shuffleEnabled) {
                // Using the pick made in advance lets the audio preloaded for it be reused.
                // indexOf maps the pick back to its playlist position, and the position stays
                // unchanged when the pick is not in the list.
                if (nextShuffledTrack != null) {
                    currentTrackIndex = nextShuffledTrack;
                    int posInPlaylist = currentPlaylistTracks.indexOf(currentTrackIndex);
                    if (posInPlaylist >= 0) currentPlaylistPosition = posInPlaylist;
                } else {
                    // Fallback pick when none was made in advance. A playlist with a single entry
                    // leaves the index where it is.
                    if (currentPlaylistTracks.size() > 1) {
                        int newPosition;
                        do {
                            newPosition = random.nextInt(currentPlaylistTracks.size());
                        } while (newPosition == currentPlaylistPosition);
                        currentPlaylistPosition = newPosition;
                        currentTrackIndex = currentPlaylistTracks.get(currentPlaylistPosition);
                    }
                }
                // A fresh pick is made straight away, ready for the preload started by the coming
                // play.
                nextShuffledTrack = generateNextShuffledTrack();
            } else {
                // Sequential playlist: under LOOP_ALL the step past the end wraps to 0, and under
                // OFF playback stops. Under LOOP_ONE the step past the end is not handled here, so
                // the bounds check below sends it to the first entry.
                currentPlaylistPosition++;
                
                if (currentPlaylistPosition >= currentPlaylistTracks.size()) {
                    if (loopMode == LoopMode.LOOP_ALL) {
                        currentPlaylistPosition = 0;
                    } else if (loopMode == LoopMode.OFF) {
                        stop();
                        LOGGER.info("Reached end of playlist: {}", currentPlaylist.getName());
                        return;
                    }
                }
                
                if (currentPlaylistPosition < currentPlaylistTracks.size()) {
                    currentTrackIndex = currentPlaylistTracks.get(currentPlaylistPosition);
                } else {
                    LOGGER.warn("Playlist position out of bounds: {} >= {}, resetting to start", 
                        currentPlaylistPosition, currentPlaylistTracks.size());
                    currentPlaylistPosition = 0;
                    if (!currentPlaylistTracks.isEmpty()) {
                        currentTrackIndex = currentPlaylistTracks.get(0);
                    } else {
                        return;
                    }
                }
            }
        } else {
            if (shuffleEnabled) {
                if (nextShuffledTrack != null) {
                    currentTrackIndex = nextShuffledTrack;
                } else {
                    if (musicTracks.size() > 1) {
                        int newIndex;
                        do {
                            newIndex = random.nextInt(musicTracks.size());
                        } while (newIndex == currentTrackIndex);
                        currentTrackIndex = newIndex;
                    }
                }
                nextShuffledTrack = generateNextShuffledTrack();
            } else {
                // Without a playlist the sequential step always wraps, whatever the loop mode, so
                // with 4 tracks index 3 goes to 0.
                currentTrackIndex = (currentTrackIndex + 1) % musicTracks.size();
            }
        }
        
        String trackName = ValidationUtil.isValidIndex(currentTrackIndex, musicTracks) 
            ? musicTracks.get(currentTrackIndex).getName() : "Unknown";
        LOGGER.debug("Next track: {} -> {} ({})", oldIndex, currentTrackIndex, trackName);
        
        // Clearing isPaused first keeps play from taking its resume path for the old track, so
        // play reloads the new index.
        isPaused = false;
        if (wasPlaying) {
            play();
        }
        
        saveConfig();
    }
    
    /**
     * In shuffle mode, with history present, it pops the last track that was left. Otherwise it
     * steps back one place with wrap-around. Playback restarts only if something was playing, and
     * the config is saved at the end.
     */
    public void previousTrack() {
        ensureTracksLoaded();
        
        if (musicTracks.isEmpty()) {
            LOGGER.warn("Cannot go back: No tracks available");
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastSkipTime < Constants.SKIP_DEBOUNCE_MS) {
            return;
        }
        lastSkipTime = currentTime;
        
        boolean wasPlaying = isPlaying;
        int oldIndex = currentTrackIndex;
        
        ModConfig config = ConfigManager.getConfig();
        config.lastTrackPosition = 0.0f;
        
        int targetPreviousIndex = -1;
        
        if (shuffleEnabled && !shuffleHistory.isEmpty()) {
            targetPreviousIndex = shuffleHistory.remove(shuffleHistory.size() - 1);
            currentTrackIndex = targetPreviousIndex;
            if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
                int posInPlaylist = currentPlaylistTracks.indexOf(currentTrackIndex);
                if (posInPlaylist >= 0) currentPlaylistPosition = posInPlaylist;
            }
            // The pick made in advance was chosen relative to the track being left, so it is
            // discarded and a new one is made later.
            nextShuffledTrack = null;
            LOGGER.info("Previous track (from history): {} -> {} ({})", 
                oldIndex, currentTrackIndex, musicTracks.get(currentTrackIndex).getName());
        } else {
            if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
                // Stepping back from position 0 wraps to the last entry, so a 3-entry playlist
                // goes from 0 to 2.
                currentPlaylistPosition--;
                if (currentPlaylistPosition < 0) {
                    currentPlaylistPosition = currentPlaylistTracks.size() - 1;
                }
                
                if (currentPlaylistPosition < currentPlaylistTracks.size()) {
                    targetPreviousIndex = currentPlaylistTracks.get(currentPlaylistPosition);
                    currentTrackIndex = targetPreviousIndex;
                } else {
                    LOGGER.warn("Playlist position out of bounds in previousTrack, resetting");
                    currentPlaylistPosition = 0;
                    targetPreviousIndex = currentPlaylistTracks.get(0);
                    currentTrackIndex = targetPreviousIndex;
                }
            } else {
                // Without a playlist, index 0 among 10 tracks wraps to 9.
                targetPreviousIndex = currentTrackIndex - 1;
                if (targetPreviousIndex < 0) {
                    targetPreviousIndex = musicTracks.size() - 1;
                }
                currentTrackIndex = targetPreviousIndex;
            }
            String trackName = ValidationUtil.isValidIndex(currentTrackIndex, musicTracks) 
                ? musicTracks.get(currentTrackIndex).getName() : "Unknown";
            LOGGER.info("Previous track: {} -> {} ({})", oldIndex, currentTrackIndex, trackName);
        }
        
        isPaused = false;
        if (wasPlaying) {
            // Plays straight from the preloaded audio when it happens to belong to the target
            // index. If that fails it falls back to play, which decodes the file.
            OggPlayer.DecodedAudio preloaded = preloadedAudio.get();
            if (preloaded != null && preloadedTrackIndex.get() == currentTrackIndex) {
                LOGGER.debug("Using preloaded audio for previous track: {}", currentTrackIndex);
                try {
                    oggPlayer.loadFromDecoded(preloaded);
                    clearPreloadedAudio();
                    oggPlayer.play();
                    isPlaying = true;
                    startPreloadingNextTrack();
                } catch (Exception e) {
                    LOGGER.error("Failed to play preloaded track", e);
                    play();
                }
            } else {
                play();
            }
        }
        
        saveConfig();
    }
    
    /**
     * Must be called regularly. A finished track shows up as our flags saying playing while the
     * player reports it is not. Until that state changes, each call reacts again, so a skip
     * swallowed by nextTrack's debounce is retried on a later call.
     */
    public void tick() {
        if (oggPlayer == null || !oggPlayer.isLoaded()) {
            return;
        }
        
        if (isPlaying && !isPaused && !oggPlayer.isPlaying()) {
            LOGGER.debug("Track finished, handling end based on loop mode: {}", loopMode);
            
            switch (loopMode) {
                case LOOP_ONE:
                    LOGGER.debug("Loop One: replaying current track");
                    // play reloads the same index. Under LOOP_ONE the preload already targeted
                    // this index, so loadTrackSync can reuse the decoded audio.
                    play();
                    break;
                    
                case LOOP_ALL:
                    LOGGER.debug("Loop All: advancing to next track");
                    nextTrack();
                    break;
                    
                case OFF:
                    if (shuffleEnabled) {
                        nextTrack();
                    } else {
                        // With loop OFF and no shuffle, playback stops when the current index is
                        // the last one in musicTracks; otherwise it advances.
                        if (currentTrackIndex == musicTracks.size() - 1) {
                            LOGGER.info("Reached last track with loop OFF, stopping playback");
                            stop();
                        } else {
                            nextTrack();
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Pauses the player again whenever our state says paused but the player itself reports that it
     * is not paused.
     */
    public void enforcePauseState() {
        if (isPaused && oggPlayer != null && oggPlayer.isLoaded() && !oggPlayer.isPaused()) {
            oggPlayer.pause();
        }
    }
    
    /**
     * These getters load tracks on demand and return fallback text when the current index is -1 or
     * out of range.
     */
    public String getCurrentTrackName() {
        ensureTracksLoaded();
        
        if (!isCurrentTrackIndexValid()) {
            return "No track selected";
        }
        return musicTracks.get(currentTrackIndex).getName();
    }
    
    public String getCurrentTrackCategory() {
        ensureTracksLoaded();
        
        if (!isCurrentTrackIndexValid()) {
            return "";
        }
        return musicTracks.get(currentTrackIndex).getCategory();
    }
    
    public String getCurrentTrackComposer() {
        ensureTracksLoaded();
        
        if (!isCurrentTrackIndexValid()) {
            return "Unknown";
        }
        return musicTracks.get(currentTrackIndex).getComposer();
    }
    
    /**
     * Returns the track's subcategory.
     */
    public String getCurrentTrackEra() {
        ensureTracksLoaded();
        
        if (!isCurrentTrackIndexValid()) {
            return "";
        }
        return musicTracks.get(currentTrackIndex).getSubcategory();
    }
    
    public boolean isPlaying() {
        return isPlaying;
    }
    
    public boolean isPaused() {
        return isPaused;
    }
    
    /**
     * Visible while playing, or while paused when the pause came from the mini player itself.
     */
    public boolean shouldShowMiniPlayer() {
        return isPlaying || (isPaused && pausedFromMiniPlayer);
    }
    
    public float getCurrentTime() {
        if (oggPlayer != null && oggPlayer.isLoaded()) {
            return oggPlayer.getPosition();
        }
        return 0.0f;
    }
    
    /**
     * Gives the loaded track's length, the default length when a valid track is selected but not
     * yet decoded, and 0 when no track is selected.
     */
    public float getDuration() {
        if (oggPlayer != null && oggPlayer.isLoaded()) {
            return oggPlayer.getDuration();
        }
        if (ValidationUtil.isValidIndex(currentTrackIndex, musicTracks)) {
            return Constants.DEFAULT_TRACK_DURATION_SECONDS;
        }
        return 0.0f;
    }
    
    /**
     * Fraction capped at 1, so 30 s into 120 s gives 0.25. A duration of 0 returns 0 before any
     * division happens.
     */
    public float getProgress() {
        float duration = getDuration();
        if (duration <= 0) {
            return 0.0f;
        }
        return Math.min(getCurrentTime() / duration, 1.0f);
    }
    
    public int getCurrentTrackIndex() {
        ensureTracksLoaded();
        return currentTrackIndex;
    }
    
    public int getTotalTracks() {
        ensureTracksLoaded();
        return musicTracks.size();
    }
    
    public float getVolume() {
        ensureTracksLoaded();
        return volumeLevel;
    }
    
    /**
     * Clamped to 0–100, so 150 becomes 100 and -5 becomes 0. It is applied to a loaded player as a
     * fraction and then saved.
     */
    public void setVolume(float volume) {
        this.volumeLevel = ValidationUtil.clamp(volume, 0.0f, 100.0f);
        if (oggPlayer != null && oggPlayer.isLoaded()) {
            oggPlayer.setVolume(volumeLevel / 100.0f);
        }
        saveConfig();
    }
    
    /**
     * History and the pick made in advance belong to the previous mode, so both are reset whenever
     * shuffle changes.
     */
    public void toggleShuffle() {
        ensureTracksLoaded();
        shuffleEnabled = !shuffleEnabled;
        shuffleHistory.clear();
        nextShuffledTrack = null;
        LOGGER.info("Shuffle mode: {}", shuffleEnabled ? "ON" : "OFF");
        saveConfig();
    }
    
    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }
    
    /**
     * Same reset as toggleShuffle, but it sets the value directly and does not load tracks first.
     */
    public void setShuffleEnabled(boolean enabled) {
        this.shuffleEnabled = enabled;
        shuffleHistory.clear();
        nextShuffledTrack = null;
        LOGGER.info("Shuffle mode set to: {}", enabled ? "ON" : "OFF");
        saveConfig();
    }
    
    /**
     * Steps from OFF to LOOP_ALL to LOOP_ONE and back to OFF, then saves.
     */
    public void cycleLoopMode() {
        ensureTracksLoaded();
        switch (loopMode) {
            case OFF:
                loopMode = LoopMode.LOOP_ALL;
                break;
            case LOOP_ALL:
                loopMode = LoopMode.LOOP_ONE;
                break;
            case LOOP_ONE:
                loopMode = LoopMode.OFF;
                break;
        }
        LOGGER.info("Loop mode: {}", loopMode);
        saveConfig();
    }
    
    public LoopMode getLoopMode() {
        return loopMode;
    }
    
    public void setLoopMode(LoopMode mode) {
        this.loopMode = mode;
        LOGGER.info("Loop mode set to: {}", mode);
        saveConfig();
    }
    
    /**
     * Returns null rather than throwing for an out-of-range index.
     */
    public TrackInfo getTrackInfo(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return null;
        }
        return musicTracks.get(index);
    }
    
    public String getTrackName(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return "Unknown";
        }
        return musicTracks.get(index).getName();
    }
    
    public String getTrackComposer(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return "Unknown";
        }
        return musicTracks.get(index).getComposer();
    }
    
    /**
     * A stored duration of 0 means the duration was never measured or extraction failed, and it is
     * reported as the default length.
     */
    public float getTrackDuration(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return 0.0f;
        }
        
        float duration = musicTracks.get(index).getDurationSeconds();
        return duration > 0 ? duration : Constants.DEFAULT_TRACK_DURATION_SECONDS;
    }
    
    public String getTrackCategory(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return "Unknown";
        }
        return musicTracks.get(index).getCategory();
    }
    
    public String getTrackEra(int index) {
        ensureTracksLoaded();
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            return "Unknown";
        }
        return musicTracks.get(index).getSubcategory();
    }
    
    /**
     * Does not load tracks first, so until the list is built every index fails the check and the
     * call only logs.
     */
    public void playTrack(int index) {
        if (!ValidationUtil.isValidIndex(index, musicTracks)) {
            LOGGER.warn("Invalid track index: {} (valid range: 0-{})", index, musicTracks.size() - 1);
            return;
        }
        
        // Picking a different track clears the saved position and stores the new index
        // immediately, before playback starts.
        if (currentTrackIndex != index) {
            ModConfig config = ConfigManager.getConfig();
            config.lastTrackPosition = 0.0f;
            config.lastTrackIndex = index;
            ConfigManager.saveConfig(config);
        }
        
        // The playlist stays active if it contains the track, with the position moved to the
        // track's first occurrence; otherwise playback switches to the full list.
        if (currentPlaylist != null && !currentPlaylistTracks.isEmpty()) {
            int positionInPlaylist = currentPlaylistTracks.indexOf(index);
            if (positionInPlaylist >= 0) {
                currentPlaylistPosition = positionInPlaylist;
            } else {
                LOGGER.info("Track {} not in current playlist, switching to All Songs", index);
                setCurrentPlaylist(null);
            }
        }
        
        currentTrackIndex = index;
        
        // A direct pick breaks the shuffle sequence, so history and the pick made in advance are
        // dropped.
        if (shuffleEnabled) {
            shuffleHistory.clear();
            nextShuffledTrack = null;
        }
        
        // When a different track is requested while paused, play's name check fails and play
        // reloads instead of resuming.
        play();
        saveConfig();
    }
    
    /**
     * Works on a copy of the playlist's entries and starts from position 0 through playTrack. The
     * copy is checked again because the entry list may differ from the reported count.
     */
    public void playPlaylist(Playlist playlist) {
        if (playlist.getTrackCount() == 0) {
            LOGGER.warn("Cannot play empty playlist: {}", playlist.getName());
            return;
        }
        
        currentPlaylist = playlist;
        currentPlaylistTracks = new ArrayList<>(playlist.getTrackIndices());
        currentPlaylistPosition = 0;
        
        if (shuffleEnabled) {
            shuffleHistory.clear();
            nextShuffledTrack = null;
        }
        
        LOGGER.info("Playing playlist '{}' with {} tracks", 
            playlist.getName(), currentPlaylistTracks.size());
        
        if (!currentPlaylistTracks.isEmpty()) {
            playTrack(currentPlaylistTracks.get(0));
        } else {
            LOGGER.warn("Playlist '{}' has no tracks!", playlist.getName());
        }
        
        saveConfig();
    }
    
    /**
     * Switches playlist context without starting playback, and null means the full list. The
     * position always restarts at 0, and the config is saved.
     */
    public void setCurrentPlaylist(Playlist playlist) {
        if (playlist == null) {
            currentPlaylist = null;
            currentPlaylistTracks.clear();
            currentPlaylistPosition = 0;
            LOGGER.info("Cleared current playlist (switched to All Songs)");
        } else {
            currentPlaylist = playlist;
            currentPlaylistTracks = new ArrayList<>(playlist.getTrackIndices());
            currentPlaylistPosition = 0;
            LOGGER.info("Set current playlist to: {} ({} tracks)", 
                playlist.getName(), currentPlaylistTracks.size());
        }
        
        if (shuffleEnabled) {
            shuffleHistory.clear();
            nextShuffledTrack = null;
        }
        
        saveConfig();
    }
    
    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public String getCurrentPlaylistId() {
        return currentPlaylist != null ? currentPlaylist.getId() : null;
    }
    
    public String getCurrentPlaylistName() {
        return currentPlaylist != null ? currentPlaylist.getName() : "All Songs";
    }
    
    /**
     * Stops playback and releases the player. After shutdownNow both executors reject new tasks,
     * so later preloads or rescans on this instance cannot be submitted.
     */
    public void cleanup() {
        stop();
        clearPreloadedAudio();
        preloadExecutor.shutdownNow();
        taskExecutor.shutdownNow();
        if (oggPlayer != null) {
            oggPlayer.cleanup();
            oggPlayer = null;
        }
    }
    
    /**
     * Performs the same steps as cleanup.
     */
    public void shutdown() {
        stop();
        clearPreloadedAudio();
        preloadExecutor.shutdownNow();
        taskExecutor.shutdownNow();
        if (oggPlayer != null) {
            oggPlayer.cleanup();
            oggPlayer = null;
        }
    }
    
    /**
     * The flag is set on the calling thread before submitting, so a second call returns early. The
     * worker holds the manager's lock, which is the same lock ensureTracksLoaded uses, and when
     * tracks were never loaded it performs the full initial load instead.
     */
    public void rescanCustomTracks() {
        if (isRescanningCustomTracks) {
            LOGGER.info("Rescan already in progress, skipping");
            return;
        }
        
        LOGGER.info("========================================");
        LOGGER.info("Starting async rescan of custom tracks...");
        LOGGER.info("Custom tracks path: {}", customTracksPath);
        
        isRescanningCustomTracks = true;
        
        taskExecutor.submit(() -> {
            try {
                synchronized (this) {
                    if (!tracksLoaded) {
                        LOGGER.warn("Tracks not yet loaded, triggering initial load");
                        // The monitor is reentrant, so calling ensureTracksLoaded while holding
                        // the same lock does not block.
                        ensureTracksLoaded();
                        isRescanningCustomTracks = false;
                        return;
                    }
                    
                    customTracks = CustomTrackScanner.scanCustomTracksFast(customTracksPath);
                    
                    // Built aside and swapped in whole: the client thread reads the list meanwhile
                    List<TrackInfo> newMusicTracks = new ArrayList<>(manifestTracks);
                    newMusicTracks.addAll(customTracks);
                    musicTracks = newMusicTracks;
                    
                    // Custom tracks start right after the manifest ones, so 40 manifest and 3
                    // custom tracks give indices 40, 41 and 42. Each call only queues work, and
                    // tracks that already have a duration are skipped.
                    for (int i = manifestTracks.size(); i < musicTracks.size(); i++) {
                        extractDurationForCustomTrack(i);
                    }
                    
                    LOGGER.info("Rescan complete!");
                    LOGGER.info("- Manifest tracks: {}", manifestTracks.size());
                    LOGGER.info("- Custom tracks: {}", customTracks.size());
                    LOGGER.info("- Total tracks: {}", musicTracks.size());
                    LOGGER.info("========================================");
                }
            } catch (Exception e) {
                LOGGER.error("Error during custom track rescan", e);
            } finally {
                isRescanningCustomTracks = false;
                
                // The rebuilt list may be shorter than before, so an index pointing past its end
                // is clamped in the posted task.
                if (client != null) {
                    client.execute(() -> {
                        // The current index changes on the client thread only
                        currentTrackIndex = ValidationUtil.clampIndex(currentTrackIndex, musicTracks);
                        LOGGER.debug("Rescan complete, UI will refresh on next render");
                    });
                }
            }
        });
    }
    
    /**
     * Only custom tracks without a duration are measured, on the task pool. The result is stored
     * under the manager's lock, since this inside the lambda is the manager. Extraction itself
     * runs without the lock, so tasks queued during a rescan wait only for the final set.
     */
    public void extractDurationForCustomTrack(int trackIndex) {
        if (!ValidationUtil.isValidIndex(trackIndex, musicTracks)) {
            return;
        }
        
        TrackInfo track = musicTracks.get(trackIndex);
        if (!track.isCustomTrack() || track.getDurationSeconds() > 0) {
            return;
        }
        
        taskExecutor.submit(() -> {
            try {
                Path basePath = track.isCustomTrack() ? customTracksPath : assetManager.getSongsPath();
                Path trackPath = basePath.resolve(track.getPath());
                File trackFile = trackPath.toFile();
                
                if (trackFile.exists()) {
                    float duration = AudioDurationExtractor.extractDuration(trackFile);
                    
                    synchronized (this) {
                        track.setDurationSeconds(duration);
                    }
                    
                    LOGGER.debug("Extracted duration for custom track: {} - {}s", 
                        track.getName(), duration);
                }
            } catch (Exception e) {
                LOGGER.debug("Failed to extract duration for {}: {}", track.getName(), e.getMessage());
            }
        });
    }
    
    /**
     * Returns the lowercased text after the last dot, so "Theme.OGG" gives "ogg". A name with no
     * dot, with the dot only at the start such as ".ogg", or ending in a dot such as "track."
     * gives an empty string, which sends decoding to the content-sniffing fallback.
     */
    private String getFileExtension(String filename) {
        if (filename == null || filename.isEmpty()) {
            return "";
        }
        int lastDot = filename.lastIndexOf('.');
        if (lastDot > 0 && lastDot < filename.length() - 1) {
            return filename.substring(lastDot + 1).toLowerCase();
        }
        return "";
    }
}
