/*
 * Parses a RIFF/WAVE file held in memory and copies its 16-bit PCM samples into a native buffer.
 * decode checks the RIFF and WAVE tags and searches for the fmt chunk. It requires uncompressed
 * PCM at 16 bits in mono or stereo, then walks chunk by chunk to the data chunk and reads its
 * samples little-endian. Offsets and sizes read from the file are checked against the array length
 * before they are followed. Every rejection is an IOException that names the file.
 */
package me.wd40.audio.decoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import me.wd40.audio.OggPlayer;

import org.lwjgl.system.MemoryUtil;

/**
 * Decoder for 16-bit PCM WAV files.
 */
public class WavDecoder implements AudioDecoder {
    
    @Override
    public OggPlayer.DecodedAudio decode(byte[] fileData, String fileName) throws IOException {
        // 44 bytes is the shortest canonical layout (12-byte RIFF header, 24-byte fmt chunk,
        // 8-byte data header), so anything smaller cannot hold one.
        if (fileData == null || fileData.length < 44) { // Minimum WAV header size
            throw new IOException("Invalid WAV file: " + fileName + " (file too small)");
        }
        
        // Create ByteBuffer for easier reading
        ByteBuffer buffer = ByteBuffer.wrap(fileData);
        // RIFF stores integers little-endian, and every getInt and getShort below depends on this
        // order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        // Verify RIFF header
        if (!checkBytes(buffer, 0, new byte[]{'R', 'I', 'F', 'F'})) {
            throw new IOException("Invalid WAV file: " + fileName + " (missing RIFF header)");
        }
        
        // Verify WAVE format
        if (!checkBytes(buffer, 8, new byte[]{'W', 'A', 'V', 'E'})) {
            throw new IOException("Invalid WAV file: " + fileName + " (missing WAVE format)");
        }
        
        // Find fmt chunk
        int fmtOffset = 12;
        // Scans in 4-byte steps from just after the RIFF header; in a typical file fmt sits at 12,
        // so the loop stops at once.
        while (fmtOffset < fileData.length - 8) {
            if (checkBytes(buffer, fmtOffset, new byte[]{'f', 'm', 't', ' '})) {
                break;
            }
            fmtOffset += 4;
        }
        
        // The scan also stops at this bound when nothing matched, so reaching it means no fmt tag
        // was found.
        if (fmtOffset >= fileData.length - 8) {
            throw new IOException("Invalid WAV file: " + fileName + " (missing fmt chunk)");
        }
        
        int fmtSize = buffer.getInt(fmtOffset + 4);
        // At least 16 bytes are needed for the fields read below (the last is at +22 and is 2
        // bytes long), and the chunk must fit in the file, which keeps those reads in bounds.
        if (fmtSize < 16 || fmtSize > fileData.length - fmtOffset - 8) {
            throw new IOException("Invalid WAV file: " + fileName + " (invalid fmt chunk size)");
        }
        int audioFormat = buffer.getShort(fmtOffset + 8) & 0xFFFF;
        int channels = buffer.getShort(fmtOffset + 10) & 0xFFFF;
        int sampleRate = buffer.getInt(fmtOffset + 12);
        // Offsets count from the chunk tag: format at +8, channels at +10, sample rate at +12 and
        // bits per sample at +22, skipping byte rate and block align.
        int bitsPerSample = buffer.getShort(fmtOffset + 22) & 0xFFFF;
        
        // Verify format (PCM = 1)
        if (audioFormat != 1) {
            throw new IOException("Unsupported WAV format: " + fileName + " (only PCM format is supported, got format " + audioFormat + ")");
        }
        
        // Verify bit depth (16-bit)
        if (bitsPerSample != 16) {
            throw new IOException("Unsupported WAV bit depth: " + fileName + " (only 16-bit is supported, got " + bitsPerSample + "-bit)");
        }
        
        // Verify channels (mono or stereo)
        if (channels != 1 && channels != 2) {
            throw new IOException("Unsupported WAV channels: " + fileName + " (only mono/stereo supported, got " + channels + " channels)");
        }
        
        // Find data chunk
        int dataOffset = fmtOffset + 8 + fmtSize;
        // Starts right after fmt; e.g. fmt at 12 with size 16 puts the next chunk at 36, which in
        // a plain file is the data chunk.
        while (dataOffset < fileData.length - 8) {
            if (checkBytes(buffer, dataOffset, new byte[]{'d', 'a', 't', 'a'})) {
                break;
            }
            // Skip to next chunk
            int chunkSize = buffer.getInt(dataOffset + 4);
            // A negative or oversized size would move the offset backwards or past the end, so it
            // is rejected rather than followed.
            if (chunkSize < 0 || chunkSize > fileData.length - dataOffset - 8) {
                throw new IOException("Invalid WAV file: " + fileName + " (invalid chunk size)");
            }
            // Example: a chunk of size 25 at offset 36 advances the offset by 8 + 25 + 1, to 70.
            dataOffset += 8 + chunkSize + (chunkSize & 1); // chunks are padded to an even size
        }
        
        if (dataOffset >= fileData.length - 8) {
            throw new IOException("Invalid WAV file: " + fileName + " (missing data chunk)");
        }
        
        int dataSize = buffer.getInt(dataOffset + 4);
        int dataStart = dataOffset + 8;
        
        // The declared data size must fit in the bytes that follow its 8-byte header.
        if (dataSize < 0 || dataSize > fileData.length - dataStart) {
            throw new IOException("Invalid WAV file: " + fileName + " (data chunk extends beyond file)");
        }
        
        // Calculate number of samples
        int numSamples = dataSize / 2; // 16-bit = 2 bytes per sample
        
        // Allocate native buffer for the PCM data
        ShortBuffer pcmData = MemoryUtil.memAllocShort(numSamples);
        
        try {
            // Read PCM data (PCM is already in the correct format)
            buffer.position(dataStart);
            // dataSize / 2 drops an odd trailing byte; e.g. 1001 data bytes give 500 samples.
            for (int i = 0; i < numSamples; i++) {
                // getShort advances the position from dataStart and uses the little-endian order
                // set above, so samples are copied in file order.
                pcmData.put(buffer.getShort());
            }
            // flip sets the limit to numSamples and rewinds, so the buffer is ready to read from
            // the start.
            pcmData.flip();
            
            return new OggPlayer.DecodedAudio(pcmData, channels, sampleRate, fileName);
            
        } catch (Exception e) {
            MemoryUtil.memFree(pcmData);
            throw new IOException("Error decoding WAV file: " + fileName, e);
        }
    }
    
    @Override
    public String getSupportedExtension() {
        return "wav";
    }
    
    @Override
    public boolean canDecode(byte[] fileData) {
        // 12 bytes are needed to reach the WAVE tag at offsets 8 to 11.
        if (fileData == null || fileData.length < 12) {
            return false;
        }
        // Check for RIFF header "RIFF" and file type "WAVE"
        return fileData[0] == 'R' && fileData[1] == 'I' && 
               fileData[2] == 'F' && fileData[3] == 'F' &&
               fileData[8] == 'W' && fileData[9] == 'A' &&
               fileData[10] == 'V' && fileData[11] == 'E';
    }
    
    /**
     * Helper method to check if bytes at offset match expected values
     */
    private boolean checkBytes(ByteBuffer buffer, int offset, byte[] expected) {
        // Returns false instead of reading past the end, so the chunk scans stay in bounds when a
        // tag would straddle the end of the file.
        if (offset + expected.length > buffer.capacity()) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (buffer.get(offset + i) != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
