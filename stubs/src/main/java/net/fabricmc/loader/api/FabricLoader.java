// Stand-in for Fabric Loader's FabricLoader: the game directory and the entrypoints of every fabric.mod.json on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("run");
    private ClassLoader gameClassLoader = FabricLoader.class.getClassLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public void setGameClassLoader(ClassLoader loader) {
        this.gameClassLoader = loader;
    }

    /** Every parsed fabric.mod.json on the class path. */
    public List<JsonObject> getModMetadata() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(gameClassLoader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (JsonObject mod : getModMetadata()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement name : entrypoints.getAsJsonArray(key)) {
                try {
                    // Each entrypoint must be a plain class name, built through its no-argument
                    // constructor; Fabric Loader also accepts object entries with a language
                    // adapter and Class::member references, which fail here.
                    Class<?> cls = Class.forName(name.getAsString(), true, gameClassLoader);
                    result.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e);
                }
            }
        }
        return result;
    }
}
