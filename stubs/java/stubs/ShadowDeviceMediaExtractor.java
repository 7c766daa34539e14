/*
 * Computes sample times and seek positions from the byte read position of the selected PCM track,
 * reading the shadow's private fields by name.
 */
package stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the device's media extractor where Robolectric's ShadowMediaExtractor, which serves
 * the 16-bit PCM tracks tests add, lacks what the device does: readSampleData leaves the buffer's
 * position at the offset and its limit after the sample (as since API 21), getSampleTime gives the
 * time of the next sample (-1 at the end) and seekTo moves to a time. The rest is the shadow's.
 */
@Implements(MediaExtractor.class)
public class ShadowDeviceMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        // The device writes from the offset up to the capacity, whatever the limit.
        byteBuf.limit(byteBuf.capacity());
        byteBuf.position(offset);
        int size = super.readSampleData(byteBuf, offset);
        if (size >= 0) {
            byteBuf.limit(offset + size);
            byteBuf.position(offset);
        }
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        if (track < 0 || positions[track] >= length(track)) {
            return -1;
        }
        return positions[track] / frameBytes(track) * 1000000L / rate(track);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
        int[] positions = ReflectionHelpers.getField(this, "trackSampleReadPositions");
        if (track >= 0) {
            long frame = Math.max(0, timeUs) * rate(track) / 1000000L;
            positions[track] = (int) Math.min(length(track), frame * frameBytes(track));
        }
    }

    private int length(int track) {
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] data = ReflectionHelpers.getField(tracks.get(track), "sampleData");
        return data.length;
    }

    private int frameBytes(int track) {
        return getTrackFormat(track).getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
    }

    private int rate(int track) {
        return getTrackFormat(track).getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }
}
