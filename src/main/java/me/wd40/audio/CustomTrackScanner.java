package me.wd40.audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import me.wd40.audio.decoder.AudioDecoderFactory;
import me.wd40.audio.metadata.AudioMetadataExtractor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the custom tracks folder for user-added audio files.
 * All tracks in this folder have TrackSource.CUSTOM.
 */
public class CustomTrackScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger("CustomTrackScanner");
    
    // Maximum file size allowed (prevent unreasonably large files)
    public static final long MAX_FILE_SIZE_BYTES = 50L * 1024 * 1024; // 50MB
    
    // Supported audio extensions (without dots)
    private static final Set<String> SUPPORTED_EXTENSIONS = 
        AudioDecoderFactory.getSupportedExtensions();
    
    // Supported extensions with dots for filename checking
    private static final Set<String> SUPPORTED_EXTENSIONS_WITH_DOT;
    
    static {
        // Built once when the class loads. Matching lowercases the file's extension, so only
        // lowercase entries in the factory's set can match.
        SUPPORTED_EXTENSIONS_WITH_DOT = new HashSet<>();
        for (String ext : SUPPORTED_EXTENSIONS) {
            SUPPORTED_EXTENSIONS_WITH_DOT.add("." + ext);
        }
    }
    
    /**
     * Scans the custom tracks folder and returns TrackInfo objects.
     * Only scans the root level (no subfolders).
     * 
     * @param customFolder The custom tracks folder path
     * @return List of custom TrackInfo objects
     */
    public static List<TrackInfo> scanCustomTracks(Path customFolder) {
        List<TrackInfo> customTracks = new ArrayList<>();
        
        // Check if folder exists
        if (!Files.exists(customFolder)) {
            LOGGER.info("Custom tracks folder does not exist: {}", customFolder);
            return customTracks;
        }
        
        if (!Files.isDirectory(customFolder)) {
            LOGGER.warn("Custom tracks path is not a directory: {}", customFolder);
            return customTracks;
        }
        
        LOGGER.info("Scanning custom tracks folder: {}", customFolder);
        LOGGER.debug("Supported extensions: {}", SUPPORTED_EXTENSIONS);
        
        // The walk also yields the folder itself; isRegularFile drops it along with any
        // subfolders.
        try (Stream<Path> files = Files.walk(customFolder, 1)) {
            // walk(path, maxDepth=1) means only scan the root level
            files
                .filter(Files::isRegularFile)
                .filter(CustomTrackScanner::hasSupportedExtension)
                .forEach(path -> {
                    // The catch is per file, so one unreadable track does not stop the rest of the
                    // scan.
                    try {
                        TrackInfo track = validateAndCreateTrackInfo(path, customFolder);
                        if (track != null) {
                            customTracks.add(track);
                            LOGGER.debug("Loaded custom track: {}", track.getName());
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to load custom track {}: {}", 
                            path.getFileName(), e.getMessage());
                        // Continue with other files
                    }
                });
        } catch (IOException e) {
            // The list is still returned, possibly empty, so callers never receive null.
            LOGGER.error("Error scanning custom tracks folder", e);
        }
        
        LOGGER.info("Found {} custom track(s)", customTracks.size());
        return customTracks;
    }
    
    /**
     * Scans custom tracks without extracting durations (faster for initial scan).
     * Reads tag metadata but leaves the duration at zero.
     * 
     * @param customFolder The custom tracks folder path
     * @return List of custom TrackInfo objects with basic info
     */
    public static List<TrackInfo> scanCustomTracksFast(Path customFolder) {
        List<TrackInfo> customTracks = new ArrayList<>();
        
        // Check if folder exists
        if (!Files.exists(customFolder) || !Files.isDirectory(customFolder)) {
            return customTracks;
        }
        
        try (Stream<Path> files = Files.walk(customFolder, 1)) {
            files
                .filter(Files::isRegularFile)
                .filter(CustomTrackScanner::hasSupportedExtension)
                .forEach(path -> {
                    try {
                        TrackInfo track = validateAndCreateTrackInfoFast(path, customFolder);
                        if (track != null) {
                            customTracks.add(track);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Failed to load custom track {}: {}", 
                            path.getFileName(), e.getMessage());
                    }
                });
        } catch (IOException e) {
            LOGGER.error("Error scanning custom tracks folder", e);
        }
        
        LOGGER.info("Fast scan found {} custom track(s)", customTracks.size());
        return customTracks;
    }
    
    /**
     * Checks if a file has a supported audio extension.
     * 
     * @param path File path to check
     * @return true if extension is supported
     */
    private static boolean hasSupportedExtension(Path path) {
        String filename = path.getFileName().toString();
        // The last dot counts, so "mix.v2.ogg" gives ".ogg". A name with no dot is rejected.
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0) {
            return false; // No extension
        }
        
        // Matching ignores case, so "Song.OGG" is treated like "song.ogg".
        String ext = filename.substring(dotIndex).toLowerCase();
        return SUPPORTED_EXTENSIONS_WITH_DOT.contains(ext);
    }
    
    /**
     * Validates a custom track file and creates TrackInfo without extracting its duration.
     * Duration extraction is skipped for fast initial scanning.
     * 
     * @param filePath Path to the audio file
     * @param basePath The custom tracks folder path
     * @return TrackInfo with tag metadata or null if invalid
     */
    private static TrackInfo validateAndCreateTrackInfoFast(Path filePath, Path basePath) {
        File file = filePath.toFile();
        
        // Check file size
        long sizeBytes = file.length();
        // Size checks come before any metadata read, so oversized or empty files are never opened.
        if (sizeBytes > MAX_FILE_SIZE_BYTES) {
            return null; // Skip silently for fast scan
        }
        
        if (sizeBytes == 0) {
            return null; // Skip silently for fast scan
        }
        
        // Extract metadata
        AudioMetadataExtractor.AudioMetadata metadata = 
            AudioMetadataExtractor.extractMetadata(file);
        
        // Get relative path from the custom tracks folder
        String relativePath = basePath.relativize(filePath).toString();
        
        // Map genre to category
        String category = mapGenreToCategory(metadata.genre);
        
        // Subcategory is the album name if available
        String subcategory = (metadata.album != null) ? metadata.album : "Custom";
        
        // Create TrackInfo with basic metadata (no duration yet)
        return new TrackInfo(
            relativePath,           // filePath
            metadata.title,         // name
            metadata.artist,        // composer
            category,               // category
            subcategory,            // subcategory
            TrackInfo.TrackSource.CUSTOM,  // source
            metadata.album,         // album
            0.0f                    // No duration yet
        );
    }
    
    /**
     * Validates a custom track file and creates TrackInfo with full metadata.
     * Extracts metadata AND duration - use for scanning tracks to display.
     * 
     * @param filePath Path to the audio file
     * @param basePath The custom tracks folder path
     * @return TrackInfo or null if file is invalid
     */
    private static TrackInfo validateAndCreateTrackInfo(Path filePath, Path basePath) {
        File file = filePath.toFile();
        String fileName = file.getName();
        
        // Check file size
        long sizeBytes = file.length();
        if (sizeBytes > MAX_FILE_SIZE_BYTES) {
            // Integer division truncates, so a 52,500,000-byte file logs as "50 MB, max 50 MB"
            // even though it is over the limit.
            LOGGER.warn("Skipping file (too large): {} ({} MB, max {} MB)", 
                fileName, sizeBytes / (1024 * 1024), MAX_FILE_SIZE_BYTES / (1024 * 1024));
            return null;
        }
        
        if (sizeBytes == 0) {
            LOGGER.warn("Skipping file (empty): {}", fileName);
            return null;
        }
        
        // Extract metadata
        AudioMetadataExtractor.AudioMetadata metadata = 
            AudioMetadataExtractor.extractMetadata(file);
        
        // Extract duration for accurate display
        float duration = AudioMetadataExtractor.extractDuration(file);
        
        // Get relative path from the custom tracks folder
        String relativePath = basePath.relativize(filePath).toString();
        
        // Map genre to category
        String category = mapGenreToCategory(metadata.genre);
        
        // Subcategory is the album name if available
        String subcategory = (metadata.album != null) ? metadata.album : "Custom";
        
        // Create TrackInfo with full metadata including duration
        return new TrackInfo(
            relativePath,           // filePath
            metadata.title,         // name
            metadata.artist,        // composer
            category,               // category
            subcategory,            // subcategory
            TrackInfo.TrackSource.CUSTOM,  // source
            metadata.album,         // album
            duration                // duration in seconds
        );
    }
    
    /**
     * Maps an audio genre tag to a track category.
     * If no mapping is found, returns default category "Custom".
     * 
     * @param genre The genre tag from the audio file (e.g., "Rock", "Pop")
     * @return Category string to use (e.g., "Rock", "Custom")
     */
    private static String mapGenreToCategory(String genre) {
        // A null, empty or whitespace-only genre falls back to "Custom".
        if (genre == null || genre.trim().isEmpty()) {
            return "Custom"; // Default category
        }
        
        // Matching is by substring and the first hit wins, so "Classical Rock" gives Classical,
        // "Electronic Rock" gives Ambient and "Video Game" gives Game Music.
        String lowerGenre = genre.toLowerCase();
        
        // Map genres to appropriate categories
        if (lowerGenre.contains("classical") || lowerGenre.contains("orchestral")) {
            return "Classical";
        } else if (lowerGenre.contains("jazz")) {
            return "Jazz";
        } else if (lowerGenre.contains("ambient") || lowerGenre.contains("electronic")) {
            return "Ambient";
        } else if (lowerGenre.contains("rock")) {
            return "Rock";
        } else if (lowerGenre.contains("soundtrack") || lowerGenre.contains("game")) {
            return "Game Music";
        }
        
        // Default to Custom for unknown genres
        return "Custom";
    }
}
