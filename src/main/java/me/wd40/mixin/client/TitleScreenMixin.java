/*
 * Adds one button to the class_442 screen, with label, colour, width and click action all driven
 * by DownloadStatusManager's status. The button is built after method_25426 returns and refreshed
 * after every method_25393, so its text tracks download progress without rebuilding the screen.
 * For NOT_STARTED, DOWNLOADING or FAILED, a click opens DownloadProgressScreen. Any other status
 * shows a bare note label, and a click opens SoundtrackPlayerScreen. Each helper reads the status
 * separately, so the text and width set in one update can come from different statuses.
 */
package me.wd40.mixin.client;

import me.wd40.assets.DownloadStatusManager;
import me.wd40.assets.DownloadStatusManager.DownloadStatus;
import me.wd40.client.DownloadProgressScreen;
import me.wd40.client.SoundtrackPlayerScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    /**
     * Null until method_25426 has run, which updateMusicPlayerButton checks before touching it.
     */
    @Unique
    private class_4185 musicPlayerButton;

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("RETURN"))
    private void addMusicPlayerButton(CallbackInfo ci) {
        // Placed at x 5 and 50 pixels above field_22790, 20 pixels high, with a width that depends
        // on the status at build time.
        musicPlayerButton = class_4185.method_46430(getMusicButtonText(), button -> {
            handleMusicButtonClick();
        })
        .method_46434(5, this.field_22790 - 50, getMusicButtonWidth(), 20)
        .method_46431();

        this.method_37063(musicPlayerButton);
    }

    @Inject(method = "method_25393()V", at = @At("RETURN"))
    private void updateMusicPlayerButton(CallbackInfo ci) {
        if (musicPlayerButton != null) {
            // The label is replaced on every call so the percentage stays current.
            musicPlayerButton.method_25355(getMusicButtonText());
            int newWidth = getMusicButtonWidth();
            // The width changes only when it differs, for example once when the status goes from
            // DOWNLOADING (150) to FAILED (130).
            if (musicPlayerButton.method_25368() != newWidth) {
                musicPlayerButton.method_25358(newWidth);
            }
        }
    }

    @Unique
    private class_2561 getMusicButtonText() {
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();
        DownloadStatus status = statusManager.getStatus();

        return switch (status) {
            case NOT_STARTED -> class_2561.method_43470("♪ Download Soundtrack")
                .method_10862(class_2583.field_24360.method_10977(class_124.field_1054));
            case DOWNLOADING -> {
                int progress = statusManager.getProgressPercentage();
                // %d formats the progress value and %% prints a literal percent sign, giving for
                // example "♪ Downloading... 42%".
                yield class_2561.method_43470(String.format("♪ Downloading... %d%%", progress))
                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1065));
            }
            case FAILED -> class_2561.method_43470("♪ Download Failed")
                .method_10862(class_2583.field_24360.method_10977(class_124.field_1061));
            // Every other status gets just the note in default style, which matches the 20-pixel
            // default width.
            default -> class_2561.method_43470("♪");
        };
    }

    @Unique
    private int getMusicButtonWidth() {
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();
        DownloadStatus status = statusManager.getStatus();

        return switch (status) {
            // These widths pair with the labels in getMusicButtonText, so a new status or a longer
            // label needs both switches changed together.
            case NOT_STARTED -> 140;
            case DOWNLOADING -> 150;
            case FAILED -> 130;
            default -> 20;
        };
    }

    @Unique
    private void handleMusicButtonClick() {
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();
        DownloadStatus status = statusManager.getStatus();

        // DOWNLOADING is included, so a click mid-download also opens the progress screen.
        if (status == DownloadStatus.NOT_STARTED || status == DownloadStatus.FAILED || status == DownloadStatus.DOWNLOADING) {
            this.field_22787.method_1507(new DownloadProgressScreen(
                null, // the screen closes itself on completion
                () -> this.field_22787.method_1507(null)
            ));
        } else {
            // Reached only for statuses outside the three above, the same ones that show the bare
            // note label.
            this.field_22787.method_1507(new SoundtrackPlayerScreen());
        }
    }
}
