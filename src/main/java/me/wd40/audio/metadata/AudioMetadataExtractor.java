/*
 * Reads tag fields and duration from an audio file through JAudioTagger and packs them into an
 * immutable AudioMetadata value whose constructor normalizes blank values. When the title tag is
 * empty, the file name without its extension is used instead. When reading fails altogether, only
 * that name-based title is kept and every other field takes its default. Duration queries are
 * passed straight to AudioDurationExtractor.
 */
package me.wd40.audio.metadata;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger("AudioMetadataExtractor");

    /**
     * Title and artist are never null (blank becomes "Unknown"), while album and genre stay null
     * when blank, so readers must check those two.
     */
    public static class AudioMetadata {
        public final String title;
        public final String artist;
        public final String album;
        public final String genre;
        public final int durationSeconds;

        public AudioMetadata(String title, String artist, String album, String genre, int durationSeconds) {
            // Trimming happens here, so "  Song " is stored as "Song".
            this.title = (title == null || title.trim().isEmpty()) ? "Unknown" : title.trim();
            this.artist = (artist == null || artist.trim().isEmpty()) ? "Unknown" : artist.trim();
            this.album = (album == null || album.trim().isEmpty()) ? null : album.trim();
            this.genre = (genre == null || genre.trim().isEmpty()) ? null : genre.trim();
            // Negative durations are clamped to 0.
            this.durationSeconds = Math.max(0, durationSeconds);
        }
    }

    public static AudioMetadata extractMetadata(File audioFile) {
        try {
            AudioFile audio = AudioFileIO.read(audioFile);
            Tag tag = audio.getTag();

            String title = null;
            String artist = null;
            String album = null;
            String genre = null;

            // A file without a tag leaves all four fields null, and the constructor turns them
            // into defaults.
            if (tag != null) {
                title = tag.getFirst(FieldKey.TITLE);
                artist = tag.getFirst(FieldKey.ARTIST);
                album = tag.getFirst(FieldKey.ALBUM);
                genre = tag.getFirst(FieldKey.GENRE);
            }

            int durationSeconds = 0;
            if (audio.getAudioHeader() != null) {
                // Whole seconds from the header; stays 0 when there is no header.
                durationSeconds = audio.getAudioHeader().getTrackLength();
            }

            // Fallback to filename if no title was found
            if ((title == null || title.trim().isEmpty()) && audioFile.getName() != null) {
                String filename = audioFile.getName();
                int lastDot = filename.lastIndexOf('.');
                // lastDot > 0 keeps a name that starts with its only dot, such as ".hidden",
                // whole, while "track.01.mp3" becomes "track.01".
                title = lastDot > 0 ? filename.substring(0, lastDot) : filename;
            }

            return new AudioMetadata(title, artist, album, genre, durationSeconds);

        } catch (Exception e) {
            // Any read error still yields a usable value, so this method does not return null.
            LOGGER.warn("Failed to extract metadata from {}: {}", audioFile.getName(), e.getMessage());

            String filename = audioFile.getName();
            int lastDot = filename.lastIndexOf('.');
            String nameWithoutExt = lastDot > 0 ? filename.substring(0, lastDot) : filename;

            return new AudioMetadata(nameWithoutExt, "Unknown", null, null, 0);
        }
    }

    /**
     * Gives float seconds, unlike the whole seconds in AudioMetadata; the OGG path can return
     * fractions.
     */
    public static float extractDuration(File audioFile) {
        return AudioDurationExtractor.extractDuration(audioFile);
    }
}
