/*
 * Decodes an MP3 held in memory to interleaved 16-bit PCM in a native buffer, using JLayer. decode
 * reads frames one at a time from a Bitstream and decodes each one into a SampleBuffer. It copies
 * each frame's samples into a list and keeps a running total, then allocates one native buffer of
 * that size and fills it in order. The channel count and sample rate come from the first frame
 * that decodes. canDecode accepts data that starts with an ID3v2 tag or with an MPEG frame sync.
 */
package me.wd40.audio.decoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import me.wd40.audio.OggPlayer;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder for MP3 files using JLayer.
 */
public class Mp3Decoder implements AudioDecoder {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer/MP3Decoder");
    
    @Override
    public OggPlayer.DecodedAudio decode(byte[] fileData, String fileName) throws IOException {
        // Declared outside the try so each handler can free native memory if the failure comes
        // after allocation.
        ShortBuffer pcmData = null;
        
        try {
            // Create bitstream from input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
            Bitstream bitstream = new Bitstream(bais);
            Decoder decoder = new Decoder();
            
            // Collect all PCM frames
            List<short[]> allFrames = new ArrayList<>();
            int totalSamples = 0;
            int channels = 0;
            int sampleRate = 0;
            
            // Decode all frames
            Header frameHeader;
            // readFrame returns null once no more frames can be read, which ends the loop.
            while ((frameHeader = bitstream.readFrame()) != null) {
                try {
                    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);
                    
                    if (output != null) {
                        // Extract channels and sample rate from first frame
                        if (sampleRate == 0) {
                            sampleRate = output.getSampleFrequency();
                            channels = output.getChannelCount();
                        }
                        
                        // Get PCM data
                        short[] pcm = output.getBuffer();
                        int sampleCount = output.getBufferLength();
                        
                        // Copy the buffer
                        short[] frameData = new short[sampleCount];
                        // Only getBufferLength values are valid, and they are copied into a new
                        // array because the decoder reuses its output buffer for the next frame.
                        System.arraycopy(pcm, 0, frameData, 0, sampleCount);
                        allFrames.add(frameData);
                        totalSamples += sampleCount;
                    }
                    
                } finally {
                    // Runs after every readFrame, even when decodeFrame throws, so the bitstream
                    // releases the current frame before the next read.
                    bitstream.closeFrame();
                }
            }
            
            bitstream.close();
            
            if (allFrames.isEmpty()) {
                throw new IOException("No audio data found in MP3 file: " + fileName);
            }
            
            // Allocate buffer for all samples
            pcmData = MemoryUtil.memAllocShort(totalSamples);
            
            // Copy all frames to buffer
            for (short[] frame : allFrames) {
                pcmData.put(frame);
            }
            // flip sets the limit to totalSamples and rewinds, so the buffer is ready to read from
            // the start.
            pcmData.flip();
            
            return new OggPlayer.DecodedAudio(pcmData, channels, sampleRate, fileName);
            
        } catch (BitstreamException e) {
            // Each handler frees the native buffer if one was allocated and rethrows as
            // IOException, with a message naming the stage that failed.
            if (pcmData != null) {
                MemoryUtil.memFree(pcmData);
            }
            throw new IOException("Error reading MP3 bitstream: " + fileName, e);
        } catch (DecoderException e) {
            if (pcmData != null) {
                MemoryUtil.memFree(pcmData);
            }
            throw new IOException("Error decoding MP3 file: " + fileName, e);
        } catch (Exception e) {
            if (pcmData != null) {
                MemoryUtil.memFree(pcmData);
            }
            throw new IOException("Error decoding MP3 file: " + fileName, e);
        }
    }
    
    @Override
    public String getSupportedExtension() {
        return "mp3";
    }
    
    @Override
    public boolean canDecode(byte[] fileData) {
        // Three bytes are needed for the ID3 check; the frame-sync check reads only the first two.
        if (fileData == null || fileData.length < 3) {
            return false;
        }
        
        // Check for ID3v2 tag (starts with "ID3") or an MP3 frame sync header
        if (fileData[0] == 'I' && fileData[1] == 'D' && fileData[2] == '3') {
            return true; // ID3v2 tag
        }
        
        if (fileData.length >= 2) {
            // Check for frame sync: first 11 bits are set
            // Second byte should have bits 0xE0 set
            int b0 = fileData[0] & 0xFF;
            int b1 = fileData[1] & 0xFF;
            
            // Example: FF FB passes because FB & E0 is E0, while FF 1B fails; this means 11
            // leading set bits.
            if (b0 == 0xFF && (b1 & 0xE0) == 0xE0) {
                return true; // MP3 frame sync
            }
        }
        
        return false;
    }
}
