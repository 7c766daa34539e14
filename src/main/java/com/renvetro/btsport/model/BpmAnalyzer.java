/*
 * Estimates the tempo of a library track by streaming its 16-bit PCM into native analysis calls.
 * analyzeBpm first runs canAnalyze, which checks that the file opens, prepares, has a matching
 * decoder and could be played back. It then reopens the file and picks a path: WAV data is read
 * straight from the extractor, while other formats go through a MediaCodec decoder. Both paths
 * feed a SampleBuffer that keeps one channel, collects up to 2 MiB and hands it to the native
 * analyzer, whose latest positive result becomes the BPM; caught failures, or a timed-out run with
 * under 10 seconds analysed, give -1.
 */
package com.renvetro.btsport.model;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class BpmAnalyzer {

    /**
     * Decoding path for non-WAV files. It ends on end of stream, on a sample past 60 s, after 30 s
     * of wall time, or on the eleventh output try-again in a row.
     */
    private int BpmAnalyzeExtractorFrames(MediaExtractor ext) throws IOException {
        // Track 0 is read here; analyzeBpm has already selected it on the extractor.
        MediaFormat mediaFormat = ext.getTrackFormat(0);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        // findCodecForMime throws when no decoder matches, so that exception reaches analyzeBpm's
        // catch and the result stays -1.
        MediaCodecInfo codecInfo = findCodecForMime(mime);
        if (codecInfo == null) {
            return -1;
        }

        MediaCodec dec = MediaCodec.createByCodecName(codecInfo.getName());
        dec.configure(mediaFormat, null, null, 0);
        dec.start();

        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        // Before Lollipop the buffer arrays are fetched once and indexed below by the dequeued
        // indexes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers = dec.getInputBuffers();
            codecOutputBuffers = dec.getOutputBuffers();
        }

        SampleBuffer sb = new SampleBuffer();
        sb.init(sampleRate, channelCount);
        boolean done = false;

        // The 30-second limit is wall time counted from this point and checked at the top of each
        // pass.
        long timeout = TimeUnit.SECONDS.toMillis(30);
        final long endTime = SystemClock.elapsedRealtime() + timeout;
        boolean timedOut = false;

        int outRetry = 0;

        while (!done) {
            if (endTime <= SystemClock.elapsedRealtime()) {
                done = true;
                timedOut = true;
                continue;
            }
            // Feed more data to the decoder.
            int inputBufIndex = dec.dequeueInputBuffer(5000);
            // If the 5000 µs wait yields no input buffer, this pass skips feeding and goes
            // straight to draining output.
            if (inputBufIndex >= 0) {

                ByteBuffer dstBuf;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dstBuf = dec.getInputBuffer(inputBufIndex);
                } else {
                    dstBuf = codecInputBuffers[inputBufIndex];
                }

                int sampleSize = ext.readSampleData(dstBuf, 0);
                long presentationTimeUs = 0;

                // A negative size means end of stream: an empty buffer flagged END_OF_STREAM is
                // queued and the loop is marked done.
                if (sampleSize < 0) {
                    done = true;
                    sampleSize = 0;
                } else {
                    presentationTimeUs = ext.getSampleTime();
                }
                dec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, done ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                // Presentation times are in microseconds, so 60,000,000 stops feeding past the
                // first 60 seconds; once done is set, the loop ends after this pass's single
                // output dequeue.
                if (presentationTimeUs > 60000000L) {
                    done = true;
                }

                if (!done) {
                    ext.advance();
                }

            }
            // Get the decoded sample:
            //
            MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
            // Each pass drains at most one output buffer, waiting up to 5000 µs.
            int outputBufIndex = dec.dequeueOutputBuffer(outInfo, 5000);
            if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The new format is read but not applied; SampleBuffer keeps the rate and channel
                // count of the track format and assumes 16-bit samples.
                dec.getOutputFormat();
            } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The counter is reset by each output, so eleven try-again results in a row end the
                // loop.
                if(outRetry == 10) {
                    done = true;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                outRetry++;
            } else if (outputBufIndex >= 0) {
                // We got output:
                //
                outRetry = 0;
                // append reads by absolute index from 0, so it takes the buffer's bytes whatever
                // position the bulk get above left behind.
                if (outInfo.size > 0) {
                    ByteBuffer outBuf;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outBuf = dec.getOutputBuffer(outputBufIndex);
                    } else {
                        outBuf = codecOutputBuffers[outputBufIndex];
                    }

                    byte[] chunk = new byte[outInfo.size];
                    outBuf.get(chunk); // Read the buffer all at once
                    sb.append(outBuf, outInfo.size);
                    outBuf.clear();
                }
                // Every dequeued buffer, empty or not, is handed back so the codec can reuse it.
                dec.releaseOutputBuffer(outputBufIndex, false);
            }
        }

        dec.stop();
        dec.release();
        int ret = sb.flushBpm();
        // A timed-out run counts only when at least 10 seconds of audio gave a positive result,
        // e.g. 5 s analysed at timeout returns -1; a run that did not time out returns whatever
        // flushBpm gave, possibly -1.
        if (timedOut && sb.getDurationSeconds() < 10) {
            return -1;
        }
        else {
            return ret;
        }
    }

    /**
     * Returns the first decoder (encoders are skipped) that lists the MIME type, compared
     * case-insensitively; Lollipop and later walk the ALL_CODECS list, older versions the indexed
     * legacy API. When nothing matches, including for a null mime, it throws
     * IllegalArgumentException.
     */
    public static MediaCodecInfo findCodecForMime(String mime) {
        int numCodecs;
        MediaCodecInfo codecInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            MediaCodecInfo[] codecInfos = list.getCodecInfos();
            numCodecs = codecInfos.length;
            for (int i = 0; i < numCodecs; i++) {
                codecInfo = codecInfos[i];
                if (!codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equalsIgnoreCase(mime)) {
                            return codecInfo;
                        }
                    }
                }
            }
            throw new IllegalArgumentException();
        } else {
            numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (!codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        if (types[j].equalsIgnoreCase(mime)) {
                            return codecInfo;
                        }
                    }
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Holder-class singleton: the instance is built on the first getInstance call, and JVM class
     * initialisation makes that happen once.
     */
    public static BpmAnalyzer getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        private static final BpmAnalyzer instance = new BpmAnalyzer();
    }

    /**
     * Called at the start of every analysis through SampleBuffer.init.
     */
    public native void BpmAnalyzeInit();

    /**
     * flush always passes one channel, the byte count as input_samples and is_end true, and takes
     * any positive result as the BPM.
     */
    public native int BpmAnalyzeInt8x2(byte[] input, int input_samples, int channels, int sample_rate, boolean is_end);

    /**
     * Collects one channel of 16-bit samples in a 2 MiB heap buffer and sends them to the native
     * analyzer when the buffer is full and at the end. At two bytes per sample, 2 MiB holds
     * 1,048,576 samples, about 23.8 s at 44,100 Hz.
     */
    private class SampleBuffer {
        private ByteBuffer buffer;
        private int sampleRate;
        private int channels;
        private int bpm;
        /**
         * Samples covered by flushes that returned a positive result; getDurationSeconds divides
         * this by the sample rate.
         */
        private int frameCount;

        /**
         * bpm stays -1 until a flush returns a positive value, and each later positive value
         * replaces it.
         */
        private int flushBpm() {
            if (buffer.position() > 0) {
                flush();
            }
            return bpm;
        }

        /**
         * Must run before append: it resets the native analyzer and sets bpm to -1, the no-result
         * value.
         */
        private void init(int sampleRate, int channelCount) {
            BpmAnalyzeInit();
            this.sampleRate = sampleRate;
            channels = channelCount;
            buffer = ByteBuffer.allocate(1024 * 1024 * 2);
            bpm = -1;
        }

        // Keeps the first 16-bit sample of every frame
        private void append(ByteBuffer src, int size) {
            // For 16-bit data the bytes kept equal size / channels; e.g. stereo, 4096 bytes is
            // 1024 frames and 2048 bytes kept. If they would not fit, the buffer is flushed first.
            int samples = size / channels;
            if (buffer.position() + samples > 1024 * 1024 * 2) {
                flush();
            }
            int frameSize = channels * 2;
            int frames = size / frameSize;
            int srcPos = 0;
            // Bytes 0 and 1 of each frame, the first channel's sample, are copied in source byte
            // order; a trailing partial frame is dropped.
            for (int i = 0; i < frames; i++) {
                buffer.put(src.get(srcPos));
                buffer.put(src.get(srcPos + 1));
                srcPos += frameSize;
            }
        }

        private void flush() {
            // Copies the bytes written so far; clear then readies the buffer for the next batch.
            byte[] array = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(array);
            buffer.clear();
            int rc = BpmAnalyzeInt8x2(array, array.length, 1, sampleRate, true);
            if (rc > 0) {
                // array.length / 2 converts bytes to 16-bit samples; flushes without a positive
                // result add no duration.
                frameCount += array.length / 2;
                bpm = rc;
            }
        }

        private double getDurationSeconds() {
            return ((double) frameCount / sampleRate);
        }
    }


    /**
     * Checks, without decoding, that the track could be analysed: a non-empty, non-DSD path, a
     * content URI that opens, a MediaPlayer that prepares, a track 0 with sample rate and channel
     * count, a matching decoder and an AudioTrack that can be built. Any exception leaves false,
     * and every object is released before returning.
     */
    public static boolean canAnalyze(Context context, TrackRow trackRow) {
        String filePath = trackRow.filePath;
        if(TextUtils.isEmpty(filePath))
            return false;
        if (AudioDataManager.isDsdFile(filePath)) {
            return false;
        }

        ParcelFileDescriptor fdesc = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaExtractor extractor = new MediaExtractor();
        MediaPlayer mp = new MediaPlayer();
        AudioTrack audioTrack = null;

        boolean result = false;

        try
        {
            fdesc = context.getContentResolver().openFileDescriptor(trackRow.getContentUri(), "r");
            FileDescriptor mfd = fdesc.getFileDescriptor();
            mp.setDataSource(mfd);
            mp.prepare();
            extractor.setDataSource(mfd);
            // Use the first track:
            extractor.selectTrack(0);
            MediaFormat mediaFormat = extractor.getTrackFormat(0);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            final int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            final int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            final int channelConfig;
            // Any channel count other than one is treated as stereo for the buffer-size query and
            // the AudioTrack.
            if (channelCount == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            }

            final int bufferSize = AudioTrack.getMinBufferSize(
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);

            retriever.setDataSource(mfd);
            String bitRateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A missing bitrate gives 0, which selects 16-bit encoding below.
            final double bitRate = bitRateText == null ? 0 : Double.valueOf(bitRateText);

            MediaCodecInfo codecInfo = findCodecForMime(mime);
            if (codecInfo != null) {
                // Only checks that a decoder can be created
                MediaCodec dec = MediaCodec.createByCodecName(codecInfo.getName());
                dec.release();

                // Bits per sample from the stream bitrate: 64,000 bit/s at 8,000 Hz mono gives 8
                // and picks 8-bit, while 1,411,200 at 44,100 Hz stereo gives 16.
                final boolean is8bit = (long)(bitRate / sampleRate / channelCount) == 8;

                final int encoding;
                if (is8bit) {
                    encoding = AudioFormat.ENCODING_PCM_8BIT;
                } else {
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                }

                // Building the AudioTrack is the last check; result becomes true only if it
                // returns without throwing.
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channelConfig,
                        encoding,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
                result = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Clean-up runs after success and failure alike, since the catch above takes every
        // Exception.
        try {
            retriever.release();
        } catch (IOException e) {}
        extractor.release();
        mp.release();
        if (audioTrack != null) {
            audioTrack.release();
        }
        if(fdesc != null) {
            try {
                fdesc.close();
            } catch (IOException e) {}
        }
        return result;
    }

    /**
     * WAV path: the codec is started only to learn an input buffer's capacity, and samples are
     * read straight from the extractor as PCM without decoding.
     */
    private int BpmAnalyzeExtractorFramesInput(MediaExtractor ext) throws IOException {
        MediaFormat mediaFormat = ext.getTrackFormat(0);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        MediaCodecInfo codecInfo = findCodecForMime(mime);
        if (codecInfo == null) {
            return -1;
        }

        MediaCodec dec = MediaCodec.createByCodecName(codecInfo.getName());
        dec.configure(mediaFormat, null, null, 0);
        dec.start();

        ByteBuffer dstBuf = null;

        SampleBuffer sb = new SampleBuffer();
        sb.init(sampleRate, channelCount);

        int dstBufSize = 0;
        boolean done = false;

        long timeout = TimeUnit.SECONDS.toMillis(30);
        final long endTime = SystemClock.elapsedRealtime() + timeout;
        boolean timedOut = false;

        int outRetry = 0;

        boolean isFirst = true;
        int typedata = 0;

        while (!done) {
            if (endTime <= SystemClock.elapsedRealtime()) {
                done = true;
                timedOut = true;
                continue;
            }

            // Use the size of a decoder input buffer for reading samples.
            //
            if (dstBufSize <= 0) {
                // dstBufSize is set once and never cleared, so after the first successful dequeue
                // every pass skips this block and reads from the extractor.
                int inputBufIndex = dec.dequeueInputBuffer(5000);
                if (inputBufIndex >= 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dstBuf = dec.getInputBuffer(inputBufIndex);
                    } else {
                        dstBuf = dec.getInputBuffers()[inputBufIndex];
                    }

                    dstBufSize = dstBuf.capacity();
                    isFirst = true;
                }
            }

            if(dstBufSize > 0) {
                ByteBuffer PCM24ByteBuf = null;
                // A fresh little-endian buffer of that capacity holds each read, so one pass reads
                // at most one input buffer's worth.
                ByteBuffer dstSendBuf = ByteBuffer.allocate(dstBufSize);
                dstSendBuf.order(ByteOrder.LITTLE_ENDIAN);

                int sampleSize = ext.readSampleData(dstSendBuf, 0);

                // A negative size ends the loop; unlike the decoder path there is no 60-second
                // cap, only the 30-second wall-time limit.
                if (sampleSize < 0) {
                    done = true;
                } else {
                    ext.advance();

                    if (isFirst) {
                        // Estimates bytes per sample from the first read: bytes per second, taking
                        // the extractor's time after advance as the read's duration, divided by
                        // rate and channels. E.g. 8192 bytes with next sample time 46,440 µs at
                        // 44,100 Hz stereo gives 2.0, so typedata is 16; a non-positive estimate
                        // defaults to 16.
                        double bitrate = sampleSize * 1000000.0 / ext.getSampleTime() / sampleRate / channelCount;
                        bitrate = Math.round(bitrate);
                        typedata = (bitrate > 0) ? (int) bitrate * 8 : 16;

                        isFirst = false;
                    }

                    // Change PCM 24Bit --> 16Bit (Remove a data byte for 8Bit)
                    if (typedata == 24) {
                        // Create new buffer.
                        int dstsize = sampleSize * 2 / 3;
                        // Each 3-byte sample shrinks to 2 bytes, so 6144 bytes become 4096.
                        PCM24ByteBuf = ByteBuffer.allocate(dstsize);

                        int srcpos  = 0;

                        // 24Bit --> 16Bit.
                        while(true) {
                            if(srcpos >= sampleSize) {
                                break;
                            }
                            // Bytes 1 and 2 are the two high bytes of a little-endian 24-bit
                            // sample; byte 0, the least significant, is dropped, leaving a 16-bit
                            // sample.
                            byte srcbt = dstSendBuf.get(srcpos + 1);
                            PCM24ByteBuf.put(srcbt);

                            srcbt = dstSendBuf.get(srcpos + 2);
                            PCM24ByteBuf.put(srcbt);

                            srcpos += 3;
                        }
                        PCM24ByteBuf.position(0);
                        dstSendBuf.clear();
                        dstSendBuf = PCM24ByteBuf;
                        sampleSize = dstsize;
                    }
                    // Data of any other depth passes unchanged, and append treats each pair of
                    // bytes as one 16-bit sample.
                    sb.append(dstSendBuf, sampleSize);
                }
            } else {
                // Reached only before the first input buffer arrives; outRetry is never reset, so
                // eleven misses, about a second of sleeps plus waits, end the loop.
                if (outRetry == 10) {
                    done = true;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                outRetry++;
            }
        }
        dec.stop();
        dec.release();
        int ret = sb.flushBpm();
        if (timedOut && sb.getDurationSeconds() < 10) {
            return -1;
        }
        else {
            return ret;
        }
    }

    /**
     * Returns the BPM or -1. canAnalyze opens and closes the file itself, so it is opened again
     * here, and the WAV check uses the path and the retriever's MIME type to choose the
     * extractor-only path or the decoder path.
     */
    public int analyzeBpm(Context context, TrackRow trackRow) throws IOException {
        String filePath = trackRow.filePath;
        ParcelFileDescriptor fdesc = null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        MediaExtractor extractor = new MediaExtractor();
        MediaPlayer mp = new MediaPlayer();

        int ret = -1;

        try
        {
            if(canAnalyze(context, trackRow)) {
                fdesc = context.getContentResolver().openFileDescriptor(trackRow.getContentUri(), "r");
                FileDescriptor mfd = fdesc.getFileDescriptor();
                extractor.setDataSource(mfd);
                // Use the first track.
                //
                extractor.selectTrack(0);

                retriever.setDataSource(mfd);
                String fType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                if(AudioDataManager.isWavFile(filePath, fType)) {
                    ret = BpmAnalyzeExtractorFramesInput(extractor);
                } else {
                    ret = BpmAnalyzeExtractorFrames(extractor);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // retriever.release sits outside the try, so an IOException from it leaves through the
        // throws clause instead of being caught.
        retriever.release();
        extractor.release();
        mp.release();
        if(fdesc != null) {
            try {
                fdesc.close();
            } catch (IOException e) {}
        }
        return ret;
    }

}
