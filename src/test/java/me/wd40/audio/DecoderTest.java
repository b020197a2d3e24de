/*
 * Decodes audio fixtures through AudioDecoderFactory and checks the resulting PCM: channel count,
 * 22050 Hz, two seconds of sound, FLAC of other bit depths matching the wav tone, six-channel FLAC
 * mixed down to stereo, and IOException for a broken file of each format. Every DecodedAudio is
 * released with cleanup in a finally block, including when an assertion fails.
 */
package me.wd40.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;

import me.wd40.audio.decoder.AudioDecoder;
import me.wd40.audio.decoder.AudioDecoderFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DecoderTest {
    private static byte[] fixture(String name) throws IOException {
        try (InputStream in = DecoderTest.class.getResourceAsStream("/audio/" + name)) {
            return in.readAllBytes();
        }
    }

    @ParameterizedTest
    @CsvSource({"track-a.ogg, ogg, 1", "track-c.ogg, ogg, 2", "tone.mp3, mp3, 1", "tone.wav, wav, 1", "tone.flac, flac, 1"})
    void decodesTwoSecondsOfAudioFoundByItsSignature(String file, String extension, int channels) throws IOException {
        byte[] data = fixture(file);
        AudioDecoder decoder = AudioDecoderFactory.getDecoderForExtension(extension);
        // Detection from the bytes alone must yield the very instance looked up by extension.
        assertSame(decoder, AudioDecoderFactory.detectDecoder(data));

        OggPlayer.DecodedAudio audio = decoder.decode(data, file);
        try {
            assertEquals(channels, audio.channels);
            assertEquals(22050, audio.sampleRate);
            // pcmData holds interleaved shorts, so seconds = values / channels / rate; a stereo
            // two-second file gives 88200 / 2 / 22050 = 2.0.
            double seconds = (double) audio.pcmData.remaining() / audio.channels / audio.sampleRate;
            assertEquals(2.0, seconds, 0.1, file);
        } finally {
            audio.cleanup();
        }
    }

    @ParameterizedTest
    @CsvSource({"tone24.flac, 0", "tone8.flac, 1024"})
    void flacOfAnotherSampleSizeGivesTheSameSixteenBitSignal(String file, int tolerance) throws IOException {
        OggPlayer.DecodedAudio expected = AudioDecoderFactory.getDecoderForExtension("wav").decode(fixture("tone.wav"), "tone.wav");
        OggPlayer.DecodedAudio audio = AudioDecoderFactory.getDecoderForExtension("flac").decode(fixture(file), file);
        try {
            assertEquals(expected.pcmData.remaining(), audio.pcmData.remaining(), file);
            for (int i = 0; i < expected.pcmData.remaining(); i++) {
                // get(i) reads by absolute index and leaves the position unchanged, so remaining()
                // stays fixed through the loop.
                assertEquals(expected.pcmData.get(i), audio.pcmData.get(i), tolerance, file + " sample " + i);
            }
        } finally {
            expected.cleanup();
            audio.cleanup();
        }
    }

    @ParameterizedTest
    @CsvSource({"six-front.flac, 1.0, 0.0", "six-centre.flac, 0.5, 0.5"})
    void sixChannelFlacIsMixedDownToStereo(String file, double leftGain, double rightGain) throws IOException {
        OggPlayer.DecodedAudio tone = AudioDecoderFactory.getDecoderForExtension("wav").decode(fixture("tone.wav"), "tone.wav");
        OggPlayer.DecodedAudio audio = AudioDecoderFactory.getDecoderForExtension("flac").decode(fixture(file), file);
        try {
            assertEquals(2, audio.channels);
            assertEquals(22050, audio.pcmData.remaining()); // half a second in two channels
            for (int i = 0; i < audio.pcmData.remaining(); i += 2) {
                // The mono tone has one value per stereo frame, so pair i and i + 1 both compare
                // with tone value i / 2; for example i = 4 uses tone value 2.
                short sample = tone.pcmData.get(i / 2);
                // leftGain and rightGain come from the row: the front file is expected fully left
                // and silent right, the centre file at half level on both sides; delta 1 absorbs
                // rounding.
                assertEquals(sample * leftGain, audio.pcmData.get(i), 1, file + " left " + i);
                assertEquals(sample * rightGain, audio.pcmData.get(i + 1), 1, file + " right " + i);
            }
        } finally {
            tone.cleanup();
            audio.cleanup();
        }
    }

    @ParameterizedTest
    @CsvSource({"ogg, OggS", "mp3, ID3", "wav, RIFF", "flac, fLaC"})
    void refusesABrokenFile(String extension, String signature) throws IOException {
        byte[] broken = new byte[400];
        // wav gets "....WAVEfmt " after RIFF so more of the header matches; the rest of the 400
        // bytes stays zero.
        byte[] head = (signature + (extension.equals("wav") ? "....WAVEfmt " : "")).getBytes();
        System.arraycopy(head, 0, broken, 0, head.length);
        AudioDecoder decoder = AudioDecoderFactory.getDecoderForExtension(extension);

        // Only an IOException passes; any other exception type fails the test.
        assertThrows(IOException.class, () -> decoder.decode(broken, "broken." + extension));
    }
}
