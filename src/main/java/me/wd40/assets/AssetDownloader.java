/*
 * Fetches the asset manifest and the song archive over HTTP, then unpacks the archive into the
 * asset folder. downloadSongs runs the steps in order: get and save the manifest, stream the
 * archive into a temporary zip, extract it, then delete the zip. Each step reports progress to
 * both the caller's callback and the shared DownloadStatusManager as a value out of 100. The
 * values are 0 for the manifest, 5 before the download, 5 to 95 while bytes arrive, 95 while
 * extracting and 100 at the end. Any exception stops the run and is reported as a failure to both.
 */
package me.wd40.assets;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.wd40.Constants;
import me.wd40.util.SharedGson;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/AssetDownloader");

    private final AssetManager assetManager;
    private final HttpClient httpClient;

    public AssetDownloader() {
        this.assetManager = AssetManager.getInstance();
        // Each downloader builds its own client, which follows redirects and allows up to 30
        // seconds to connect.
        this.httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .executor(Executors.newCachedThreadPool(r -> {
                    // Daemon threads that end when idle, as each downloader makes its own pool
                    Thread t = new Thread(r, "SoundtrackPlayer-Http");
                    t.setDaemon(true);
                    return t;
                }))
                .build();
    }

    public ManifestData downloadManifest() throws IOException, InterruptedException {
        // The system property, when set, replaces the built-in manifest URL.
        String manifestUrl = System.getProperty("soundtrack-player.manifestUrl", Constants.MANIFEST_URL);
        LOGGER.info("Downloading manifest from {}", manifestUrl);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(manifestUrl))
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only status 200 is accepted. Any other code throws before the body is parsed.
        if (response.statusCode() != 200) {
            throw new IOException("Failed to download manifest: HTTP " + response.statusCode());
        }

        ManifestData manifest = SharedGson.INSTANCE.fromJson(response.body(), ManifestData.class);
        LOGGER.info("Downloaded manifest version {}", manifest.getVersion());

        return manifest;
    }

    public void downloadSongs(ProgressCallback callback) {
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();

        try {
            // Marks the shared status as downloading before any network work starts.
            statusManager.startDownload();
            callback.onProgress(0, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES, "Downloading manifest...");
            statusManager.setStatusMessage("Downloading manifest...");
            ManifestData manifest = downloadManifest();
            // The size given to the status comes from the manifest, not from the HTTP response.
            statusManager.setTotalSizeMb(manifest.getTotalSizeMb());

            Files.createDirectories(assetManager.getAssetPath());
            Files.createDirectories(assetManager.getSongsPath());

            // The manifest is written before the songs arrive. checkAssets still reports the
            // assets as missing until the songs folder has entries, so a run that fails later is
            // downloaded again.
            assetManager.saveManifest(manifest);

            callback.onProgress(5, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES, "Preparing to download songs...");
            statusManager.setStatusMessage("Preparing to download songs...");

            String downloadUrl = manifest.getDownloadUrl();
            // Converts megabytes to bytes, e.g. 250.0 MB gives 262,144,000. The result is the
            // expected total for progress.
            long totalSizeBytes = (long) (manifest.getTotalSizeMb() * 1024.0 * 1024.0);

            LOGGER.info("Downloading songs from {} ({} MB)", downloadUrl, manifest.getTotalSizeMb());

            Path tempZip = assetManager.getAssetPath().resolve("songs_temp.zip");

            downloadFile(downloadUrl, tempZip, totalSizeBytes, (downloaded, total) -> {
                // Maps bytes into the 5 to 95 band: receiving half the expected bytes gives 45 + 5
                // = 50.
                double progressPercent = (downloaded * 90.0 / total) + 5.0; // 5 to 95, the rest is extraction
                String status = String.format("Downloading: %.1f MB / %.1f MB",
                        downloaded / (1024.0 * 1024.0),
                        total / (1024.0 * 1024.0));
                // The value is truncated to a whole number before reporting, e.g. 50.9 becomes 50.
                callback.onProgress((long) progressPercent, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES, status);
                statusManager.setProgress((long) progressPercent, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES);
                statusManager.setStatusMessage(status);
            });

            callback.onProgress(95, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES, "Extracting files...");
            statusManager.setProgress(95, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES);
            statusManager.setStatusMessage("Extracting files...");
            extractZip(tempZip, assetManager.getAssetPath());
            // The temporary zip is removed only after extraction returns without an error.
            Files.deleteIfExists(tempZip);

            callback.onProgress(100, Constants.DEFAULT_DOWNLOAD_TOTAL_BYTES, "Download complete!");
            LOGGER.info("Download and extraction completed successfully");

            // The status is marked complete before the callback runs, so callback code already
            // sees the finished status.
            statusManager.markComplete();
            callback.onComplete();

        } catch (Exception e) {
            // Failures from every step land here. The status keeps the raw message, and the
            // callback gets it prefixed with Download failed.
            LOGGER.error("Error downloading songs", e);
            statusManager.markFailed(e.getMessage());
            callback.onError("Download failed: " + e.getMessage());
        }
    }

    /**
     * Streams the response body to the destination file in FILE_BUFFER_SIZE chunks. After each
     * chunk it calls the listener with the bytes received so far and the expected total.
     */
    private void downloadFile(String url, Path destination, long expectedSize, DownloadProgressListener listener)
            throws IOException, InterruptedException {

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        if (response.statusCode() != 200) {
            // The unread body is closed before throwing so the connection is released.
            response.body().close();
            throw new IOException("Failed to download file: HTTP " + response.statusCode());
        }

        try (InputStream in = response.body();
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination.toFile()), Constants.FILE_BUFFER_SIZE)) {

            byte[] buffer = new byte[Constants.FILE_BUFFER_SIZE];
            long totalBytesRead = 0;
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                if (listener != null) {
                    // With no usable expected size, the total equals the bytes read so far, so the
                    // mapped progress stays at 95. A download larger than expected pushes the
                    // value past 95.
                    listener.onProgress(totalBytesRead, expectedSize > 0 ? expectedSize : totalBytesRead);
                }
            }
        }
    }

    public void extractZip(Path zipFile, Path destination) throws IOException {
        LOGGER.info("Extracting {} to {}", zipFile, destination);

        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
            ZipEntry entry;
            int filesExtracted = 0;

            while ((entry = zis.getNextEntry()) != null) {
                // Entry names are resolved against the destination, so a name with .. segments can
                // point outside it.
                Path entryPath = destination.resolve(entry.getName());

                // Prevent zip-slip path traversal
                if (!entryPath.normalize().startsWith(destination.normalize())) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                } else {
                    // Parent folders are created even when the archive has no directory entry for
                    // them.
                    Files.createDirectories(entryPath.getParent());

                    try (BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(entryPath.toFile()), Constants.FILE_BUFFER_SIZE)) {
                        byte[] buffer = new byte[Constants.FILE_BUFFER_SIZE];
                        int len;

                        // Reads only the current entry's data. The stream signals the end of the
                        // entry with -1.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    // Only file entries are counted for the log line.
                    filesExtracted++;
                }

                zis.closeEntry();
            }

            LOGGER.info("Extracted {} files", filesExtracted);
        }
    }

    /**
     * Listener for the whole run. In downloadSongs, every progress call passes
     * DEFAULT_DOWNLOAD_TOTAL_BYTES as the total, so current is a percentage.
     */
    public interface ProgressCallback {
        void onProgress(long current, long total, String message);
        void onComplete();
        void onError(String error);
    }

    /**
     * Internal per-chunk listener that receives raw byte counts.
     */
    private interface DownloadProgressListener {
        void onProgress(long current, long total);
    }
}
