/*
 * Lazily created singleton that resolves where assets live under the game directory and reports
 * whether they are present. soundtrack-player/songs holds manifest.json and the exported_songs
 * folder. Custom tracks go in soundtrack-player/custom, which is created on construction. Assets
 * count as present only when the manifest exists and exported_songs has at least one entry. The
 * manifest is cached in memory after the first read or a save, and clearCache or deleteAssets
 * drops it.
 */
package me.wd40.assets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import me.wd40.Constants;
import me.wd40.util.SharedGson;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/AssetManager");

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile AssetManager INSTANCE;
    private final Path assetPath;
    private final Path songsPath;
    private final Path manifestPath;
    private final Path customTracksPath;
    /**
     * Set by getManifest or saveManifest, and cleared by clearCache.
     */
    private volatile ManifestData cachedManifest;

    private AssetManager() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        this.assetPath = gameDir.resolve(Constants.ASSET_FOLDER).resolve("songs");
        this.songsPath = assetPath.resolve(Constants.SONGS_FOLDER);
        this.manifestPath = assetPath.resolve(Constants.MANIFEST_FILENAME);
        this.customTracksPath = gameDir.resolve(Constants.ASSET_FOLDER).resolve(Constants.CUSTOM_TRACKS_FOLDER);

        // A failure to create the custom folder is only logged, and construction still completes.
        try {
            Files.createDirectories(customTracksPath);
            LOGGER.info("Custom tracks path: {}", customTracksPath);
        } catch (IOException e) {
            LOGGER.error("Failed to create custom tracks folder", e);
        }

        LOGGER.info("Asset path initialized: {}", assetPath);
    }

    /**
     * Double-checked: the lock is taken only while no instance exists yet.
     */
    public static AssetManager getInstance() {
        if (INSTANCE == null) {
            synchronized (AssetManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AssetManager();
                }
            }
        }
        return INSTANCE;
    }

    public boolean checkAssets() {
        boolean manifestExists = Files.exists(manifestPath);
        boolean songsExist = Files.exists(songsPath) && Files.isDirectory(songsPath);

        if (manifestExists && songsExist) {
            try {
                long fileCount;
                // Counts direct children of any kind, so a single subfolder or non-audio file is
                // enough.
                try (Stream<Path> list = Files.list(songsPath)) {
                    fileCount = list.count();
                }
                // An empty songs folder counts as missing, so needsDownload asks for a new
                // download.
                if (fileCount == 0) {
                    LOGGER.info("Songs folder is empty");
                    return false;
                }
                LOGGER.info("Assets found: {} files in songs folder", fileCount);
                return true;
            } catch (IOException e) {
                LOGGER.error("Error checking songs folder", e);
                return false;
            }
        }

        LOGGER.info("Assets missing - Manifest: {}, Songs folder: {}", manifestExists, songsExist);
        return false;
    }

    public boolean needsDownload() {
        return !checkAssets();
    }

    public Path getAssetPath() {
        return assetPath;
    }

    public Path getSongsPath() {
        return songsPath;
    }

    public Path getManifestPath() {
        return manifestPath;
    }

    public Path getCustomTracksPath() {
        return customTracksPath;
    }

    public ManifestData getManifest() throws IOException {
        // Once the manifest is cached, the file is not read again until clearCache, so later edits
        // on disk are not seen.
        if (cachedManifest != null) {
            return cachedManifest;
        }

        if (!Files.exists(manifestPath)) {
            throw new IOException("Manifest file not found: " + manifestPath);
        }

        String json = Files.readString(manifestPath);
        cachedManifest = SharedGson.INSTANCE.fromJson(json, ManifestData.class);
        // Gson returns null for empty JSON text, which is reported here as an empty file. The
        // field stays null, so the next call reads the file again.
        if (cachedManifest == null) {
            throw new IOException("Manifest file is empty: " + manifestPath);
        }

        // A manifest without a tracks list logs 0 tracks.
        int trackCount = cachedManifest.getTracks() != null ? cachedManifest.getTracks().size() : 0;
        LOGGER.info("Loaded manifest version {} with {} tracks", cachedManifest.getVersion(), trackCount);

        return cachedManifest;
    }

    public void saveManifest(ManifestData manifest) throws IOException {
        Files.createDirectories(assetPath);
        String json = SharedGson.INSTANCE.toJson(manifest);
        Files.writeString(manifestPath, json);
        // Caches the object just written, so getManifest returns it without reading the file.
        cachedManifest = manifest;
        LOGGER.info("Saved manifest version {}", manifest.getVersion());
    }

    public boolean verifyIntegrity() {
        try {
            ManifestData manifest = getManifest();
            int expectedFiles = manifest.getFileCount();

            long actualFiles;
            // Unlike checkAssets, this walks all subfolders and counts only regular files ending
            // in .ogg.
            try (Stream<Path> walk = Files.walk(songsPath)) {
                actualFiles = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(".ogg"))
                    .count();
            }

            // Extra files still pass, e.g. 10 expected and 12 found gives true. Finding fewer
            // files than expected fails.
            boolean valid = actualFiles >= expectedFiles;

            if (!valid) {
                LOGGER.warn("Integrity check failed: expected {} files, found {}", expectedFiles, actualFiles);
            } else {
                LOGGER.info("Integrity check passed: {} files verified", actualFiles);
            }

            return valid;

        } catch (IOException e) {
            LOGGER.error("Error verifying integrity", e);
            return false;
        }
    }

    public void clearCache() {
        cachedManifest = null;
    }

    /**
     * Removes only the songs asset folder and its manifest. The custom tracks folder is a sibling
     * and stays.
     */
    public void deleteAssets() throws IOException {
        if (Files.exists(assetPath)) {
            LOGGER.info("Deleting assets at {}", assetPath);
            deleteDirectory(assetPath);
            clearCache();
        }
    }

    private void deleteDirectory(Path directory) throws IOException {
        if (Files.exists(directory)) {
            List<Path> failed = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(directory)) {
                // Reverse path order puts each child before its parent, e.g. a/b/c, then a/b, then
                // a, so each folder is already empty when it is deleted.
                walk.sorted((a, b) -> b.compareTo(a))
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            LOGGER.error("Failed to delete {}", path, e);
                            // Failures are collected and deletion goes on. A folder whose child
                            // failed also fails because it is not empty, and both count toward the
                            // thrown total.
                            failed.add(path);
                        }
                    });
            }
            if (!failed.isEmpty()) {
                throw new IOException("Failed to delete " + failed.size() + " path(s) under " + directory);
            }
        }
    }
}
