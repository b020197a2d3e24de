/*
 * Shared constant values: the default manifest URL, the folder and file names that asset and
 * config paths are built from, timing and buffer sizes, playback defaults, panel and button sizes,
 * and colors as packed ints.
 */
package me.wd40;

public class Constants {

    /**
     * Private constructor, so the class only serves as a holder of static values.
     */
    private Constants() {
    }

    /**
     * Used only as a fallback. The downloader first reads the system property
     * soundtrack-player.manifestUrl and uses this value when that property is unset.
     */
    public static final String MANIFEST_URL = "https://raw.githubusercontent.com/example-owner/soundtrack-player-assets/main/manifest.json";
    public static final String MANIFEST_FILENAME = "manifest.json";
    public static final String SONGS_FOLDER = "exported_songs";
    public static final String CUSTOM_TRACKS_FOLDER = "custom";
    /**
     * Game-directory folder that holds both the songs folder and the custom tracks folder.
     */
    public static final String ASSET_FOLDER = "soundtrack-player";

    public static final String CONFIG_DIR = "config";
    public static final String CONFIG_FILE = "soundtrack-player.json";

    public static final long SKIP_DEBOUNCE_MS = 300;
    public static final long LOADING_ANIMATION_INTERVAL_MS = 300;
    /**
     * Used both as the BufferedOutputStream size and as the read array size when downloading and
     * extracting.
     */
    public static final int FILE_BUFFER_SIZE = 8192;
    public static final int OGG_SYNC_BUFFER_SIZE = 4096;
    public static final int AL_SEC_OFFSET = 4132; // AL_SEC_OFFSET OpenAL constant (seconds offset)
    /**
     * Used as the total in every download progress report, so progress reads as a percentage from
     * 0 to 100.
     */
    public static final int DEFAULT_DOWNLOAD_TOTAL_BYTES = 100;
    public static final float DEFAULT_DOWNLOAD_SIZE_MB = 250.0f;
    public static final float DEFAULT_TRACK_DURATION_SECONDS = 180.0f;
    public static final float DEFAULT_VOLUME = 50.0f;
    /**
     * Each volume key press adds or subtracts this amount from the manager's current volume.
     */
    public static final int VOLUME_INCREMENT = 5;

    public static final int PANEL_WIDTH = 400;
    public static final int PANEL_HEIGHT = 280;
    public static final int PANEL_PADDING = 15;
    public static final int PROGRESS_BAR_HEIGHT = 6;
    public static final int BUTTON_WIDTH = 80;
    public static final int BUTTON_HEIGHT = 22;

    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_GRAY = 0xFFAAAAAA;
    public static final int COLOR_DARK_GRAY = 0xFF808080;
    public static final int COLOR_GREEN = 0xFF55FF55;
    public static final int COLOR_YELLOW = 0xFFFFFF55;
    public static final int COLOR_ORANGE = 0xFFFFAA00;
    public static final int COLOR_PANEL_BG = 0xE0202020;
    public static final int COLOR_PANEL_BORDER = 0xFF404040;
}
