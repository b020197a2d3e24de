// Stand-in for Minecraft's Formatting: the colours the mod uses.
package net.minecraft;

public enum class_124 {
    field_1054(0xFFFF55),
    field_1065(0xFFAA00),
    field_1061(0xFF5555);

    private final int colorValue;

    class_124(int colorValue) {
        this.colorValue = colorValue;
    }

    public Integer getColorValue() {
        return colorValue;
    }
}
