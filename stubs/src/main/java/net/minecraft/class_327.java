// Stand-in for Minecraft's TextRenderer: every character is 6 px wide; formatting codes take no room.
package net.minecraft;

public class class_327 {
    public static final int CHAR_WIDTH = 6;

    public int method_1727(String text) {
        String plain = stripFormatting(text);
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    /** The text without its section-sign formatting codes. */
    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
