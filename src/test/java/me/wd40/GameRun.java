package me.wd40;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the game through the stand-in loader in its own JVM, feeds it a script and keeps what it printed.
 */
public final class GameRun {
    private GameRun() {}

    /** Runs the game in gameDir with the given commands and returns its whole output. */
    public static String run(Path gameDir, String... commands) throws IOException, InterruptedException {
        return run(gameDir, List.of(), java.util.Map.of(), commands);
    }

    /** As {@link #run(Path, String...)}, with extra JVM options and environment variables. */
    public static String run(Path gameDir, List<String> jvmOptions, java.util.Map<String, String> env, String... commands)
            throws IOException, InterruptedException {
        // The child JVM runs this JVM's own java binary with the same class path, so it loads the
        // same test classes and the loader's launch class.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.addAll(List.of("net.fabricmc.loader.impl.launch.knot.KnotClient", "--gameDir", gameDir.toString()));
        // Error output is merged into standard output, so the returned text holds both in the
        // order the game wrote them.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // These entries add to or override the inherited environment; every other variable is
        // passed on unchanged.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Commands go one to a line, and "quit" is always appended after them.
        process.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
        InputStream out = process.getInputStream();
        // This read blocks until the child closes its output stream.
        String output = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        // Once the output has ended, the process gets 60 more seconds to exit before it is killed;
        // the output is returned either way.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return output;
    }

    /** Puts the three-track test soundtrack into gameDir, as a finished download leaves it. */
    public static void installSoundtrack(Path gameDir) throws IOException {
        Path songs = gameDir.resolve("soundtrack-player/songs");
        for (String[] track : TRACKS) {
            // The target keeps the sub-folder from track[0], e.g. overworld/track-a.ogg, but the
            // resource is looked up by file name alone under /audio.
            Path target = songs.resolve("exported_songs").resolve(track[0]);
            Files.createDirectories(target.getParent());
            try (InputStream in = GameRun.class.getResourceAsStream("/audio/" + target.getFileName())) {
                Files.copy(in, target);
            }
        }
        Files.writeString(songs.resolve("manifest.json"), manifest("http://localhost/songs.zip"));
    }

    /** The lines a run printed for the frame it drew into png, up to the next frame. */
    public static String frame(String out, Path png) {
        // A frame runs from its own "[render] <png>" line to the next "[render]" line, or to the
        // end of the output if no other frame follows.
        int start = out.indexOf("[render] " + png + "\n");
        int end = out.indexOf("[render]", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /** Puts the test soundtrack into gameDir with the given config file. */
    public static void installSoundtrack(Path gameDir, String configJson) throws IOException {
        installSoundtrack(gameDir);
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/soundtrack-player.json"), configJson);
    }

    /** The test soundtrack's zip: exported_songs/... as the manifest names them. */
    public static byte[] soundtrackZip() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (String[] track : TRACKS) {
                // Entry names are exported_songs/ plus track[0], the same relative paths the
                // manifest lists.
                zip.putNextEntry(new java.util.zip.ZipEntry("exported_songs/" + track[0]));
                try (InputStream in = GameRun.class.getResourceAsStream("/audio/" + Path.of(track[0]).getFileName())) {
                    in.transferTo(zip);
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each row holds the path under exported_songs, then the name, composer, category and
     * subcategory; manifest() fills its fields in this order.
     */
    public static final String[][] TRACKS = {
        {"overworld/track-a.ogg", "Morning Fields", "Ada Lovelace", "Overworld", "Day"},
        {"overworld/track-b.ogg", "Evening Hills", "Ada Lovelace", "Overworld", "Night"},
        {"nether/track-c.ogg", "Crimson Forest", "Alan Turing", "Nether", "Forest"},
    };

    /** The test soundtrack's manifest, naming downloadUrl as its zip. */
    public static String manifest(String downloadUrl) {
        StringBuilder tracks = new StringBuilder();
        for (String[] t : TRACKS) {
            // Commas go only between entries. Values are inserted unescaped, so they must hold no
            // quote or backslash.
            tracks.append(tracks.length() == 0 ? "" : ",").append(String.format(
                "{\"path\":\"%s\",\"name\":\"%s\",\"composer\":\"%s\",\"category\":\"%s\",\"subcategory\":\"%s\"}",
                (Object[]) t));
        }
        // file_count is fixed at 3, the number of rows in TRACKS.
        return "{\"version\":\"1.0\",\"download_url\":\"" + downloadUrl + "\",\"total_size_mb\":0.02,\"file_count\":3,"
            + "\"tracks\":[" + tracks + "]}";
    }
}
