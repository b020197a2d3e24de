package me.wd40.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Custom text input dialog that properly handles keyboard input.
 *
 * Features:
 * - Proper text field input
 * - Support for shift+key and shift+number combinations
 * - Semi-transparent background overlay
 * - Confirmation and cancellation
 */
@Environment(EnvType.CLIENT)
public class TextInputScreen extends class_437 {

    private final class_437 parent;
    private final String prompt;
    private final String defaultValue;
    private final Consumer<String> onConfirm;
    private final Runnable onCancel;

    private class_342 inputField;
    private class_4185 confirmButton;
    private class_4185 cancelButton;

    private static final int DIALOG_WIDTH = 300;
    private static final int DIALOG_HEIGHT = 120;
    private static final int COLOR_BACKGROUND = 0xE0101010;
    private static final int COLOR_PANEL = 0xF0202020;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_WHITE = 0xFFFFFFFF;

    /**
     * Creates a new text input screen.
     *
     * @param parent The parent screen to return to
     * @param prompt The prompt text to display
     * @param defaultValue Default value for the text field
     * @param onConfirm Callback when user confirms with non-empty input
     * @param onCancel Callback when user cancels (can be null)
     */
    public TextInputScreen(class_437 parent, String prompt, String defaultValue,
                           Consumer<String> onConfirm, Runnable onCancel) {
        super(class_2561.method_43470("Input"));
        this.parent = parent;
        this.prompt = prompt;
        // A null default becomes an empty field.
        this.defaultValue = defaultValue != null ? defaultValue : "";
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        // Text input field
        this.inputField = new class_342(
                this.field_22793,
                centerX - 140, centerY - 10,
                280, 20,
                class_2561.method_43470("")
        );
        this.inputField.method_1880(50);
        this.inputField.method_1852(defaultValue);
        this.inputField.method_25365(true);
        this.method_37063(inputField);

        // Confirm button
        this.confirmButton = class_4185.method_46430(
                        class_2561.method_43470("Confirm"),
                        button -> {
                            // The text is trimmed before the check, so blank or all-space input
                            // leaves the dialog open and onConfirm is never called with empty
                            // text. Confirm does not run onCancel.
                            String text = inputField.method_1882().trim();
                            if (!text.isEmpty()) {
                                onConfirm.accept(text);
                                // field_22787 may be null, and then the callback still runs but no
                                // screen switch happens.
                                if (this.field_22787 != null) {
                                    this.field_22787.method_1507(parent);
                                }
                            }
                        })
                .method_46434(centerX - 80, centerY + 25, 70, 20)
                .method_46431();
        this.method_37063(confirmButton);

        // Cancel button
        this.cancelButton = class_4185.method_46430(
                        class_2561.method_43470("Cancel"),
                        button -> {
                            // onCancel is optional. Both the Cancel button and the close override
                            // run it once before returning to the parent.
                            if (onCancel != null) {
                                onCancel.run();
                            }
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(parent);
                            }
                        })
                .method_46434(centerX + 10, centerY + 25, 70, 20)
                .method_46431();
        this.method_37063(cancelButton);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Semi-transparent background overlay
        context.method_25296(0, 0, this.field_22789, this.field_22790, COLOR_BACKGROUND, COLOR_BACKGROUND);

        // Calculate dialog position
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        // The panel is centred, so on a 400 x 300 screen it spans 50 to 350 horizontally and 90 to
        // 210 vertically.
        int dialogX = centerX - DIALOG_WIDTH / 2;
        int dialogY = centerY - DIALOG_HEIGHT / 2;

        // Draw dialog background
        context.method_25294(dialogX, dialogY,
                dialogX + DIALOG_WIDTH, dialogY + DIALOG_HEIGHT,
                COLOR_PANEL);

        // Draw dialog border
        drawBorder(context, dialogX, dialogY, DIALOG_WIDTH, DIALOG_HEIGHT, COLOR_BORDER);

        // Draw widgets (text field and buttons)
        super.method_25394(context, mouseX, mouseY, delta);

        // Draw prompt text above the input field
        int promptWidth = this.field_22793.method_1727(prompt);
        // The prompt is drawn last and centred 35 px above centre, 25 px above the field's top
        // edge.
        context.method_25303(
                this.field_22793,
                prompt,
                centerX - promptWidth / 2,
                centerY - 35,
                COLOR_WHITE
        );
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // TextFieldWidget handles all input including shift combinations automatically
    }

    /**
     * Closes the screen and invokes cancel callback.
     */
    @Override
    public void method_25419() {
        if (onCancel != null) {
            onCancel.run();
        }

        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Helper method to draw a 1-pixel border.
     */
    private void drawBorder(class_332 context, int x, int y, int width, int height, int color) {
        // Top
        context.method_25294(x, y, x + width, y + 1, color);
        // Bottom
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        // Left
        context.method_25294(x, y, x + 1, y + height, color);
        // Right
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }
}
