// Stand-in for Minecraft's Style: only a text colour.
package net.minecraft;

/**
 * Holds only a colour, and getColor gives a raw Integer, not Minecraft's TextColor.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);

    private final Integer color;

    private class_2583(Integer color) {
        this.color = color;
    }

    public class_2583 method_10977(class_124 formatting) {
        return new class_2583(formatting.getColorValue());
    }

    public Integer getColor() {
        return color;
    }
}
