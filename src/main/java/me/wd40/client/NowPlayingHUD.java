/*
 * Draws a corner-anchored overlay each frame that shows either asset download progress or the
 * current track. render reads the config first, then picks one of two panels. While
 * DownloadStatusManager reports downloading or not started, a smaller gold-bordered panel shows
 * percentage and megabytes. Otherwise, if the player manager exists, has tracks and is playing or
 * paused, a 220 by 60 panel shows label, track name, composer and progress bar. The manager is
 * fetched lazily and cached, and overlong text is shortened by a binary search on prefix width.
 */
package me.wd40.client;

import me.wd40.assets.DownloadStatusManager;
import me.wd40.config.ConfigManager;
import me.wd40.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HUD overlay showing currently playing track information.
 */
@Environment(EnvType.CLIENT)
public class NowPlayingHUD {
    private static final Logger LOGGER = LoggerFactory.getLogger("NowPlayingHUD");

    // HUD dimensions
    private static final int HUD_WIDTH = 220;
    /**
     * HUD_WIDTH and HUD_HEIGHT size only the player panel; the download panel uses its own 150 by
     * 30 in renderDownloadStatus.
     */
    private static final int HUD_HEIGHT = 60;
    /**
     * PADDING insets content from the panel edge, while MARGIN offsets the panel from the screen
     * edge.
     */
    private static final int PADDING = 8;
    private static final int MARGIN = 10;

    // Colors
    private static final int COLOR_BACKGROUND = 0xCC000000; // Semi-transparent black
    private static final int COLOR_BORDER = 0xFF444444;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GRAY = 0xFFAAAAAA;
    private static final int COLOR_ACCENT = 0xFF55FF55;
    private static final int COLOR_DOWNLOAD = 0xFFFFD700; // Gold color for download banner

    /**
     * Captured once in the constructor; its field_1772 is used for all text drawing and width
     * measuring below.
     */
    private final class_310 client;
    /**
     * Stays null until getManager succeeds.
     */
    private SoundtrackPlayerManager manager = null;

    public NowPlayingHUD() {
        this.client = class_310.method_1551();
    }

    /**
     * Gets the SoundtrackPlayerManager instance, handling initialization errors.
     */
    private SoundtrackPlayerManager getManager() {
        // Only a successful lookup is cached; when getInstance throws, the field stays null, so
        // the next frame retries and logs the error again.
        if (manager == null) {
            try {
                manager = SoundtrackPlayerManager.getInstance();
            } catch (Exception e) {
                LOGGER.error("Failed to get SoundtrackPlayerManager", e);
                return null;
            }
        }
        return manager;
    }

    /**
     * Renders the HUD.
     */
    public void render(class_332 context, float delta) {
        // The config is read on every frame, so changes to hudEnabled or hudPosition show on the
        // next render.
        ModConfig config = ConfigManager.getConfig();

        // Check config
        if (!config.hudEnabled) {
            return;
        }

        // Check whether assets are still downloading or not yet started
        DownloadStatusManager downloadStatus = DownloadStatusManager.getInstance();
        // Not started counts as downloading, so the download panel, rather than the player panel,
        // is shown before any download begins.
        boolean assetsDownloading = downloadStatus.isDownloading() || downloadStatus.isNotStarted();

        if (assetsDownloading) {
            // Show full download status HUD when downloading
            renderDownloadStatus(context, downloadStatus, config);
            return;
        }

        // Show player HUD for completed state and playing/paused state
        SoundtrackPlayerManager mgr = getManager();
        // Nothing is drawn this frame if the manager could not be obtained.
        if (mgr == null) {
            return;
        }

        // Don't show if no tracks
        if (mgr.getTotalTracks() == 0) {
            return;
        }

        // Don't show if not playing and not paused
        if (!mgr.isPlaying() && !mgr.isPaused()) {
            return;
        }

        // Calculate position
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();
        int x, y;

        // hudPosition is matched as exact strings, and any other value falls through to top-left.
        switch (config.hudPosition) {
            case "TOP_LEFT":
                x = MARGIN;
                y = MARGIN;
                break;
            case "TOP_RIGHT":
                // Example: with a screen width of 854, x = 854 - 220 - 10 = 624, leaving the
                // panel's right edge 10 px from the screen edge.
                x = screenWidth - HUD_WIDTH - MARGIN;
                y = MARGIN;
                break;
            case "BOTTOM_LEFT":
                x = MARGIN;
                y = screenHeight - HUD_HEIGHT - MARGIN;
                break;
            case "BOTTOM_RIGHT":
                x = screenWidth - HUD_WIDTH - MARGIN;
                y = screenHeight - HUD_HEIGHT - MARGIN;
                break;
            default:
                x = MARGIN;
                y = MARGIN;
                break;
        }

        // Draw background
        drawBackground(context, x, y);

        // Draw content
        drawContent(context, x, y, mgr);
    }

    /**
     * Draws the HUD background with border.
     */
    private void drawBackground(class_332 context, int x, int y) {
        // Main background
        context.method_25294(x, y, x + HUD_WIDTH, y + HUD_HEIGHT, COLOR_BACKGROUND);

        // Border
        context.method_25294(x, y, x + HUD_WIDTH, y + 1, COLOR_BORDER); // Top
        // Each border strip is 1 px thick and lies inside the panel's rectangle, over the
        // background's edge.
        context.method_25294(x, y + HUD_HEIGHT - 1, x + HUD_WIDTH, y + HUD_HEIGHT, COLOR_BORDER); // Bottom
        context.method_25294(x, y, x + 1, y + HUD_HEIGHT, COLOR_BORDER); // Left
        context.method_25294(x + HUD_WIDTH - 1, y, x + HUD_WIDTH, y + HUD_HEIGHT, COLOR_BORDER); // Right
    }

    /**
     * Draws the HUD content (text and progress bar).
     */
    private void drawContent(class_332 context, int x, int y, SoundtrackPlayerManager mgr) {
        int contentX = x + PADDING;
        // Rows sit at fixed offsets from contentY: label 0, name 12, composer 24, bar 38, so the
        // bar spans y+46 to y+50 inside the 60-high panel.
        int contentY = y + PADDING;

        // "Now Playing" label
        context.method_51433(client.field_1772, "Now Playing", contentX, contentY, COLOR_GRAY, true);

        // Track name
        String trackName = mgr.getCurrentTrackName();
        // An empty or null name skips its row but keeps the gap, so the composer row does not move
        // up.
        if (trackName != null && !trackName.isEmpty()) {
            // Truncate if too long
            trackName = truncateText(trackName, HUD_WIDTH - 2 * PADDING);
            context.method_51433(client.field_1772, trackName, contentX, contentY + 12, COLOR_WHITE, true);
        }

        // Composer (if available)
        String composer = mgr.getCurrentTrackComposer();
        if (composer != null && !composer.isEmpty()) {
            // Twenty pixels are held back for the "by " prefix, so the composer is cut to 184 px
            // before the prefix is added.
            composer = "by " + truncateText(composer, HUD_WIDTH - 2 * PADDING - 20);
            context.method_51433(client.field_1772, composer, contentX, contentY + 24, COLOR_GRAY, true);
        }

        // Progress bar
        drawProgressBar(context, contentX, contentY + 38, mgr);
    }

    /**
     * Draws the progress bar.
     */
    private void drawProgressBar(class_332 context, int x, int y, SoundtrackPlayerManager mgr) {
        // That is 220 - 16 = 204 px, the full content width.
        int barWidth = HUD_WIDTH - 2 * PADDING;
        int barHeight = 4;

        // Background
        context.method_25294(x, y, x + barWidth, y + barHeight, 0xFF333333);

        // Progress
        double progress = mgr.getProgress();
        // Example: a progress of 0.25 gives (int)(204 * 0.25) = 51 filled pixels; the cast
        // truncates, so 0.004 gives 0.
        int filledWidth = (int) (barWidth * progress);
        // When the fill width is zero, the accent fill is not drawn.
        if (filledWidth > 0) {
            context.method_25294(x, y, x + filledWidth, y + barHeight, COLOR_ACCENT);
        }

        // Border
        context.method_25294(x - 1, y - 1, x + barWidth + 1, y, COLOR_BORDER);
        // The bar's frame sits one pixel outside the bar on each side and is drawn after the fill,
        // so the fill never covers it.
        context.method_25294(x - 1, y + barHeight, x + barWidth + 1, y + barHeight + 1, COLOR_BORDER);
        context.method_25294(x - 1, y - 1, x, y + barHeight + 1, COLOR_BORDER);
        context.method_25294(x + barWidth, y - 1, x + barWidth + 1, y + barHeight + 1, COLOR_BORDER);
    }

    /**
     * Renders download status HUD.
     */
    private void renderDownloadStatus(class_332 context, DownloadStatusManager downloadStatus, ModConfig config) {
        // This repeats the player panel's corner logic with 150 by 30, so both panels anchor to
        // the same configured corner.
        int screenWidth = context.method_51421();
        int screenHeight = context.method_51443();

        // Smaller HUD for download status
        int hudWidth = 150;
        int hudHeight = 30;
        int x, y;

        // Position based on config
        switch (config.hudPosition) {
            case "TOP_LEFT":
                x = MARGIN;
                y = MARGIN;
                break;
            case "TOP_RIGHT":
                // Example: with a screen width of 854, x = 854 - 150 - 10 = 694.
                x = screenWidth - hudWidth - MARGIN;
                y = MARGIN;
                break;
            case "BOTTOM_LEFT":
                x = MARGIN;
                y = screenHeight - hudHeight - MARGIN;
                break;
            case "BOTTOM_RIGHT":
                x = screenWidth - hudWidth - MARGIN;
                y = screenHeight - hudHeight - MARGIN;
                break;
            default:
                x = MARGIN;
                y = MARGIN;
                break;
        }

        // Draw background
        context.method_25294(x, y, x + hudWidth, y + hudHeight, COLOR_BACKGROUND);
        // The gold border, instead of gray, sets this panel apart from the player panel.
        context.method_25294(x, y, x + hudWidth, y + 1, COLOR_DOWNLOAD); // Top border
        context.method_25294(x, y + hudHeight - 1, x + hudWidth, y + hudHeight, COLOR_DOWNLOAD); // Bottom border
        context.method_25294(x, y, x + 1, y + hudHeight, COLOR_DOWNLOAD); // Left border
        context.method_25294(x + hudWidth - 1, y, x + hudWidth, y + hudHeight, COLOR_DOWNLOAD); // Right border

        // Content
        int contentX = x + PADDING;
        // The title is drawn at contentY with the details 12 px below; %% in the format prints a
        // literal percent, for example "♪ Downloading: 42%".
        int contentY = y + PADDING;

        // Download status text
        String title = String.format("♪ Downloading: %d%%", downloadStatus.getProgressPercentage());
        context.method_51433(client.field_1772, title, contentX, contentY, COLOR_DOWNLOAD, true);

        // Progress details
        String progressText = String.format("%.0f / %.0f MB",
            downloadStatus.getDownloadedMb(),
            downloadStatus.getTotalSizeMb());
        // %.0f rounds to whole megabytes, so 12.6 of 80.2 shows as "13 / 80 MB".
        context.method_51433(client.field_1772, progressText, contentX, contentY + 12, COLOR_GRAY, true);
    }

    /**
     * Truncates text to fit within the specified width.
     */
    private String truncateText(String text, int maxWidth) {
        // Text already within maxWidth is returned unchanged without searching.
        if (client.field_1772.method_1727(text) <= maxWidth) {
            return text;
        }

        // Truncate with ellipsis
        String ellipsis = "...";

        // The search runs over prefix lengths between left and right, and right shrinks past every
        // length whose candidate is too wide.
        int left = 0;
        int right = text.length();
        String result = text;

        // Binary search for the longest prefix that fits together with the ellipsis
        while (left < right) {
            // Rounding mid up makes left = mid always move forward; rounding down would loop
            // forever once right = left + 1.
            int mid = (left + right + 1) / 2;
            String candidate = text.substring(0, mid) + ellipsis;
            if (client.field_1772.method_1727(candidate) <= maxWidth) {
                result = candidate;
                left = mid;
            } else {
                right = mid - 1;
            }
        }

        // This is the longest prefix plus "..." whose measured width fits maxWidth.
        return result;
    }
}
