/*
 * Serves a manifest and a soundtrack zip from a local HTTP server and runs the game against it. It
 * checks the text on the title screen button and in the pause menu at each download stage: failed,
 * in progress and complete. The server binds port 0 so the system picks a free port, and the base
 * URL is built from that port. The game is pointed at the manifest through the
 * soundtrack-player.manifestUrl system property.
 */
package me.wd40.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.wd40.GameRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TitleScreenMixinTest {
    @TempDir
    Path gameDir;

    @Test
    void titleButtonAndMiniPlayerFollowTheDownloadStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] manifest = GameRun.manifest(base + "/songs.zip").getBytes(StandardCharsets.UTF_8);
        AtomicInteger manifestRequests = new AtomicInteger();
        server.createContext("/manifest.json", exchange -> {
            // Only the first manifest request gets 500 with no body, sent as length -1; every
            // later one gets the manifest, so the first frame shows the failure and the download
            // can start after the click at 10 495.
            boolean fail = manifestRequests.getAndIncrement() == 0;
            exchange.sendResponseHeaders(fail ? 500 : 200, fail ? -1 : manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(fail ? new byte[0] : manifest);
            }
        });
        byte[] zip = GameRun.soundtrackZip();
        server.createContext("/songs.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the zip in 1024-byte chunks with 250 ms between them, so a 10240-byte zip
                // takes about 2.5 s and frames can catch the download in progress.
                for (int i = 0; i < zip.length; i += 1024) {
                    out.write(zip, i, Math.min(1024, zip.length - i));
                    out.flush();
                    sleep(250);
                }
            }
        });
        server.start();
        try {
            String out = GameRun.run(gameDir, List.of("-Dsoundtrack-player.manifestUrl=" + base + "/manifest.json"), Map.of(),
                "wait 1", "key ESCAPE", "render " + gameDir.resolve("failed.png"),
                "click 10 495", "wait 0.5", "key ESCAPE", "wait 0.3", "render " + gameDir.resolve("downloading.png"),
                "join", "key ESCAPE", "render " + gameDir.resolve("pause-menu.png"),
                "wait 6", "click 480 244", "render " + gameDir.resolve("completed.png"));

            assertTrue(GameRun.frame(out, gameDir.resolve("failed.png")).contains(" ♪ Download Failed\n"), out);
            assertTrue(GameRun.frame(out, gameDir.resolve("downloading.png")).matches("(?s).* ♪ Downloading\\.\\.\\. \\d+%\n.*"), out);
            assertTrue(GameRun.frame(out, gameDir.resolve("pause-menu.png")).matches("(?s).* 🎵 Downloading Soundtrack\n.* \\d+%\n.*"), out);
            assertTrue(GameRun.frame(out, gameDir.resolve("completed.png")).matches("(?s).*\\[text\\] \\d+ \\d+ ♪\n.*"), out);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Restores the interrupt flag instead of dropping it; the chunk loop then carries on.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
