/*
 * Decodes a whole FLAC file held in memory into 16-bit interleaved PCM in a native buffer, using
 * JFLAC. decode feeds the bytes to a JFLAC decoder with a FlacPCMCollector attached. The collector
 * converts each block of PCM bytes to shorts as it arrives and folds more than two channels into
 * stereo. decode then joins the blocks into one buffer sized to their combined length. canDecode
 * inspects only the four-byte signature, which is what the detection loop in AudioDecoderFactory
 * relies on.
 */
package me.wd40.audio.decoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import me.wd40.audio.OggPlayer;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;
import org.lwjgl.system.MemoryUtil;

public class FlacDecoder implements AudioDecoder {
    
    @Override
    public OggPlayer.DecodedAudio decode(byte[] fileData, String fileName) throws IOException {
        // Declared outside the try so the catch can free the native buffer if a step after
        // allocation throws.
        ShortBuffer pcmData = null;
        
        try {
            // Create FLAC decoder from input stream
            ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
            FLACDecoder flacDecoder = new FLACDecoder(bais);
            
            // Create PCM collector
            FlacPCMCollector pcmCollector = new FlacPCMCollector();
            // The collector must be attached before decode() runs, because decoded PCM is pushed
            // to processors during decoding rather than returned.
            flacDecoder.addPCMProcessor(pcmCollector);
            
            // Decode the entire file
            try {
                flacDecoder.decode();
            } catch (IOException e) {
                throw new IOException("Error decoding FLAC file: " + fileName, e);
            }
            
            // Get stream info
            StreamInfo streamInfo = flacDecoder.getStreamInfo();
            if (streamInfo == null) {
                throw new IOException("Missing FLAC stream info: " + fileName);
            }
            
            // Capped at 2 to match the collector, which mixes wider layouts down to stereo;
            // without the cap a 6-channel file would be reported as 6 channels over stereo data.
            int channels = Math.min(streamInfo.getChannels(), 2); // OpenAL formats are mono or stereo
            int sampleRate = streamInfo.getSampleRate();
            
            // Get collected PCM frames
            List<short[]> collectedFrames = pcmCollector.getFrames();
            
            if (collectedFrames.isEmpty()) {
                throw new IOException("No audio data found in FLAC file: " + fileName);
            }
            
            // Calculate total samples
            int totalSamples = 0;
            for (short[] frame : collectedFrames) {
                // Counts shorts, not frames: each array already holds interleaved samples for
                // every channel, so a stereo block of 4096 frames adds 8192.
                totalSamples += frame.length;
            }
            
            // Allocate buffer
            pcmData = MemoryUtil.memAllocShort(totalSamples);
            
            // Copy all frames to buffer
            for (short[] frame : collectedFrames) {
                pcmData.put(frame);
            }
            // flip sets the limit to the number of shorts written and rewinds to 0, so readers see
            // exactly totalSamples values.
            pcmData.flip();
            
            // On success the native buffer leaves inside DecodedAudio and is not freed here.
            return new OggPlayer.DecodedAudio(pcmData, channels, sampleRate, fileName);
            
        } catch (Exception e) {
            // pcmData is non-null only if allocation succeeded, so this frees native memory that a
            // later failure would otherwise leave allocated.
            if (pcmData != null) {
                MemoryUtil.memFree(pcmData);
            }
            throw new IOException("Error decoding FLAC file: " + fileName, e);
        }
    }
    
    @Override
    public String getSupportedExtension() {
        return "flac";
    }
    
    @Override
    public boolean canDecode(byte[] fileData) {
        if (fileData == null || fileData.length < 4) {
            return false;
        }
        // Check for FLAC signature "fLaC"
        return fileData[0] == 'f' && fileData[1] == 'L' && 
               fileData[2] == 'a' && fileData[3] == 'C';
    }
    
    /**
     * PCM Processor that collects PCM frames
     */
    private static class FlacPCMCollector implements PCMProcessor {
        private final List<short[]> frames = new ArrayList<>();
        /**
         * Defaults used until processStreamInfo supplies the stream's real values.
         */
        private int bitsPerSample = 16;
        private int channels = 2;
        
        @Override
        public void processStreamInfo(StreamInfo streamInfo) {
            // Sample size and channel count of the PCM bytes that follow
            bitsPerSample = streamInfo.getBitsPerSample();
            channels = streamInfo.getChannels();
        }
        
        @Override
        public void processPCM(ByteData pcm) {
            // Copy PCM data immediately
            byte[] bytes = pcm.getData();
            int len = pcm.getLen();
            
            // Rounds up to whole bytes, so 8 bits gives 1, 16 gives 2 and 24 gives 3; the division
            // below drops any trailing partial sample in len.
            int bytesPerSample = (bitsPerSample + 7) / 8;
            short[] shorts = new short[len / bytesPerSample];
            for (int i = 0; i < shorts.length; i++) {
                if (bytesPerSample == 1) {
                    // 8-bit samples come unsigned
                    shorts[i] = (short) (((bytes[i] & 0xFF) - 128) << 8);
                    continue;
                }
                // Little-endian conversion of the two most significant bytes
                int b1 = bytes[i * bytesPerSample + bytesPerSample - 2] & 0xFF;
                int b2 = bytes[i * bytesPerSample + bytesPerSample - 1] & 0xFF;
                shorts[i] = (short) ((b2 << 8) | b1);
            }
            
            if (channels > 2) {
                // Mix down to stereo: the front pair, with the centre (none in FLAC's four-channel layout) at half in both
                short[] stereo = new short[shorts.length / channels * 2];
                for (int i = 0; i < stereo.length; i++) {
                    // Start of the source frame for output slot i; e.g. with 6 channels, i=3 gives
                    // frame 6, so it takes shorts[7] plus half of shorts[8].
                    int frame = i / 2 * channels;
                    int mixed = shorts[frame + i % 2] + (channels != 4 ? shorts[frame + 2] / 2 : 0);
                    // The sum can exceed the short range (32767 + 16383), so it is clamped before
                    // narrowing instead of wrapping around.
                    stereo[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                }
                shorts = stereo;
            }
            
            // Each block is kept as its own array; decode concatenates them after decoding ends.
            frames.add(shorts);
        }
        
        public List<short[]> getFrames() {
            return frames;
        }
    }
}
