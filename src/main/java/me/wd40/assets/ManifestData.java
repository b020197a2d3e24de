/*
 * Maps the asset manifest JSON onto fields using Gson's @SerializedName keys, so the snake_case
 * JSON names can differ from the Java names; values are read only through getters, and the nested
 * Track type describes one element of the tracks array the same way.
 */
package me.wd40.assets;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data class representing the assets manifest.
 * Maps the manifest JSON structure.
 */
public class ManifestData {
    
    @SerializedName("version")
    private String version;
    
    @SerializedName("download_url")
    private String downloadUrl;
    
    /**
     * A key missing from the JSON leaves this primitive at 0.0, and file_count at 0, so callers
     * cannot tell an absent value from a real zero.
     */
    @SerializedName("total_size_mb")
    private double totalSizeMb;
    
    @SerializedName("file_count")
    private int fileCount;
    
    /**
     * Stays null when the key is absent, and the getter returns this same list, not a copy.
     */
    @SerializedName("tracks")
    private List<Track> tracks;
    
    // Getters
    public String getVersion() {
        return version;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    public double getTotalSizeMb() {
        return totalSizeMb;
    }
    
    public int getFileCount() {
        return fileCount;
    }
    
    public List<Track> getTracks() {
        return tracks;
    }
    
    /**
     * Represents a single track entry in the manifest.
     */
    public static class Track {
        @SerializedName("path")
        private String path;
        
        @SerializedName("name")
        private String name;
        
        @SerializedName("composer")
        private String composer;
        
        @SerializedName("category")
        private String category;
        
        @SerializedName("subcategory")
        private String subcategory;
        
        // Getters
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
    }
}
