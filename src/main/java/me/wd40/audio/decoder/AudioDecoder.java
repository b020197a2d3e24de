package me.wd40.audio.decoder;

import java.io.IOException;

import me.wd40.audio.OggPlayer;

/**
 * Interface for audio decoders to support multiple audio formats.
 */
public interface AudioDecoder {
    
    /**
     * Decode an audio file to PCM format.
     * 
     * @param fileData The raw file data
     * @param fileName The file name (used for error messages)
     * @return DecodedAudio containing PCM data and metadata
     * @throws IOException If decoding fails
     */
    OggPlayer.DecodedAudio decode(byte[] fileData, String fileName) throws IOException;
    
    /**
     * Get the file extension this decoder supports (e.g., "ogg", "mp3", "wav")
     */
    String getSupportedExtension();
    
    /**
     * Check if this decoder can handle the given file data.
     * This checks magic bytes/file signature.
     */
    boolean canDecode(byte[] fileData);
}
