// Stand-in for Minecraft's KeyBinding: counts the presses of its key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final class_11900 category;
    private int boundKey;
    private int timesPressed;

    /**
     * The input type is ignored here; Minecraft builds the bound key from both type and code.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = code;
        this.category = category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public void setBoundKey(int key) {
        this.boundKey = key;
    }

    public void press(int key) {
        if (key == boundKey) {
            timesPressed++;
        }
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
