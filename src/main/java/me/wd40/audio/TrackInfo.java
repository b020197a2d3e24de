package me.wd40.audio;

/**
 * Contains metadata about a music track.
 */
public class TrackInfo {
    // Path to the track
    private final String path;
    
    // Track name/title
    private final String name;
    
    // Composer name
    private final String composer;
    
    // Category
    private final String category; 
    
    // Subcategory
    private final String subcategory;
    
    // Source of the track (manifest or custom directory)
    private final TrackSource source;
    
    // Album name
    private final String album;

    // Track duration in seconds (0 if unknown)
    private float durationSeconds = 0f;

    /**
     * Enum to distinguish track sources
     */
    public enum TrackSource {
        MANIFEST,  // Track listed in the manifest
        CUSTOM     // Track from a custom directory
    }

    public TrackInfo(String path, String name, String composer, String category, String subcategory) {
        // The shorter constructors delegate to the full one with source MANIFEST, no album and
        // duration 0, which marks the duration as unknown.
        this(path, name, composer, category, subcategory, TrackSource.MANIFEST, null, 0f);
    }
    
    public TrackInfo(String path, String name, String composer, String category, String subcategory,
                     TrackSource source, String album) {
        this(path, name, composer, category, subcategory, source, album, 0f);
    }

    public TrackInfo(String path, String name, String composer, String category, String subcategory,
                     TrackSource source, String album, float durationSeconds) {
        this.path = path;
        this.name = name;
        this.composer = composer;
        this.category = category;
        this.subcategory = subcategory;
        // A null source falls back to MANIFEST, so getSource never returns null and isCustomTrack
        // treats a null source as not custom.
        this.source = source != null ? source : TrackSource.MANIFEST;
        this.album = album;
        this.durationSeconds = durationSeconds;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getName() {
        return name;
    }
    
    public String getComposer() {
        return composer;
    }
    
    public String getCategory() {
        return category;
    }
    
    public String getSubcategory() {
        return subcategory;
    }
    
    public TrackSource getSource() {
        return source;
    }
    
    public String getAlbum() {
        return album;
    }

    public float getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Duration is the only field that can change after construction, and 0 still means unknown.
     */
    public void setDurationSeconds(float durationSeconds) {
        this.durationSeconds = durationSeconds;
    }
    
    /**
     * Check if this track is from a custom directory
     */
    public boolean isCustomTrack() {
        return source == TrackSource.CUSTOM;
    }
    
    @Override
    public String toString() {
        // String.format prints any null field as "null", so a track without composer or category
        // still formats.
        return String.format("%s - %s (%s/%s)", name, composer, category, subcategory);
    }
}
