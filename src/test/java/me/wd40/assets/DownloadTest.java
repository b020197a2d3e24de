/*
 * Runs one in-process game against a local HTTP server to test the asset download: a failing
 * manifest first, then a retry that succeeds, then a zip whose entry would escape its target. The
 * game directory, server and client are static and shared, and the @Order annotations fix the
 * sequence, because the retry test relies on the failed state the first test leaves. serverDown is
 * written by the test thread and read by the server's handler threads, hence volatile.
 */
package me.wd40.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.client.DownloadProgressScreen;
import me.wd40.client.SoundtrackPlayerManager;

import net.minecraft.class_442;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadTest {
    @TempDir
    static Path gameDir;

    static HttpServer server;
    static volatile boolean serverDown = true;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound,
        // so both the manifest's download_url and the system property point at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] manifest = GameRun.manifest(base + "/songs.zip").getBytes(StandardCharsets.UTF_8);
        byte[] zip = GameRun.soundtrackZip();
        // serverDown is read on every request, so this context answers 503 until the retry test
        // clears the flag; the zip context always answers 200.
        server.createContext("/manifest.json", exchange -> respond(exchange, serverDown ? null : manifest));
        server.createContext("/songs.zip", exchange -> respond(exchange, zip));
        server.start();
        // Set before TestGame.start, because starting the client is what starts the mod.
        System.setProperty("soundtrack-player.manifestUrl", base + "/manifest.json");
        TestGame.start(gameDir);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void respond(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        // A null body gives 503 with length -1, which HttpServer treats as no body; otherwise 200
        // with the exact byte count. Closing the body stream ends the exchange.
        exchange.sendResponseHeaders(body == null ? 503 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }


    @Test
    @Order(1)
    void firstLaunchDownloadFailsAndOffersRetry() throws Exception {
        // Two waits: first the failed status, then a Retry widget on field_1755; each throws
        // AssertionError after ten seconds.
        TestGame.tickUntil(() -> DownloadStatusManager.getInstance().isFailed());
        TestGame.tickUntil(() -> TestGame.widget("Retry") != null);

        assertInstanceOf(DownloadProgressScreen.class, TestGame.client.field_1755);
        assertEquals("Failed to download manifest: HTTP 503", DownloadStatusManager.getInstance().getErrorMessage());
        String frame = TestGame.render();
        assertTrue(frame.contains("Download failed!"), frame);
        assertTrue(frame.contains("Download failed: Failed to download manifest: HTTP 503"), frame);
    }

    @Test
    @Order(2)
    void retryDownloadsExtractsAndReloadsTracks() throws Exception {
        // Must come before the click so the retried manifest request gets 200 instead of 503.
        serverDown = false;
        TestGame.click("Retry");
        // Waits until field_1755 holds a class_442; the completed status, extracted files and
        // reloaded tracks are checked only after that.
        TestGame.tickUntil(() -> TestGame.client.field_1755 instanceof class_442);

        assertTrue(DownloadStatusManager.getInstance().isCompleted());
        Path songs = gameDir.resolve("soundtrack-player/songs");
        for (String[] track : GameRun.TRACKS) {
            assertTrue(Files.size(songs.resolve("exported_songs").resolve(track[0])) > 0, track[0]);
        }
        assertEquals("1.0", AssetManager.getInstance().getManifest().getVersion());
        assertTrue(Files.readString(songs.resolve("manifest.json")).contains("Crimson Forest"));
        // The temporary zip must be gone once extraction has finished.
        assertFalse(Files.exists(songs.resolve("songs_temp.zip")));
        assertEquals(3, SoundtrackPlayerManager.getInstance().getTotalTracks());
        assertEquals("Morning Fields", SoundtrackPlayerManager.getInstance().getCurrentTrackName());
    }

    @Test
    @Order(3)
    void zipEntryOutsideTheTargetIsRefused() throws Exception {
        Path zipFile = gameDir.resolve("evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            // Resolved against target, "../outside.txt" names gameDir/outside.txt, one level above
            // the target directory.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        Path target = gameDir.resolve("target");

        // extractZip is called directly on a new AssetDownloader, outside the game.
        IOException error = assertThrows(IOException.class, () -> new AssetDownloader().extractZip(zipFile, target));

        assertNotNull(error.getMessage());
        assertTrue(error.getMessage().contains("outside target directory"));
        // Proves no bytes were written before the refusal.
        assertFalse(Files.exists(gameDir.resolve("outside.txt")));
    }
}
