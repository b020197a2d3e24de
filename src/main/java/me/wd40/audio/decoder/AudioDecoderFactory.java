package me.wd40.audio.decoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating and managing audio decoders.
 */
public class AudioDecoderFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger("AudioDecoderFactory");
    
    // Map of file extensions to decoders
    private static final Map<String, AudioDecoder> decodersByExtension = new ConcurrentHashMap<>();
    
    // All registered decoders
    private static final List<AudioDecoder> allDecoders = new ArrayList<>();
    
    // Supported file extensions (cached for fast lookup)
    private static final Set<String> supportedExtensions;
    
    static {
        // Register built-in decoders
        registerDecoder(new OggVorbisDecoder());
        // Registration order is the order detectDecoder probes signatures, and the first decoder
        // whose canDecode accepts the data wins.
        registerDecoder(new Mp3Decoder());
        registerDecoder(new WavDecoder());
        registerDecoder(new FlacDecoder());
        
        // This is a snapshot taken after the built-in registrations. Decoders registered later are
        // found by the lookups but are not listed in getSupportedExtensions.
        supportedExtensions = Collections.unmodifiableSet(
            new HashSet<>(decodersByExtension.keySet())
        );
    }
    
    /**
     * Register an audio decoder
     */
    public static void registerDecoder(AudioDecoder decoder) {
        String ext = decoder.getSupportedExtension().toLowerCase();
        // A second decoder for the same extension replaces the first in the map. Both stay in
        // allDecoders, so detectDecoder can still return the earlier one.
        decodersByExtension.put(ext, decoder);
        allDecoders.add(decoder);
        LOGGER.info("Registered audio decoder for format: {}", ext.toUpperCase());
    }
    
    /**
     * Get the appropriate decoder for a file extension
     * 
     * @param extension The file extension (without the dot, e.g., "ogg")
     * @return The decoder, or null if no decoder is registered for this extension
     */
    public static AudioDecoder getDecoderForExtension(String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        
        // Remove leading dot if present
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        
        // Lowercasing here and at registration makes "OGG", ".Ogg" and "ogg" resolve to the same
        // decoder.
        return decodersByExtension.get(extension.toLowerCase());
    }
    
    /**
     * Detect and get a decoder for the given file data using magic bytes.
     * 
     * @param fileData The raw file data
     * @return The appropriate decoder, or null if no decoder can handle this data
     */
    public static AudioDecoder detectDecoder(byte[] fileData) {
        // Data shorter than 4 bytes is rejected before any decoder is asked. A bare 3-byte "ID3"
        // is therefore not detected, although Mp3Decoder.canDecode alone would accept it.
        if (fileData == null || fileData.length < 4) {
            return null;
        }
        
        // Check each decoder to see if it can handle this file
        for (AudioDecoder decoder : allDecoders) {
            if (decoder.canDecode(fileData)) {
                return decoder;
            }
        }
        
        return null;
    }
    
    /**
     * Get all supported file extensions
     */
    public static Set<String> getSupportedExtensions() {
        return supportedExtensions;
    }
    
    /**
     * Get the number of registered decoders
     */
    public static int getDecoderCount() {
        return allDecoders.size();
    }
}
