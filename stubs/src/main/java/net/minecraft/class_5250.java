// Stand-in for Minecraft's MutableText; translatable keys are resolved from every assets/<mod id>/lang/en_us.json on the class path.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public class class_5250 implements class_2561 {
    private static Map<String, String> language;

    private final String content;
    private final boolean translatable;
    private final List<String> appended = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    public class_5250 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    public class_5250 method_27693(String text) {
        appended.add(text);
        return this;
    }

    @Override
    public class_2583 getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? translate(content) : content);
        appended.forEach(out::append);
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }

    /**
     * Only each mod's en_us.json is read, once, with a later file overriding an earlier one's
     * keys; Minecraft loads the chosen language over an en_us fallback from resource packs.
     */
    private static synchronized String translate(String key) {
        if (language == null) {
            language = new HashMap<>();
            for (JsonObject mod : FabricLoader.getInstance().getModMetadata()) {
                String path = "assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
                try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream(path)) {
                    if (in != null) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            language.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + path, e);
                }
            }
        }
        return language.getOrDefault(key, key);
    }
}
