package me.wd40.audio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OGG Vorbis player using OpenAL for audio playback and STB for OGG decoding.
 * Handles loading, playing, pausing, seeking, and cleanup of OGG files.
 */
public class OggPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/OggPlayer");
    
    // Playback state
    public enum PlaybackState {
        STOPPED,    // Not playing, not paused (or ended naturally)
        PLAYING,    // Currently playing
        PAUSED      // Paused (can be resumed)
    }
    
    /**
     * -1 marks that no OpenAL buffer or source exists yet.
     */
    private int bufferId = -1;
    private int sourceId = -1;
    private float duration = 0.0f;
    private int sampleRate = 0;
    private int channels = 1;
    private boolean loaded = false;
    private String loadedFilePath = null;
    
    // Playback state tracking (more reliable than OpenAL state checks)
    private PlaybackState state = PlaybackState.STOPPED;
    private long playStartTime = 0;  // System time when play() was called (milliseconds)
    private float pausedPosition = 0.0f;  // Position when paused, or seeked to while stopped (seconds)
    
    /**
     * Loads and decodes an OGG file into an OpenAL buffer.
     * 
     * @param oggFile The OGG Vorbis file to load
     * @throws IOException if file cannot be read or is invalid
     */
    public void load(File oggFile) throws IOException {
        // Stop current playback if source was used before
        if (loaded && sourceId != -1) {
            // The old buffer must be detached from the source before alDeleteBuffers can free it.
            AL10.alSourceStop(sourceId);
            AL10.alSourcei(sourceId, AL10.AL_BUFFER, 0);
        }
        
        if (bufferId != -1) {
            AL10.alDeleteBuffers(bufferId);
            bufferId = -1;
        }
        
        try {
            // Read file into byte array
            byte[] fileData = Files.readAllBytes(oggFile.toPath());
            
            // Decode OGG data using helper method
            DecodedAudio decoded = decodeOggVorbis(fileData, oggFile.getName());
            
            // Store audio properties
            this.channels = decoded.channels;
            this.sampleRate = decoded.sampleRate;
            // remaining() counts shorts across all channels, so dividing by channels gives frames.
            // For example, 882,000 stereo shorts are 441,000 frames, and at 44,100 Hz that is 10
            // s.
            int totalSamples = decoded.pcmData.remaining() / decoded.channels;
            this.duration = (float) totalSamples / (float) sampleRate;
            
            // Create OpenAL buffer and upload PCM data
            bufferId = AL10.alGenBuffers();
            // The decoder caps channels at 2, and the PCM data is shorts, hence the 16-bit mono or
            // stereo formats.
            int format = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
            AL10.alBufferData(bufferId, format, decoded.pcmData, sampleRate);
            
            // Free the decoded buffer (data already uploaded to OpenAL)
            decoded.cleanup();
            
            // Create or reuse source
            if (sourceId == -1) {
                // The source is created once and reused across loads. Its properties are set only
                // here, so a volume set for an earlier track carries over.
                sourceId = AL10.alGenSources();
                // Set default source properties
                AL10.alSourcef(sourceId, AL10.AL_GAIN, 1.0f); // Default volume 100%
                AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);
                AL10.alSource3f(sourceId, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
                AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
                AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
                // A relative source at position 0 stays at the listener, so listener movement does
                // not pan or attenuate it.
                AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            }
            
            // Attach buffer to source
            AL10.alSourcei(sourceId, AL10.AL_BUFFER, bufferId);
            
            // State is updated only after the buffer is attached, so a failed load never marks the
            // player as loaded.
            loaded = true;
            loadedFilePath = oggFile.getAbsolutePath();
            state = PlaybackState.STOPPED;  // Reset state on new load
            pausedPosition = 0.0f;
            
            LOGGER.info("Track loaded - Duration: {}s, {}Hz, {} channels", 
                String.format("%.1f", duration), sampleRate, channels);
            
        } catch (Exception e) {
            // Clean up on error
            if (bufferId != -1) {
                AL10.alDeleteBuffers(bufferId);
                bufferId = -1;
            }
            // loadedFilePath keeps its previous value after a failure.
            loaded = false;
            // Every failure, including decode errors, reaches the caller as an IOException.
            throw new IOException("Error loading OGG file: " + e.getMessage(), e);
        }
    }
    
    /**
     * Loads a track from pre-decoded audio data.
     * 
     * @param decoded The decoded audio data from decodeOggVorbis()
     */
    public void loadFromDecoded(DecodedAudio decoded) {
        // Stop current playback if source was used before
        if (loaded && sourceId != -1) {
            AL10.alSourceStop(sourceId);
            AL10.alSourcei(sourceId, AL10.AL_BUFFER, 0);
        }
        
        if (bufferId != -1) {
            AL10.alDeleteBuffers(bufferId);
            bufferId = -1;
        }
        
        // Store audio properties
        this.channels = decoded.channels;
        this.sampleRate = decoded.sampleRate;
        // Same frame and duration calculation as load().
        int totalSamples = decoded.pcmData.remaining() / decoded.channels;
        this.duration = (float) totalSamples / (float) sampleRate;
        
        // Create OpenAL buffer and upload PCM data
        bufferId = AL10.alGenBuffers();
        int format = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        // This consumes the decoded data. Its native memory is freed just below, so the caller
        // must not use it again.
        AL10.alBufferData(bufferId, format, decoded.pcmData, sampleRate);
        
        // Clean up preloaded buffer (data already uploaded to OpenAL)
        decoded.cleanup();
        
        // Create or reuse source
        if (sourceId == -1) {
            sourceId = AL10.alGenSources();
            // Set default source properties
            AL10.alSourcef(sourceId, AL10.AL_GAIN, 1.0f); // Default volume 100%
            AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);
            AL10.alSource3f(sourceId, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
            AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
            AL10.alSourcei(sourceId, AL10.AL_LOOPING, AL10.AL_FALSE);
            AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        }
        
        // Attach buffer to source
        AL10.alSourcei(sourceId, AL10.AL_BUFFER, bufferId);
        
        loaded = true;
        // Here the stored value is the file name from DecodedAudio, not an absolute path as in
        // load().
        loadedFilePath = decoded.fileName;
        state = PlaybackState.STOPPED;  // Reset state on new load
        pausedPosition = 0.0f;
        
        LOGGER.info("Track loaded from preloaded data - Duration: {}s, {}Hz, {} channels ({})", 
            String.format("%.1f", duration), sampleRate, channels, decoded.fileName);
    }
    
    /**
     * Holds decoded audio data from a single track.
     */
    public static class DecodedAudio {
        public final ShortBuffer pcmData;
        public final int channels;
        public final int sampleRate;
        public final String fileName;
        /**
         * The flag makes cleanup() idempotent, so calling it twice never frees the same native
         * memory twice.
         */
        private boolean cleanedUp = false;
        
        public DecodedAudio(ShortBuffer pcmData, int channels, int sampleRate, String fileName) {
            this.pcmData = pcmData;
            this.channels = channels;
            this.sampleRate = sampleRate;
            this.fileName = fileName;
        }
        
        /**
         * Clean up the decoded audio data.
         * Should be called after uploading to OpenAL or if never used.
         */
        public void cleanup() {
            if (!cleanedUp && pcmData != null) {
                // The PCM buffer is off-heap (memAllocShort), so the garbage collector never frees
                // it.
                MemoryUtil.memFree(pcmData);
                cleanedUp = true;
            }
        }
    }
    
    /**
     * Decodes OGG Vorbis data to PCM format.
     * 
     * @param oggData The OGG file data as a byte array
     * @param fileName The filename (for error messages)
     * @return DecodedAudio containing PCM data and audio properties
     * @throws IOException if decoding fails
     */
    public static DecodedAudio decodeOggVorbis(byte[] oggData, String fileName) throws IOException {
        ShortBuffer pcmBuffer = null;
        long decoder = 0;
        ByteBuffer oggBuffer = null;
        
        try {
            // Copy to direct ByteBuffer for STB
            oggBuffer = MemoryUtil.memAlloc(oggData.length);
            oggBuffer.put(oggData);
            // flip() sets position to 0 and limit to the data length, so STB reads the whole file.
            oggBuffer.flip();
            
            // Open OGG decoder
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                
                // The decoder reads from oggBuffer while it is open, so the buffer must stay
                // allocated until the decoder is closed.
                decoder = STBVorbis.stb_vorbis_open_memory(oggBuffer, error, null);
                if (decoder == 0) {
                    throw new IOException("Failed to open OGG file: " + fileName + 
                        " (error: " + error.get(0) + ")");
                }
                
                // Get file info
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(decoder, info);
                
                // Requesting at most two output channels makes STB mix any extra channels down
                // into stereo.
                int channels = Math.min(info.channels(), 2); // OpenAL formats are mono or stereo
                int sampleRate = info.sample_rate();
                
                // Get total samples
                int totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
                // A length of zero or less means the stream cannot be decoded into a usable
                // buffer.
                if (totalSamples <= 0) {
                    throw new IOException("Invalid OGG file: " + fileName);
                }
                
                // Allocate PCM buffer (totalSamples * channels)
                int pcmSize = totalSamples * channels;
                // One short per sample per channel, e.g. 441,000 frames of stereo give 882,000
                // shorts (1,764,000 bytes).
                pcmBuffer = MemoryUtil.memAllocShort(pcmSize);
                
                // Decode all samples to PCM
                int samplesDecoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                    decoder, channels, pcmBuffer);
                
                // The call returns frames per channel, not shorts, which is why the limit below
                // multiplies by channels.
                if (samplesDecoded <= 0) {
                    throw new IOException("Failed to decode OGG file: " + fileName);
                }
                
                // Set the limit to actual decoded samples
                pcmBuffer.limit(samplesDecoded * channels);
                
                // Ownership of pcmBuffer passes to the caller, who must call cleanup() or
                // loadFromDecoded().
                return new DecodedAudio(pcmBuffer, channels, sampleRate, fileName);
            }
            
        } catch (Exception e) {
            // Clean up decoded buffer on error
            if (pcmBuffer != null) {
                // Freed only on failure; on success the buffer belongs to the returned object.
                MemoryUtil.memFree(pcmBuffer);
            }
            throw new IOException("Error decoding OGG file: " + fileName, e);
        } finally {
            // Always clean up decoder and OGG buffer
            if (decoder != 0) {
                // The decoder is closed before oggBuffer is freed, because it still points into
                // that memory.
                STBVorbis.stb_vorbis_close(decoder);
            }
            if (oggBuffer != null) {
                MemoryUtil.memFree(oggBuffer);
            }
        }
    }
    
    /**
     * Starts playback of the loaded track.
     * If already paused, resumes from current position.
     * If stopped, starts from beginning, or from the position set with setPosition().
     * 
     * Thread-safe: synchronized on this object
     */
    public void play() {
        synchronized (this) {
            if (!loaded || sourceId == -1) {
                return;
            }
            
            // Start or resume playback
            AL10.alSourcePlay(sourceId);
            
            // Update state and timing (from the paused or seeked position, where OpenAL starts)
            state = PlaybackState.PLAYING;
            // The start time is backdated by the saved position. Paused at 12.5 s, playStartTime
            // becomes now - 12,500 ms, so getPosition() reads 12.5 at once. If already playing,
            // OpenAL restarts the source, and with pausedPosition at 0 the clock restarts at 0
            // too.
            playStartTime = System.currentTimeMillis() - (long)(pausedPosition * 1000);
            
            // Reset the saved pause position
            pausedPosition = 0.0f;
        }
    }
    

    /**
     * Pauses playback at the current position.
     * Can be resumed with resume().
     * 
     * Thread-safe: synchronized on this object
     */
    public void pause() {
        // getPosition() must run before the state becomes PAUSED; afterwards it would return the
        // old pausedPosition instead of the live one.
        synchronized (this) {
            if (!loaded || sourceId == -1) {
                return;
            }
            
            // Save current position before pausing
            pausedPosition = getPosition();
            
            // Pause OpenAL playback (position is preserved in OpenAL)
            AL10.alSourcePause(sourceId);
            
            // Update state
            state = PlaybackState.PAUSED;
        }
    }
    
    /**
     * Resumes playback from the current position.
     * Only works if currently paused.
     * 
     * Thread-safe: synchronized on this object
     */
    public void resume() {
        synchronized (this) {
            // Only a PAUSED player resumes; from STOPPED, play() is needed.
            if (state != PlaybackState.PAUSED || !loaded || sourceId == -1) {
                return;
            }
            
            // Resume OpenAL playback from current position
            AL10.alSourcePlay(sourceId);
            
            // Update state and adjust timing
            state = PlaybackState.PLAYING;
            // OpenAL continues from its own paused offset, and the clock is backdated to match.
            playStartTime = System.currentTimeMillis() - (long)(pausedPosition * 1000);
        }
    }
    
    /**
     * Stops playback and rewinds to the beginning.
     * 
     * Thread-safe: synchronized on this object
     */
    public void stop() {
        synchronized (this) {
            if (!loaded || sourceId == -1) {
                return;
            }
            
            AL10.alSourceStop(sourceId);
            // Rewinding returns the source to its initial state at offset 0.
            AL10.alSourceRewind(sourceId); // Reset to beginning
            
            // Update state
            state = PlaybackState.STOPPED;
            playStartTime = 0;
            pausedPosition = 0.0f;
        }
    }
    
    /**
     * Sets the playback volume.
     * 
     * @param volume Volume level from 0.0 (silent) to 1.0 (full volume)
     * 
     * Thread-safe: synchronized on this object
     */
    public void setVolume(float volume) {
        synchronized (this) {
            // Ignored while nothing is loaded, so a volume set before the first load is lost.
            if (!loaded || sourceId == -1) {
                return;
            }
            
            // Clamp volume to valid range
            volume = Math.max(0.0f, Math.min(1.0f, volume));
            AL10.alSourcef(sourceId, AL10.AL_GAIN, volume);
        }
    }
    
    /**
     * Gets the current playback position.
     * 
     * @return Current position in seconds
     * 
     * Thread-safe: synchronized on this object
     */
    public float getPosition() {
        synchronized (this) {
            if (!loaded || sourceId == -1) {
                return 0.0f;
            }
            
            // Return saved position if paused
            if (state == PlaybackState.PAUSED) {
                // While paused, the value comes from the saved position, not the clock.
                return pausedPosition;
            }
            
            // Calculate from start time if playing
            if (state == PlaybackState.PLAYING && playStartTime > 0) {
                // The position is estimated from the wall clock, not read from OpenAL, and is
                // capped at the duration so it never overshoots after the track ends.
                float elapsed = (System.currentTimeMillis() - playStartTime) / 1000.0f;
                return Math.min(elapsed, duration);
            }
            
            // STOPPED reads as 0 even after a seek; that seek only takes effect when play() runs.
            return 0.0f;
        }
    }
    
    /**
     * Seeks to a specific position in the track.
     * 
     * @param seconds Position to seek to in seconds
     * 
     * Thread-safe: synchronized on this object
     */
    public void setPosition(float seconds) {
        synchronized (this) {
            if (!loaded || sourceId == -1) {
                return;
            }
            
            // Clamp to valid range
            seconds = Math.max(0.0f, Math.min(seconds, duration));
            
            // Set OpenAL position
            AL10.alSourcef(sourceId, AL11.AL_SEC_OFFSET, seconds);
            
            // Update start time if playing (maintain playing state)
            if (state == PlaybackState.PLAYING) {
                // Backdating keeps the clock aligned with the new offset, e.g. seeking to 30 s
                // sets playStartTime = now - 30,000 ms.
                playStartTime = System.currentTimeMillis() - (long)(seconds * 1000);
            }
            // Update paused position if paused or stopped (play() starts from it)
            else {
                // play() consumes this value.
                pausedPosition = seconds;
            }
        }
    }
    
    /**
     * Gets the total duration of the loaded track.
     * 
     * @return Duration in seconds
     */
    public float getDuration() {
        return duration;
    }
    
    /**
     * Checks if the track is currently playing.
     * 
     * Returns true only if the track is in PLAYING state.
     * Returns false if PAUSED, STOPPED, or not loaded.
     * 
     * Thread-safe: synchronized on this object
     * 
     * @return true if playing, false otherwise
     */
    public boolean isPlaying() {
        // The OpenAL query below runs outside the lock, so the state is checked again after it.
        synchronized (this) {
            // PAUSED is never considered "playing"
            if (state == PlaybackState.PAUSED) {
                return false;
            }
            
            // If not loaded, definitely not playing
            if (!loaded || sourceId == -1) {
                return false;
            }
        }
        
        // Check the actual OpenAL source state
        int alState = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
        boolean playing = (alState == AL10.AL_PLAYING);
        
        synchronized (this) {
            // If STOPPED according to OpenAL but our state says PLAYING,
            // then the track ended naturally - update state
            if (!playing && state == PlaybackState.PLAYING) {
                // OpenAL stops a non-looping source on its own at the end, and this reflects that
                // natural end in the state.
                state = PlaybackState.STOPPED;
            }
            // If it's playing, ensure our state reflects that
            else if (playing) {
                // Keep state as PLAYING
                if (state == PlaybackState.PLAYING) {
                    return true;
                }
            }
            
            // Only return true if OpenAL is playing AND we're not paused
            return playing && state == PlaybackState.PLAYING;
        }
    }

    /**
     * Checks if the track is currently paused.
     * Thread-safe: synchronized on this object
     * 
     * @return true if paused, false otherwise
     */
    public boolean isPaused() {
        synchronized (this) {
            return (state == PlaybackState.PAUSED);
        }
    }
    
    /**
     * Checks if a track is currently loaded.
     * 
     * Thread-safe: synchronized on this object
     * 
     * @return true if loaded, false otherwise
     */
    public boolean isLoaded() {
        synchronized (this) {
            return loaded;
        }
    }
    
    /**
     * Gets the file path of the currently loaded track.
     * 
     * Thread-safe: synchronized on this object
     * 
     * @return Path or name of the loaded file, or null if nothing was loaded
     */
    public String getLoadedFilePath() {
        synchronized (this) {
            return loadedFilePath;
        }
    }
    
    /**
     * Gets the current playback state.
     * 
     * @return Current PlaybackState (STOPPED, PLAYING, or PAUSED)
     */
    public PlaybackState getState() {
        // Like isPlaying(), this also records a natural end detected from OpenAL.
        synchronized (this) {
            // Also check if natural end has occurred
            if (state == PlaybackState.PAUSED) {
                return state;  // PAUSED doesn't need OpenAL check
            }
            
            if (loaded && sourceId != -1) {
                int alState = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
                
                // If naturally ended, reflect that in state
                if (alState == AL10.AL_STOPPED && state == PlaybackState.PLAYING) {
                    state = PlaybackState.STOPPED;
                }
            }
            
            return state;
        }
    }
    
    /**
     * Cleans up OpenAL resources.
     * Must be called when done with audio playback.
     */
    public void cleanup() {
        // Not synchronized. Deleting the source means the next load creates a new one at default
        // gain.
        if (sourceId != -1) {
            AL10.alDeleteSources(sourceId);
            sourceId = -1;
        }
        
        if (bufferId != -1) {
            AL10.alDeleteBuffers(bufferId);
            bufferId = -1;
        }
        
        // loadedFilePath is left as it was.
        loaded = false;
        state = PlaybackState.STOPPED;
        duration = 0.0f;
        sampleRate = 0;
        channels = 1;
        playStartTime = 0;
        pausedPosition = 0.0f;
    }
    
    /**
     * PreparedAudio - simple container for raw audio file bytes.
     */
    public static class PreparedAudio {
        /**
         * The array is held as passed in.
         */
        public final byte[] fileBytes;
        public final String fileName;
        
        public PreparedAudio(byte[] fileBytes, String fileName) {
            this.fileBytes = fileBytes;
            this.fileName = fileName;
        }
        
        public void cleanup() {
            // Holds no native resources, nothing to clean up
        }
    }
}
