/*
 * Shows progress while AssetDownloader fetches song files on a daemon thread, and reports the
 * outcome through two callbacks. The worker thread writes progress, status and outcome flags into
 * volatile fields that the render method reads each frame, and it hands any screen work to
 * field_22787.execute. On error the screen rebuilds itself to show a Retry button, which resets
 * the state and starts a fresh thread. On success it leaves field_1755 if it is still there and
 * runs onComplete.
 */
package me.wd40.client;

import me.wd40.Constants;
import me.wd40.assets.AssetDownloader;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class DownloadProgressScreen extends class_437 {

    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/DownloadProgress");

    private final AssetDownloader downloader;
    private final Runnable onComplete;
    private final Runnable onError;

    /**
     * Volatile because the download thread writes these and the render thread reads them without
     * locks; each is read separately, so one frame may mix values from two updates.
     */
    private volatile long currentProgress = 0;
    /**
     * Seeded from Constants so the bar has a total before the first progress report arrives.
     */
    private volatile long totalProgress = Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES;
    private volatile String statusMessage = "Initializing...";
    private volatile boolean downloadComplete = false;
    private volatile boolean hasError = false;
    private volatile String errorMessage = "";

    /**
     * Null means no download has been started for the current attempt; method_25426 and
     * retryDownload both rely on this.
     */
    private Thread downloadThread;

    public DownloadProgressScreen(Runnable onComplete, Runnable onError) {
        super(class_2561.method_43470("Downloading Soundtrack Assets"));
        this.downloader = new AssetDownloader();
        this.onComplete = onComplete;
        this.onError = onError;
    }

    /**
     * Can run more than once; the downloadThread check stops repeat calls from launching a second
     * download, and the Retry button is added only while hasError is set.
     */
    @Override
    protected void method_25426() {
        super.method_25426();

        if (hasError) {
            // 150 px wide, centered, 60 px below the middle of the screen, under the error text.
            this.method_37063(class_4185.method_46430(
                            class_2561.method_43470("Retry"),
                            button -> retryDownload()
                    )
                    .method_46434(field_22789 / 2 - 75, field_22790 / 2 + 60, 150, 20)
                    .method_46431());
        }

        if (downloadThread == null && !downloadComplete && !hasError) {
            startDownload();
        }
    }

    private void startDownload() {
        LOGGER.info("Starting asset download");

        // The callbacks below run on the download thread and only set volatile fields or queue
        // work with field_22787.execute.
        downloadThread = new Thread(() -> downloader.downloadSongs(new AssetDownloader.ProgressCallback() {
            @Override
            public void onProgress(long bytesDownloaded, long totalBytes, String status) {
                currentProgress = bytesDownloaded;
                totalProgress = totalBytes;
                statusMessage = status;
            }

            @Override
            public void onComplete() {
                LOGGER.info("Download completed successfully");
                downloadComplete = true;
                statusMessage = "Download complete! Restart recommended.";

                // With field_22787 null the flags still update, but neither the screen switch nor
                // onComplete runs.
                if (DownloadProgressScreen.this.field_22787 != null) {
                    DownloadProgressScreen.this.field_22787.execute(() -> {
                        // Close this screen only, not one the user opened since
                        if (DownloadProgressScreen.this.field_22787.field_1755 == DownloadProgressScreen.this) {
                            DownloadProgressScreen.this.field_22787.method_1507(null);
                        }
                        if (DownloadProgressScreen.this.onComplete != null) {
                            DownloadProgressScreen.this.onComplete.run();
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                LOGGER.error("Download failed: {}", error);
                hasError = true;
                errorMessage = error;
                statusMessage = "Download failed!";

                if (DownloadProgressScreen.this.field_22787 != null) {
                    DownloadProgressScreen.this.field_22787.execute(() -> {
                        // Calling method_37067 and then method_25426 from the queued task rebuilds
                        // the screen, and with hasError now true the Retry button is added.
                        DownloadProgressScreen.this.method_37067();
                        DownloadProgressScreen.this.method_25426();
                    });
                }
            }
        }), "SoundtrackPlayer-AssetDownload");

        // Daemon, so an unfinished download does not keep the JVM alive at exit.
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    private void retryDownload() {
        LOGGER.info("Retrying download");
        // Clearing hasError and downloadThread before the rebuild is what lets method_25426 start
        // a new download; totalProgress keeps its last value until the next report.
        hasError = false;
        downloadComplete = false;
        errorMessage = "";
        currentProgress = 0;
        statusMessage = "Retrying...";
        downloadThread = null;

        method_37067();
        method_25426();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 90, 0xFFFFFFFF);

        // The warning lines show only while a download is still running.
        if (!hasError && !downloadComplete) {
            context.method_27534(field_22793,
                    class_2561.method_43470("⚠ WARNING"), field_22789 / 2, field_22790 / 2 - 70, 0xFFFF5555);
            context.method_27534(field_22793,
                    class_2561.method_43470("Minecraft may crash during first-time download."), field_22789 / 2, field_22790 / 2 - 55, 0xFFFFAA00);
            context.method_27534(field_22793,
                    class_2561.method_43470("If it crashes, just restart - songs will be ready!"), field_22789 / 2, field_22790 / 2 - 45, 0xFFFFAA00);
        }

        context.method_27534(field_22793,
                class_2561.method_43470(statusMessage), field_22789 / 2, field_22790 / 2 - 25, hasError ? 0xFFFF5555 : 0xFFAAAAAA);

        // The bar also stays visible after completion; on failure the error text replaces it.
        if (!hasError) {
            int barWidth = 300;
            int barHeight = 20;
            int barX = field_22789 / 2 - barWidth / 2;
            int barY = field_22790 / 2 - 5;

            context.method_25294(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF000000);
            context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF555555);

            if (totalProgress > 0) {
                // Fill width scales with the downloaded fraction, e.g. 25 MB of 100 MB gives 0.25
                // x 300 = 75 px.
                int fillWidth = (int) ((float) currentProgress / totalProgress * barWidth);
                context.method_25294(barX, barY, barX + fillWidth, barY + barHeight, 0xFF00AA00);
            }

            // Multiplies in long before dividing, so the percent is truncated, e.g. 33,333,333 x
            // 100 / 100,000,000 = 33.
            int percentage = totalProgress > 0 ? (int) ((currentProgress * 100) / totalProgress) : 0;
            String percentText = percentage + "%";
            context.method_27534(field_22793,
                    class_2561.method_43470(percentText), field_22789 / 2, barY + 6, 0xFFFFFFFF);
        } else {
            context.method_27534(field_22793,
                    class_2561.method_43470(errorMessage), field_22789 / 2, field_22790 / 2 + 20, 0xFFFF5555);
        }
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    @Override
    public void method_25419() {
        // onError runs only when the screen is left in the failed state; closing after success
        // does not call it.
        if (hasError && onError != null) {
            onError.run();
        }
        super.method_25419();
    }

    @Override
    public void method_25432() {
        super.method_25432();
    }
}
