/*
 * Computes a track's length in seconds from a file, picking a reader by file extension. An .ogg
 * file is read whole into native memory and measured with STB Vorbis, while .mp3, .flac and .wav
 * go through JAudioTagger, with a hand-parsed RIFF header as a second try for .wav. Errors are
 * caught, logged at debug level and replaced by 0, so callers see 0 as "unknown length".
 */
package me.wd40.audio.metadata;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for extracting audio duration from various file formats.
 */
public class AudioDurationExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger("AudioDurationExtractor");

    /**
     * Returns 0 for a null or missing file and for any extension outside the four handled ones;
     * the name is lowercased first, so "SONG.OGG" matches too.
     */
    public static float extractDuration(File file) {
        if (file == null || !file.exists()) {
            return 0.0f;
        }

        String fileName = file.getName().toLowerCase();

        try {
            if (fileName.endsWith(".ogg")) {
                return extractOggDuration(file);
            } else if (fileName.endsWith(".mp3") || fileName.endsWith(".flac") || fileName.endsWith(".wav")) {
                return extractDurationUsingJAudioTagger(file);
            }
        } catch (Exception e) {
            LOGGER.debug("Failed to extract duration for {}: {}", fileName, e.getMessage());
        }

        return 0.0f;
    }

    private static float extractOggDuration(File file) {
        // The stack frame only backs the STBVorbisInfo struct; the file buffer comes from memAlloc
        // instead, so it has to be freed by hand on every exit path.
        try (var stack = MemoryStack.stackPush()) {
            byte[] fileData = Files.readAllBytes(file.toPath());
            ByteBuffer fileBuffer = MemoryUtil.memAlloc(fileData.length);
            fileBuffer.put(fileData);
            // flip sets the limit to the bytes written and the position back to 0, so the decoder
            // sees exactly the file contents.
            fileBuffer.flip();

            int[] error = new int[1];
            // A handle of 0 means the data could not be opened; the error array receives the
            // failure code.
            long decoder = STBVorbis.stb_vorbis_open_memory(fileBuffer, error, null);

            if (decoder == 0) {
                MemoryUtil.memFree(fileBuffer);
                LOGGER.debug("Failed to open OGG file: {}", file.getName());
                return 0.0f;
            }

            try {
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(decoder, info);
                int sampleRate = info.sample_rate();
                int totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
                // Per-channel sample count divided by sample rate, in float so fractions survive;
                // e.g. 2,646,000 samples at 44,100 Hz gives 60.0 seconds.
                return (float) totalSamples / sampleRate;
            } finally {
                // The decoder is closed before the buffer it reads from is freed, and both run
                // even if a query throws.
                STBVorbis.stb_vorbis_close(decoder);
                MemoryUtil.memFree(fileBuffer);
            }
        } catch (Exception e) {
            LOGGER.debug("Error extracting OGG duration for {}: {}", file.getName(), e.getMessage());
            return 0.0f;
        }
    }

    private static float extractDurationUsingJAudioTagger(File file) {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            // getTrackLength yields whole seconds, so this path drops the fractions that the OGG
            // path keeps.
            return audioFile.getAudioHeader().getTrackLength();
        } catch (Exception e) {
            LOGGER.debug("JAudioTagger failed to extract duration for {}: {}", file.getName(), e.getMessage());
            // Only WAV has a second reader; a failed MP3 or FLAC read falls through to 0.
            if (file.getName().toLowerCase().endsWith(".wav")) {
                return extractWavDuration(file);
            }
        }

        return 0.0f;
    }

    /**
     * Reads the fixed 44-byte header and estimates length as (file size - 44) / byte rate,
     * counting every byte after the header as audio data.
     */
    private static float extractWavDuration(File file) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[44];
            if (raf.read(header) < 44) {
                return 0.0f;
            }

            // Bytes 0-3 must spell RIFF and bytes 8-11 WAVE, otherwise the result is 0.
            if (header[0] != 'R' || header[1] != 'I' || header[2] != 'F' || header[3] != 'F' ||
                header[8] != 'W' || header[9] != 'A' || header[10] != 'V' || header[11] != 'E') {
                return 0.0f;
            }

            // Offset 28 holds the byte rate (sample rate x channels x bytes per sample) as a
            // little-endian 32-bit int.
            ByteBuffer buffer = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = buffer.getInt();

            // A zero or negative rate skips the division and falls through to 0.
            if (byteRate > 0) {
                long fileSize = file.length();
                long dataSize = fileSize - 44;
                // E.g. a 10,584,044-byte file at 176,400 bytes/s (44.1 kHz, stereo, 16-bit) gives
                // 10,584,000 / 176,400 = 60.0 seconds.
                return (float) dataSize / byteRate;
            }
        } catch (IOException e) {
            LOGGER.debug("Failed to parse WAV header for {}: {}", file.getName(), e.getMessage());
        }

        return 0.0f;
    }
}
