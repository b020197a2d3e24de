package me.wd40.assets;

import me.wd40.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the download status and progress.
 * Provides thread-safe access to download state.
 */
public class DownloadStatusManager {
    /**
     * Log output from this class is tagged with this name, separate from the other components'
     * loggers.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/DownloadStatus");
    
    // Download states
    public enum DownloadStatus {
        NOT_STARTED,    // Download hasn't started yet
        DOWNLOADING,    // Download in progress
        COMPLETED,      // Download finished successfully
        FAILED          // Download failed
    }
    
    // Singleton instance
    private static DownloadStatusManager INSTANCE = null;
    
    // State variables (volatile for thread safety)
    private volatile DownloadStatus currentStatus = DownloadStatus.NOT_STARTED;
    private volatile long bytesDownloaded = 0;
    private volatile long totalBytes = Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES;
    private volatile String statusMessage = "";
    private volatile String errorMessage = "";
    private volatile double totalSizeMb = Constants.DEFAULT_DOWNLOAD_SIZE_MB;
    
    /**
     * Gets the singleton instance.
     */
    public static synchronized DownloadStatusManager getInstance() {
        // The whole method is synchronized, so concurrent first calls still create exactly one
        // instance.
        if (INSTANCE == null) {
            INSTANCE = new DownloadStatusManager();
        }
        return INSTANCE;
    }
    
    /**
     * Private constructor for singleton.
     */
    private DownloadStatusManager() {
        LOGGER.info("DownloadStatusManager initialized");
    }
    
    // ==================== Status Management ====================
    
    /**
     * Sets the current download status.
     */
    public synchronized void setStatus(DownloadStatus status) {
        // Setting the status it already has does nothing and logs nothing, so repeated calls are
        // harmless.
        if (currentStatus != status) {
            LOGGER.debug("Download status changed: {} -> {}", currentStatus, status);
            currentStatus = status;
        }
    }
    
    /**
     * Gets the current download status.
     */
    public DownloadStatus getStatus() {
        return currentStatus;
    }
    
    // ==================== Progress Management ====================
    
    /**
     * Updates download progress.
     */
    public synchronized void setProgress(long downloaded, long total) {
        // Values are stored as given, with no range check, so downloaded may exceed total.
        this.bytesDownloaded = downloaded;
        this.totalBytes = total;
    }
    
    /**
     * Gets bytes downloaded so far.
     */
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }
    
    /**
     * Gets total bytes to download.
     */
    public long getTotalBytes() {
        return totalBytes;
    }
    
    /**
     * Gets download progress as percentage (0-100).
     */
    public int getProgressPercentage() {
        // A total of zero or less would divide by zero, so progress reads as 0 until a positive
        // total is set.
        if (totalBytes <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes gives 51200
        // / 2048 = 25. The result is truncated, not rounded.
        return (int) ((bytesDownloaded * 100) / totalBytes);
    }
    
    /**
     * Gets download progress as decimal (0.0-1.0).
     */
    public float getProgressDecimal() {
        if (totalBytes <= 0) {
            return 0.0f;
        }
        // Float division, e.g. 512 / 2048 = 0.25. Not clamped, so it can exceed 1.0 if downloaded
        // exceeds total.
        return (float) bytesDownloaded / (float) totalBytes;
    }
    
    // ==================== Message Management ====================
    
    /**
     * Sets a status message for display.
     */
    public synchronized void setStatusMessage(String message) {
        this.statusMessage = message;
    }
    
    /**
     * Gets the current status message.
     */
    public String getStatusMessage() {
        return statusMessage;
    }
    
    /**
     * Sets an error message (for failures).
     */
    public synchronized void setErrorMessage(String message) {
        this.errorMessage = message;
    }
    
    /**
     * Gets the error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    
    // ==================== Size Management ====================
    
    /**
     * Sets the total download size in megabytes.
     */
    public synchronized void setTotalSizeMb(double sizeMb) {
        this.totalSizeMb = sizeMb;
    }
    
    /**
     * Gets the total download size in megabytes.
     */
    public double getTotalSizeMb() {
        return totalSizeMb;
    }
    
    /**
     * Gets bytes downloaded in megabytes.
     */
    public double getDownloadedMb() {
        // Uses binary megabytes: 1,572,864 bytes gives 1.5.
        return bytesDownloaded / (1024.0 * 1024.0);
    }
    
    // ==================== State Queries ====================
    
    /**
     * Checks if download is currently in progress.
     */
    public boolean isDownloading() {
        return currentStatus == DownloadStatus.DOWNLOADING;
    }
    
    /**
     * Checks if download has completed successfully.
     */
    public boolean isCompleted() {
        return currentStatus == DownloadStatus.COMPLETED;
    }
    
    /**
     * Checks if download has failed.
     */
    public boolean isFailed() {
        return currentStatus == DownloadStatus.FAILED;
    }
    
    /**
     * Checks if download hasn't started yet.
     */
    public boolean isNotStarted() {
        return currentStatus == DownloadStatus.NOT_STARTED;
    }
    
    // ==================== Reset ====================
    
    /**
     * Resets the manager to initial state.
     */
    public synchronized void reset() {
        // Size in MB is not reset and keeps the last value set.
        LOGGER.info("Resetting download status");
        currentStatus = DownloadStatus.NOT_STARTED;
        bytesDownloaded = 0;
        totalBytes = Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES;
        statusMessage = "";
        errorMessage = "";
    }
    
    // ==================== Convenience Methods ====================
    
    /**
     * Marks download as completed with success message.
     */
    public void markComplete() {
        // Each setter takes the lock on its own, so the status changes before the message does.
        setStatus(DownloadStatus.COMPLETED);
        setStatusMessage("Download complete!");
        LOGGER.info("Download marked as complete");
    }
    
    /**
     * Marks download as failed with error message.
     */
    public void markFailed(String error) {
        setStatus(DownloadStatus.FAILED);
        // The error message stays set after a later markComplete; only reset() clears it.
        setErrorMessage(error);
        setStatusMessage("Download failed!");
        LOGGER.error("Download marked as failed: {}", error);
    }
    
    /**
     * Marks download as starting.
     */
    public void startDownload() {
        setStatus(DownloadStatus.DOWNLOADING);
        // Keeps the current total and zeroes the downloaded count.
        setProgress(0, totalBytes);
        setStatusMessage("Starting download...");
        LOGGER.info("Download tracking started");
    }
}
