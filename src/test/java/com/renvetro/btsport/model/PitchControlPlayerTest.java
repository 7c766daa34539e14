/*
 * Tests PitchControlPlayer's tempo change end to end and its conversion routine directly. The
 * first two tests build a track with AudioDevice and tap every byte written to any shadow
 * AudioTrack into played. They play the track through play() and measure the output: length
 * against tempo, click spacing and tone frequency, or exact length. The last test calls
 * PitchConvertInt16 through convert() and checks that player-sized chunks give the same bytes as
 * one call on the whole signal. play clears states and played before each run, because the
 * listener and the audio tap fill them while the test polls.
 */
package com.renvetro.btsport.model;

import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;

import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.library.TrackRow;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PitchControlPlayerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The player's callbacks add to it while waitFor polls it, hence the synchronized list.
     */
    private final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * The audio tap writes into it under its own lock; play returns a copy once playback has
     * ended.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();


    /** Plays the track at {@code tempo} to its end; returns the 16-bit stereo bytes the AudioTrack got. */
    private byte[] play(TrackRow track, double tempo) {
        states.clear();
        played.reset();
        // State changes and error codes both go into states.
        PitchControlPlayer player = new PitchControlPlayer(new PitchControlPlayer.Listener() {
            public void onSeekComplete(PitchControlPlayer p) {}
            public void onStateChanged(PitchControlPlayer p, int state) { states.add(state); }
            public void onProgress(PitchControlPlayer p, long a, long b, long c, long d) {}
            public void onError(PitchControlPlayer p, int errorCode) { states.add(errorCode); }
        }, null);
        player.load(AppHost.app(), track);
        // Waits up to 5 s for state 1 before the tempo is set and playback starts; the list's
        // contents form the failure message.
        assertTrue(states.toString(), AppHost.waitFor(() -> states.contains(1), 5000));
        player.setTempo(tempo);
        player.play();
        // State 2 must follow within 20 s. Only then is close called and the collected bytes
        // returned.
        assertTrue(states.toString(), AppHost.waitFor(() -> states.contains(2), 20000));
        player.close();
        player.quit();
        return played.toByteArray();
    }

    /** Start frames of the clicks: loud after at least 0.2 s of quiet, left channel. */
    private static List<Integer> clickStarts(byte[] pcm) {
        List<Integer> starts = new ArrayList<>();
        int quiet = 0;
        // Each frame is 4 bytes: 16-bit little-endian left sample, then right; only the left is
        // read.
        for (int i = 0; i + 3 < pcm.length; i += 4) {
            // The cast to short takes the low 16 bits, so the sign of the high byte gives a signed
            // sample from -32768 to 32767.
            int v = Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            if (v > 4000) {
                // RATE / 5 frames is 0.2 s. Loud frames inside one click keep resetting quiet, so
                // a click is counted once, at its first loud frame.
                if (quiet > AudioDevice.RATE / 5) {
                    // Converts the byte offset to a frame index.
                    starts.add(i / 4);
                }
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return starts;
    }

    /** Sign changes of the left channel in the 10 ms after frame {@code from}. */
    private static int crossings(byte[] pcm, int from) {
        int n = 0;
        short last = 0;
        // RATE / 100 frames is 10 ms. A 1 kHz tone has 10 periods there, so 20 sign changes. The
        // frames from from to from + RATE / 100 must lie inside pcm.
        for (int f = from; f < from + AudioDevice.RATE / 100; f++) {
            short v = (short) ((pcm[4 * f] & 0xff) | (pcm[4 * f + 1] << 8));
            if (v != 0 && last != 0 && (v < 0) != (last < 0)) {
                n++;
            }
            // Zero samples are skipped and do not update last, so a wave passing through exactly 0
            // still counts one change.
            if (v != 0) {
                last = v;
            }
        }
        return n;
    }

    @Test
    public void playsATrackFasterAndSlowerWithoutChangingItsPitch() throws Exception {
        AppHost.mediaLibrary();
        AudioDevice.install();
        AppHost.grantStorageAndLocation();
        int seconds = 10;
        TrackRow clicks = AudioDevice.mediaRow(AudioDevice.addRawTrack(dir.getRoot(), "Clicks", 120, seconds));
        // Input size in bytes: RATE frames per second, 4 bytes per frame, for 10 s.
        int in = AudioDevice.RATE * 4 * seconds;
        ShadowAudioTrack.OnAudioDataWrittenListener tap = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(tap);
        try {
            for (double tempo : new double[] { 1.25, 0.8 }) {
                byte[] out = play(clicks, tempo);
                // At 1.25 the output should be in / 1.25, 80% of the input bytes. At 0.8 it should
                // be 125%. Either may be off by 3% of that length.
                assertEquals("tempo " + tempo, in / tempo, out.length, in / tempo * 0.03);
                List<Integer> starts = clickStarts(out);
                // 120 BPM for 10 s gives 20 clicks; two may be lost at the ends.
                assertTrue(starts.toString(), starts.size() >= seconds * 2 - 2);
                // A beat at 120 BPM is 0.5 s of frames, divided by tempo: 0.4 s at 1.25 and 0.625
                // s at 0.8.
                int beat = (int) (AudioDevice.RATE * 0.5 / tempo);
                // Starts at 2 and stops before the last click, so the first interval and the final
                // click, which may be cut off, are not checked.
                for (int i = 2; i < starts.size() - 1; i++) {
                    assertEquals("beats follow the tempo: " + starts, beat, starts.get(i) - starts.get(i - 1), AudioDevice.RATE * 0.03);
                    assertEquals("1 kHz stays 1 kHz", 20, crossings(out, starts.get(i)), 2);
                }
            }
        } finally {
            // The listener is registered on ShadowAudioTrack statically, so it is removed even
            // when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(tap);
        }
    }

    @Test
    public void aTrackWithoutBitrateFromADecoderThatHoldsOutputBackPlaysWhole() throws Exception {
        AppHost.mediaLibrary();
        AudioDevice.install();
        AppHost.grantStorageAndLocation();
        // answers every other packet with nothing and the next with both, and gives what it holds at
        // end of stream
        ByteBuffer held = ByteBuffer.allocate(8192);
        ShadowMediaCodec.addDecoder(AudioDevice.DECODER, new ShadowMediaCodec.CodecConfig(8192, 16384, (in, out) -> {
            // An empty input with data held, as at end of stream, takes the else branch and emits
            // what is held.
            if (held.position() == 0 && in.hasRemaining()) {
                held.put(in);
            } else {
                held.flip();
                out.put(held).put(in);
                held.clear();
            }
        }));
        File file = AudioDevice.addRawTrack(dir.getRoot(), "Held", 120, 3);
        // Nulls the bitrate for this file only.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()), MediaMetadataRetriever.METADATA_KEY_BITRATE, null);
        TrackRow track = AudioDevice.mediaRow(file);
        ShadowAudioTrack.OnAudioDataWrittenListener tap = (AudioTrack t, byte[] data, android.media.AudioFormat f) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(tap);
        try {
            // At tempo 1.0 every one of the 3 s of frames must arrive: exactly RATE * 4 * 3 bytes,
            // with nothing lost in the held buffer.
            assertEquals(AudioDevice.RATE * 4 * 3, play(track, 1.0).length);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(tap);
        }
    }

    /**
     * Converts {@code signal} in calls of {@code chunk} input bytes into {@code outSize} output
     * bytes, as AudioOutput.writeInput does: output without its unused tail, and the unconsumed
     * input tail kept at the start of the next call's input, in one input array (one stream).
     */
    private static byte[] convert(PitchControlPlayer p, byte[] signal, int chunk, int outSize, double tempo) {
        // One input array is reused. Its first pending bytes are the tail carried over from the
        // previous call.
        byte[] in = new byte[chunk];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pending = 0;
        for (int pos = 0; pos < signal.length; ) {
            // Tops the array up to chunk bytes, or to what is left of the signal.
            int n = Math.min(chunk - pending, signal.length - pos);
            System.arraycopy(signal, pos, in, pending, n);
            pos += n;
            int length = pending + n;
            byte[] o = new byte[outSize];
            java.util.Arrays.fill(o, (byte) 0x55); // unwritten output must not be taken
            // The result packs two frame counts: r / 65536 is unused output frames, r % 65536 is
            // unconsumed input frames. For r = 3 * 65536 + 10, the last 12 output bytes are
            // dropped and the last 40 input bytes are carried over.
            int r = p.PitchConvertInt16(in, length, o, outSize, 16000, tempo);
            pending = (r % 65536) * 4;
            out.write(o, 0, outSize - (r / 65536) * 4);
            // Moves the unconsumed tail to the front. Input still pending after the last call is
            // never converted.
            System.arraycopy(in, length - pending, in, 0, pending);
        }
        return out.toByteArray();
    }

    @Test
    public void leftoversAreTheUnusedOutputAndTheUnconsumedInputTail() {
        PitchControlPlayer p = new PitchControlPlayer(null, null);
        // 4 s of a tone at 16 kHz, where the hop steps (320 frames * tempo) are exact in floating
        // point, so the output cannot depend on where the input is cut
        byte[] tone = new byte[16000 * 4 * 4];
        for (int f = 0; f < tone.length / 4; f++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * f / 16000));
            tone[4 * f] = tone[4 * f + 2] = (byte) v;
            tone[4 * f + 1] = tone[4 * f + 3] = (byte) (v >> 8);
        }
        for (double tempo : new double[] { 1.25, 0.8 }) {
            // the player's sizes: 8192 bytes in, about 8192 / tempo out
            byte[] chunked = convert(p, tone, 8192, (int) (8192 / tempo + 3) & -4, tempo);
            // One call on the whole tone, with room for every output frame plus 2000 spare frames.
            byte[] whole = convert(p, tone, tone.length, ((int) (tone.length / 4 / tempo) + 2000) * 4, tempo);
            assertEquals(tone.length / tempo, whole.length, tone.length * 0.03);
            // The chunked run may differ in length by up to two chunks, since its last pending
            // input is never converted.
            assertEquals(whole.length, chunked.length, 8192 * 2);
            int n = Math.min(whole.length, chunked.length);
            // The bytes both runs produced must be identical up to the shorter length.
            assertTrue("tempo " + tempo, java.util.Arrays.equals(java.util.Arrays.copyOf(whole, n), java.util.Arrays.copyOf(chunked, n)));
        }
        // Releases what the player holds once both tempos are done.
        p.quit();
    }
}
