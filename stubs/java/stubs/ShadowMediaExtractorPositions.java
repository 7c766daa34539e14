package stubs;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.nio.ByteBuffer;

/**
 * Replaces, for the device's media extractor, how Robolectric's ShadowMediaExtractor leaves the
 * buffer after readSampleData: the device (API 21 and later) writes the sample at the given
 * offset and sets the buffer's position to that offset and its limit to the end of the data just
 * read, where the shadow puts it at the current position and leaves the position after it. The
 * rest is Robolectric's shadow.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractorPositions extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
        buffer.limit(buffer.capacity());
        buffer.position(offset);
        int size = super.readSampleData(buffer, offset);
        if (size >= 0) {
            buffer.position(offset);
            buffer.limit(offset + size);
        }
        return size;
    }
}
