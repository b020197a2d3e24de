/*
 * Decodes an Ogg Vorbis file held in memory to interleaved 16-bit PCM in a native buffer, using
 * STB Vorbis through LWJGL. decode copies the bytes into native memory, opens a decoder over them
 * and reads the format. It then sizes the output from the stream length and decodes everything in
 * one call. The finally block releases the decoder handle and the native copy of the file on every
 * path, while the PCM buffer is freed only on failure and otherwise returned.
 */
package me.wd40.audio.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import me.wd40.audio.OggPlayer;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decoder for OGG Vorbis files using STB Vorbis.
 */
public class OggVorbisDecoder implements AudioDecoder {
    
    @Override
    public OggPlayer.DecodedAudio decode(byte[] fileData, String fileName) throws IOException {
        // All three start empty so the catch and finally blocks can tell which resources were
        // actually acquired.
        ByteBuffer fileBuffer = null;
        ShortBuffer pcmData = null;
        long vorbisHandle = 0;
        
        try {
            // Convert byte[] to ByteBuffer (STB Vorbis requires ByteBuffer)
            fileBuffer = MemoryUtil.memAlloc(fileData.length);
            fileBuffer.put(fileData);
            fileBuffer.flip();
            
            // Open STB Vorbis stream
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                // On failure the handle is 0 and error holds STB's error code, which the message
                // below reports.
                vorbisHandle = STBVorbis.stb_vorbis_open_memory(fileBuffer, error, null);
                
                if (vorbisHandle == 0L) {
                    throw new IOException("Failed to open OGG file: " + fileName + 
                                        " (error: " + error.get(0) + ")");
                }
                
                // Get audio format info
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(vorbisHandle, info);
                
                // The same capped count is passed to the decoding call below, so the output is
                // interleaved with at most two channels.
                int channels = Math.min(info.channels(), 2); // OpenAL formats are mono or stereo
                int sampleRate = info.sample_rate();
                
                // Get total samples
                int totalSamples = STBVorbis.stb_vorbis_stream_length_in_samples(vorbisHandle);
                
                // The stream length counts samples per channel; a value of 0 or less is treated as
                // an unreadable stream.
                if (totalSamples <= 0) {
                    throw new IOException("Invalid OGG file: " + fileName);
                }
                
                // Allocate buffer for decoded PCM data
                int bufferSize = totalSamples * channels;
                // Sized as samples per channel times channels; e.g. 44100 samples in stereo gives
                // 88200 shorts.
                pcmData = MemoryUtil.memAllocShort(bufferSize);
                
                // Decode to buffer
                int samplesDecoded = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                    vorbisHandle, channels, pcmData
                );
                
                if (samplesDecoded <= 0) {
                    throw new IOException("Failed to decode OGG file: " + fileName);
                }
                
                // The call returns samples per channel, so the limit is that times channels; e.g.
                // 44000 decoded in stereo limits the buffer to 88000 shorts even if it was sized
                // larger.
                pcmData.limit(samplesDecoded * channels);
                
                return new OggPlayer.DecodedAudio(pcmData, channels, sampleRate, fileName);
            }
            
        } catch (Exception e) {
            // Clean up on error
            if (pcmData != null) {
                MemoryUtil.memFree(pcmData);
            }
            throw new IOException("Error decoding OGG file: " + fileName, e);
        } finally {
            // Closed on success as well: the PCM now lives in pcmData, so neither the handle nor
            // the file copy is needed afterwards.
            if (vorbisHandle != 0L) {
                STBVorbis.stb_vorbis_close(vorbisHandle);
            }
            if (fileBuffer != null) {
                MemoryUtil.memFree(fileBuffer);
            }
        }
    }
    
    @Override
    public String getSupportedExtension() {
        return "ogg";
    }
    
    @Override
    public boolean canDecode(byte[] fileData) {
        if (fileData == null || fileData.length < 4) {
            return false;
        }
        // Check for OGG signature "OggS"
        return fileData[0] == 'O' && fileData[1] == 'g' && 
               fileData[2] == 'g' && fileData[3] == 'S';
    }
}
