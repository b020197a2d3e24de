package me.wd40.util;

import java.util.List;

public final class ValidationUtil {
    private ValidationUtil() {}

    /**
     * Keeps a value within [min, max].
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps a value within [min, max].
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Whether the index points at an element of the list.
     */
    public static boolean isValidIndex(int index, List<?> list) {
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Keeps an index inside the list, or -1 for an empty list.
     */
    public static int clampIndex(int index, List<?> list) {
        if (list == null || list.isEmpty()) {
            return -1;
        }
        return clamp(index, 0, list.size() - 1);
    }
}
