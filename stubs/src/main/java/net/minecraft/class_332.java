// Stand-in for Minecraft's DrawContext: draws into a 960x540 image with Java2D and records each text drawn with its position.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Width and height are fixed at 960 by 540, not the scaled window size, and there is no matrix
 * stack.
 */
public class class_332 {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 540;

    private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D graphics = image.createGraphics();
    private final List<String> texts = new ArrayList<>();

    public class_332() {
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 9));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage getImage() {
        return image;
    }

    /** Each text drawn, as "x y text". */
    public List<String> getTexts() {
        return texts;
    }

    public int method_51421() {
        return WIDTH;
    }

    public int method_51443() {
        return HEIGHT;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        graphics.setPaint(new GradientPaint(0, y1, new Color(colorTop, true), 0, y2, new Color(colorBottom, true)));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        Integer styleColor = text.getStyle().getColor();
        int argb = styleColor != null ? (color & 0xFF000000) | styleColor : color;
        method_51433(textRenderer, text.getString(), x, y, argb, shadow);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        method_51439(textRenderer, text, x, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        method_51433(textRenderer, text, x, y, color, true);
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        // As in the game since 1.21.6, a colour whose alpha is 0 draws nothing
        if ((color >>> 24) == 0) {
            return;
        }
        // Section-sign codes are stripped and their colours ignored, while Minecraft's renderer
        // applies them to the text that follows.
        String plain = class_327.stripFormatting(text);
        texts.add(x + " " + y + " " + plain);
        if (shadow) {
            drawChars(plain, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        }
        drawChars(plain, x, y, color);
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        int width = textRenderer.method_27525(text);
        // One dark box at a fixed offset stands for the tooltip, where Minecraft draws a bordered
        // background and moves the tooltip to stay on screen.
        method_25294(x + 10, y - 14, x + 18 + width, y, 0xF0100010);
        method_51433(textRenderer, text.getString(), x + 14, y - 11, 0xFFFFFFFF, true);
    }

    private void drawChars(String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        int[] codePoints = text.codePoints().toArray();
        for (int i = 0; i < codePoints.length; i++) {
            graphics.drawString(new String(codePoints, i, 1), x + i * class_327.CHAR_WIDTH, y + 8);
        }
    }
}
