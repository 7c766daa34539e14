/*
 * Plays one audio track at an adjustable tempo through a 16-bit AudioTrack. It decodes with
 * MediaExtractor and MediaCodec, or reads WAV PCM directly, and sends samples through the native
 * PitchConvertInt16 when tempo is not 1.0. Public methods only post messages to a private
 * HandlerThread, where handleWorkMessage dispatches on the current state, and each MSG_DECODE
 * posts the next one. Listener callbacks and progress polling run on callbackHandler. The order is
 * load, then setTempo if needed, then play, followed by pause, seek, stop or close, with quit last
 * to end the worker thread.
 */
package com.renvetro.btsport.model;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PitchControlPlayer {
    private static final int MSG_LOAD = 1;
    private static final int MSG_SET_TEMPO = 2;
    private static final int MSG_PLAY = 3;
    private static final int MSG_DECODE = 4;
    private static final int MSG_PAUSE = 5;
    private static final int MSG_SEEK = 6;
    private static final int MSG_END_OF_STREAM = 7;
    private static final int MSG_STOP = 8;
    private static final int MSG_CLOSE = 10;
    private static final int MSG_QUIT = 11;

    public static final int STATE_INIT = 0;
    public static final int STATE_PREPARED = 1;
    public static final int STATE_STOPPED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    private static final int ERROR_FAILED = -100;
    private static final String BUNDLE_KEY_CONTENT_URI = "BUNDLE_KEY_CONTENT_URI";
    private static final long PROGRESS_INTERVAL_MS = 100;

    private AudioOutput audio;
    private int bitDepth;
    private Handler callbackHandler;
    private Context context;
    private MediaCodec codec;
    private Uri contentUri;
    private MediaExtractor extractor;
    /**
     * Counts consecutive output dequeues that timed out in feedCodec; load and any other dequeue
     * result reset it to 0.
     */
    private int idleCount;
    /**
     * Set once end of stream has been queued to the codec, so feedCodec stops asking for input
     * buffers. seekTo, the end-of-stream flush and releaseResources clear it.
     */
    private boolean inputEnded;
    private Listener listener;
    /**
     * Only setState writes this, on the worker thread, but progressPoller also reads it on the
     * callback thread.
     */
    private int state;
    /**
     * When true, feedDecoder reads PCM straight from the extractor and the codec only supplies an
     * input buffer size.
     */
    private boolean pcmInput;
    private String sourcePath;
    private Handler workHandler;

    static {
        System.loadLibrary("analyze");
    }

    public interface Listener {
        void onSeekComplete(PitchControlPlayer player);
        void onStateChanged(PitchControlPlayer player, int state);
        void onProgress(PitchControlPlayer player, long currentMs, long totalMs, long elapsedMs, long progressMs);
        void onError(PitchControlPlayer player, int errorCode);
    }

    public PitchControlPlayer(Listener listener, Handler handler) {
        this.listener = listener;
        // new Handler() binds to the Looper of the constructing thread, so without a handler
        // argument the constructor must run on a thread that has one.
        this.callbackHandler = handler == null ? new Handler() : handler;

        HandlerThread workerThread = new HandlerThread("PitchControlPlayer thread");
        workerThread.start();

        workHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleWorkMessage(msg);
            }
        };
    }

    private static MediaCodecInfo findCodecInfo(String mime) {
        return BpmAnalyzer.findCodecForMime(mime);
    }

    private void postEmptyMessage(int what) {
        workHandler.sendEmptyMessageAtTime(what, SystemClock.uptimeMillis());
    }

    private void postMessage(Message msg) {
        workHandler.sendMessageAtTime(msg, SystemClock.uptimeMillis());
    }

    private void sendEmptyMessage(int what) {
        workHandler.sendEmptyMessage(what);
    }

    private void seekTo(long msec) {
        // Milliseconds become microseconds, so 30000 ms seeks to 30,000,000 us. The extractor
        // lands on a sync sample near that time, so flushTo gets the actual sample time, not the
        // requested one.
        extractor.seekTo(msec * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Flushing discards buffers queued from the old position. Clearing inputEnded lets input
        // resume after the stream had already ended.
        codec.flush();
        inputEnded = false;
        long sampleTime = extractor.getSampleTime();
        audio.flushTo(sampleTime);
    }

    // Private functions
    private void handleWorkMessage(Message msg) {
        // MSG_QUIT is honored in every state. Any other message that the current state's handler
        // does not know is dropped.
        if (msg.what == MSG_QUIT) {
            workHandler.getLooper().quit();
            workHandler = null;
        } else {
            try {
                if (state == STATE_INIT) {
                    handleLoad(msg);
                } else if (state == STATE_PREPARED) {
                    handlePrepared(msg);
                } else if (state == STATE_STOPPED) {
                    handleStopped(msg);
                } else if (state == STATE_PLAYING) {
                    handlePlaying(msg);
                } else if (state == STATE_PAUSED) {
                    handlePaused(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                releaseResources();
                notifyError(ERROR_FAILED);
                setState(STATE_INIT);
            }
        }
    }

    /**
     * The state changes at once on the worker thread, but the listener only hears about it later
     * through callbackHandler.
     */
    private void setState(final int nextState) {
        state = nextState;
        if (listener != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(PitchControlPlayer.this, nextState);
                }
            });
        }
    }

    /**
     * Only MSG_LOAD is accepted before a track is open. When opening fails, the state stays
     * STATE_INIT.
     */
    private void handleLoad(Message msg) {
        if (msg.what == MSG_LOAD) {
            sourcePath = (String) msg.obj;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                contentUri = bundle.getParcelable(BUNDLE_KEY_CONTENT_URI);
            }
            int result = openDecoder();
            // openDecoder has already reported a failure.
            if (result >= 0) {
                setState(STATE_PREPARED);
            }
        }
    }

    private void notifyError(final int errorCode) {
        if (listener != null) {
            if (callbackHandler == null) {
                listener.onError(PitchControlPlayer.this, errorCode);
            } else {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(PitchControlPlayer.this, errorCode);
                    }
                });
            }
        }
    }

    private void handlePrepared(Message msg) {
        if (msg.what == MSG_SET_TEMPO) {
            // Tempo is only accepted here, before play, because configure sizes the track buffer
            // from it and writeInput picks its path from it.
            audio.tempo = (double) msg.obj;
        } else if (msg.what == MSG_PLAY) {
            // configure builds and starts the AudioTrack and resets the counters, then decoding
            // and progress polling begin.
            audio.configure(audio.sampleRate);
            setState(STATE_PLAYING);
            sendEmptyMessage(MSG_DECODE);
            callbackHandler.postDelayed(progressPoller, PROGRESS_INTERVAL_MS);
        } else if (msg.what == MSG_CLOSE) {
            releaseResources();
            setState(STATE_INIT);
        }
    }

    private void handleStopped(Message msg) {
        if (msg.what == MSG_CLOSE) {
            releaseResources();
            setState(STATE_INIT);
        } else if (msg.what == MSG_PAUSE) {
            // Clearing drained lets a later MSG_PLAY in STATE_PAUSED restart the decode loop. This
            // is also the only way back to a state where MSG_SEEK is handled.
            audio.drained = false;
            setState(STATE_PAUSED);
        }
    }

    private void handlePlaying(Message msg) {
        if (msg.what == MSG_DECODE) {
            // feedDecoder returns true at end of input, or in feedCodec after too many output
            // timeouts, and that moves to MSG_END_OF_STREAM. Otherwise the loop posts itself
            // again, which is why pausing removes pending MSG_DECODE to halt it.
            if (feedDecoder()) {
                sendEmptyMessage(MSG_END_OF_STREAM);
            } else {
                sendEmptyMessage(MSG_DECODE);
            }
        } else if (msg.what == MSG_END_OF_STREAM) {
            // Writes the remaining bytes and arranges for stop() once the track has played them.
            audio.flushPending();
        } else if (msg.what == MSG_STOP) {
            setState(STATE_STOPPED);
        } else if (msg.what == MSG_PAUSE) {
            // Once the stream has drained there is nothing left to resume, so pause stops the
            // track and goes to STATE_STOPPED instead.
            if (audio.drained) {
                audio.stopTrack();
                setState(STATE_STOPPED);
            } else {
                workHandler.removeMessages(MSG_DECODE);
                setState(STATE_PAUSED);
            }
        }
    }

    /**
     * Runs on callbackHandler every PROGRESS_INTERVAL_MS while playing. It stops rescheduling
     * itself when state leaves STATE_PLAYING or when an exception is thrown, for example after
     * audio has been released.
     */
    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_PLAYING) {
                try {
                    // The result is in milliseconds, for example 44100 frames at
                    // 44100 Hz gives 1000. Multiplying by 1000L keeps the int frame count from
                    // overflowing.
                    final double progressMs = (double) (audio.getPosition() * 1000L) / audio.sampleRate;
                    if (progressMs > 0) {
                        if (state == STATE_PLAYING) {
                            // Multiplying the played output time by tempo gives the source
                            // position, and dividing the duration by tempo gives the playing
                            // length. At tempo 1.25 on a 200000 ms track, 8000 ms of output is
                            // reported as 10000 ms of source, with a playing length of 160000 ms.
                            final long progressAdjusted = (long) (progressMs * audio.tempo);
                            final long durationAdjusted = (long) (((double) audio.durationUs / 1000) / audio.tempo);
                            // The arguments are, in order, source position, source duration,
                            // played output time and tempo-adjusted duration.
                            listener.onProgress(PitchControlPlayer.this, progressAdjusted, audio.durationUs / 1000,
                                    (long) progressMs, durationAdjusted);
                        }
                    }
                    callbackHandler.postDelayed(progressPoller, PROGRESS_INTERVAL_MS);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Returns 0 with the extractor, codec and AudioOutput ready, or -1 after posting ERROR_FAILED.
     * It needs the context and content URI that load sets.
     */
    private int openDecoder() {
        int result = 0;
        ParcelFileDescriptor fd = null;
        try {
            fd = context.getContentResolver().openFileDescriptor(contentUri, "r");
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            meta.setDataSource(fileDescriptor);
            // The metadata MIME type and the source path decide whether the feedPcm path is used.
            pcmInput = AudioDataManager.isWavFile(sourcePath, meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            String bitrate = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            meta.release();

            audio = new AudioOutput();
            extractor = new MediaExtractor();
            extractor.setDataSource(fileDescriptor);
            // Only the first track of the file is played, and its format supplies the rate,
            // channels and duration.
            extractor.selectTrack(0);

            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            audio.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            audio.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            audio.durationUs = format.getLong(MediaFormat.KEY_DURATION);
            // Estimate the bits per sample from the bitrate.
            double bitRate = bitrate == null ? 0 : Double.valueOf(bitrate);
            // For example, 1411200 bps / 44100 Hz / 2 channels gives 16 bits. A missing bitrate
            // gives 0, which is read as 16 bits. A "bits-per-sample" entry in the format overrides
            // this estimate.
            bitDepth = (int)(bitRate/audio.sampleRate/audio.channelCount);
            if(format.containsKey("bits-per-sample")) {
                bitDepth = format.getInteger("bits-per-sample");
            }

            MediaCodecInfo info = findCodecInfo(mime);
            if (info == null) {
                // A missing codec goes through the same catch as any other failure.
                throw new RuntimeException();
            }

            // The codec is created and started for WAV input too, and feedPcm takes its input
            // buffer size from it.
            codec = MediaCodec.createByCodecName(info.getName());
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            result = -1;
        }

        // The descriptor is closed whether opening succeeded or not.
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException e) {
            }
        }

        if (result < 0) {
            notifyError(ERROR_FAILED);
        }

        return result;
    }

    private void handlePaused(Message msg) {
        if (msg.what == MSG_PLAY) {
            // Resumes the existing track and restarts decoding only if input has not drained yet.
            // Any pending poll is replaced by one after 10 ms, so only one poller runs.
            audio.playTrack();
            if (!audio.drained) {
                sendEmptyMessage(MSG_DECODE);
            }
            setState(STATE_PLAYING);
            callbackHandler.removeCallbacks(progressPoller);
            callbackHandler.postDelayed(progressPoller, 10);
        } else if (msg.what == MSG_STOP) {
            workHandler.removeMessages(MSG_DECODE);
            setState(STATE_STOPPED);
        } else if (msg.what == MSG_SEEK) {
            // Seeking is only handled while paused, and onSeekComplete is posted after the codec
            // and track are flushed.
            seekTo((Long) msg.obj);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSeekComplete(PitchControlPlayer.this);
                }
            });
        }
    }

    /**
     * The lock matches the one in stop() and pause(), which touch audio from caller threads, so
     * audio is not released while either of them uses it.
     */
    private void releaseResources() {
        sourcePath = null;
        synchronized (PitchControlPlayer.this) {
            if (audio != null) {
                audio.releaseTrack();
                audio = null;
            }
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
            inputEnded = false;
        }
    }

    private boolean feedDecoder() {
        if (pcmInput) {
            return feedPcm();
        }
        return feedCodec();
    }

    /**
     * Each call queues at most one input sample and takes at most one output buffer, waiting up to
     * 5 ms for each. At the extractor's end the decoder is given end of stream, and this returns
     * true once the decoder's last output has been taken.
     */
    private boolean feedCodec() {
        boolean finished = false;
        // After end of stream is queued, input is skipped and only output is drained. The value
        // 5000 is the timeout in microseconds.
        int index = inputEnded ? -1 : codec.dequeueInputBuffer(5000);
        if (index >= 0) {
            ByteBuffer input;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                input = codec.getInputBuffer(index);
            } else {
                input = codec.getInputBuffers()[index];
            }
            // A negative size means the extractor has no more samples, so an empty buffer flagged
            // end of stream is queued instead.
            int size = extractor.readSampleData(input, 0);
            if (size < 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
            } else {
                final long ptsUs = extractor.getSampleTime();
                codec.queueInputBuffer(index, 0, size, ptsUs, 0);
                extractor.advance();
            }
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        index = codec.dequeueOutputBuffer(info, 5000);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // The count is compared before it is incremented, so the eleventh consecutive timeout
            // reports ERROR_FAILED and ends the stream as if it had finished.
            if (idleCount++ == 10) {
                notifyError(ERROR_FAILED);
                return true;
            }
        } else {
            idleCount = 0;
        }

        if (index >= 0) {
            if (info.size > 0) {
                ByteBuffer output;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    output = codec.getOutputBuffer(index);
                } else {
                    output = codec.getOutputBuffers()[index];
                }
                int size = info.size;
                // The track is fixed at 16-bit PCM, so 24-bit output is narrowed: 6 bytes holding
                // two samples become 4.
                if(bitDepth == 24) {
                    // Keep the upper 16 bits of each 24-bit sample.
                    size = info.size * 2 / 3;
                    ByteBuffer cvtBuffer = ByteBuffer.allocate(size);
                    for (int i = 0; i < info.size; i += 3) {
                        cvtBuffer.put(output.get(i + 1));
                        cvtBuffer.put(output.get(i + 2));
                    }
                    cvtBuffer.position(0);
                    output.clear();
                    output = cvtBuffer;
                }
                audio.writeInput(output, size);
                output.clear();
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The flush lets a later play from the end queue end of stream again.
                codec.flush();
                inputEnded = false;
                finished = true;
            }
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The new format is read but not used; the track keeps the format chosen in configure.
            codec.getOutputFormat();
        }
        return finished;
    }

    // WAVの場合はMediaExtractorから直接PCMを読み出す
    private boolean feedPcm() {
        // configure clears inputCapacity, so the first call after play borrows one codec input
        // buffer to learn the chunk size and sizes the staging buffer from it. Until that
        // succeeds, each call returns false and is retried.
        int capacity = audio.inputCapacity;
        if (capacity <= 0) {
            int index = codec.dequeueInputBuffer(5000);
            if (index >= 0) {
                // Use the maximum size of input sample.
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = codec.getInputBuffer(index);
                } else {
                    buffer = codec.getInputBuffers()[index];
                }
                capacity = buffer.capacity();
                audio.inputCapacity = capacity;
                audio.needsBitDepth = true;
                audio.resizeBuffer(capacity);
            }
        }
        if (capacity <= 0) {
            return false;
        }

        ByteBuffer mInputBuffer = ByteBuffer.allocate(capacity);
        mInputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int size = extractor.readSampleData(mInputBuffer, 0);
        // Running out of extractor samples is the only case that returns true.
        if (size < 0) {
            return true;
        }
        extractor.advance();

        if (audio.needsBitDepth) {
            // After advance, getSampleTime is the next sample's time, so this gives bytes per
            // second divided by rate and channels, which is bytes per sample. For example, 4096
            // bytes with the next sample at 23220 us at 44100 Hz stereo gives about 2.0, so 16
            // bits.
            double rawBitrate = size * 1000000.0 / extractor.getSampleTime()
                    / audio.sampleRate / audio.channelCount;
            double bytesPerSample = Math.round(rawBitrate);
            bitDepth = (bytesPerSample > 0) ? ((int) bytesPerSample * 8) : 16;
            audio.needsBitDepth = false;
        }

        // Same narrowing as in feedCodec: the upper two bytes of each little-endian 24-bit sample
        // are kept.
        if(bitDepth == 24) {
            int bytes = size * 2 / 3;
            ByteBuffer cvtBuffer = ByteBuffer.allocate(bytes);
            for(int i=0; i < size; i += 3) {
                cvtBuffer.put(mInputBuffer.get(i + 1));
                cvtBuffer.put(mInputBuffer.get(i + 2));
            }
            cvtBuffer.position(0);
            mInputBuffer.clear();
            mInputBuffer = cvtBuffer;
            size = bytes;
        }

        audio.writeInput(mInputBuffer, size);
        return false;
    }

    /**
     * Converts inBytes of 16-bit PCM for the given rate and tempo into outBytes. A positive result
     * packs two counts of 4-byte units: unused input in the low 16 bits and unfilled output above
     * them, which writeInput unpacks.
     */
    public native int PitchConvertInt16(byte[] inBytes,int inBytesLen, byte[] outBytes, int outBytesLen, int samplingrate, double tempo);

    /**
     * Returns -1 until a track is loaded; otherwise the source duration, not adjusted for tempo.
     */
    public long getDuration() {
        if (audio == null) {
            return -1;
        }
        return audio.durationUs / 1000;
    }

    /**
     * Only takes effect in STATE_PREPARED; at any other time the message is dropped.
     */
    public void setTempo(double tempo) {
        postMessage(workHandler.obtainMessage(MSG_SET_TEMPO, tempo));
    }

    /**
     * Only takes effect in STATE_PAUSED.
     */
    public void seek(long msec) {
        postMessage(workHandler.obtainMessage(MSG_SEEK, msec));
    }

    /**
     * The context is stored on the calling thread and used by openDecoder on the worker. The file
     * path and content URI travel in the message.
     */
    public void load(Context context, TrackRow track) {
        this.context = context;
        idleCount = 0;
        Message msg = workHandler.obtainMessage(MSG_LOAD, track.filePath);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_KEY_CONTENT_URI, track.getContentUri());
        msg.setData(bundle);
        postMessage(msg);
    }

    public void play() {
        postEmptyMessage(MSG_PLAY);
    }

    /**
     * The track stops at once under the lock, and the state changes when the worker handles
     * MSG_STOP. flushPending and the end marker also call this when playback ends.
     */
    public void stop() {
        synchronized (PitchControlPlayer.this) {
            if (audio != null) {
                audio.stopTrack();
            }
        }
        postEmptyMessage(MSG_STOP);
    }

    /**
     * Pausing the track directly silences it before the worker gets to MSG_PAUSE.
     */
    public void pause() {
        synchronized (PitchControlPlayer.this) {
            if (audio != null) {
                audio.pauseTrack();
            }
        }
        postEmptyMessage(MSG_PAUSE);
    }

    public void close() {
        postEmptyMessage(MSG_CLOSE);
    }

    public void quit() {
        postEmptyMessage(MSG_QUIT);
    }

    /**
     * Keeps the output format, the AudioTrack and the staging buffer for tempo conversion.
     * writeInput advances writtenFrames by the source frames it converts or drains, and writeBytes
     * advances playedFrames by the frames handed to track.write. drainExcess compares these two
     * counts.
     */
    private class AudioOutput {
        private int sampleRate;
        private int channelCount;
        private long durationUs;
        private double tempo = 1.0;
        private byte[] buffer;
        private int bufferSize;
        private AudioTrack track;
        private int channelMask;

        /**
         * Added to the track head position so that getPosition reports the source position after a
         * seek.
         */
        private int headOffset;
        private int writtenFrames;
        private int playedFrames;

        /**
         * Chunk size learned from the codec in feedPcm; 0 means it is not known yet.
         */
        private int inputCapacity;
        private boolean needsBitDepth;

        /**
         * Set by flushPending once all input has been written, and checked by pause and play to
         * decide whether decoding still runs.
         */
        private boolean drained;

        private int pendingBytes;

        private AudioTrack createTrack() {
            final AudioTrack track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
            // When the marker set by flushPending is reached, the outer stop() ends playback and
            // moves the player to STATE_STOPPED.
            track.setPlaybackPositionUpdateListener(
                    new AudioTrack.OnPlaybackPositionUpdateListener() {
                        @Override
                        public void onMarkerReached(AudioTrack track) {
                            stop();
                        }

                        @Override
                        public void onPeriodicNotification(AudioTrack track) {
                        }
                    });
            return track;
        }

        /**
         * Called from the MSG_PLAY handler with its own sampleRate, so its main work is resetting
         * the counters and building a new track.
         */
        private void configure(int sampleRate) {
            this.sampleRate = sampleRate;
            pendingBytes = 0;
            playedFrames = 0;
            writtenFrames = 0;
            inputCapacity = 0;
            channelMask = (channelCount == 1)
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

            // encoding = ENCODING_PCM_16BIT
            int minSize = AudioTrack.getMinBufferSize(
                    sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // With a tempo change, the buffer holds at least a quarter second: 44100 Hz stereo
            // gives 44100 bytes.
            if (tempo == 1.0) {
                bufferSize = minSize;
            } else {
                bufferSize = Math.max(minSize,
                        sampleRate * channelCount * 2 / 4); // 0.25sec buffer.
            }
            // Rounds up to a multiple of 16, so 3528 becomes 3536. The staging buffer is twice
            // this size.
            bufferSize = (bufferSize + 15) & -16;
            buffer = new byte[bufferSize * 2];
            track = createTrack();
            track.play();
        }

        /**
         * Audio queued from the old position is discarded, and headOffset is set so getPosition
         * reports the seek target. 30,000,000 us at 44100 Hz is frame 1,323,000, so with the head
         * at 500,000 the offset is 823,000.
         */
        private void flushTo(long timeUs) {
            if (track != null) {
                track.flush();
                headOffset = (int) ((timeUs * sampleRate / 1000000L)
                        - track.getPlaybackHeadPosition());
                playedFrames = track.getPlaybackHeadPosition();
            }
        }

        /**
         * At tempo 1.0 the bytes go straight to the track. Otherwise they collect in buffer until
         * it is full, the whole buffer is converted, and the unconsumed tail plus the rest of the
         * input wait for the next call. drainExcess may pass unconverted frames to keep the ratio
         * at tempo.
         */
        private void writeInput(ByteBuffer inBuffer, int length) {
            if (tempo == 1.0) {
                byte[] bytes = new byte[length];
                inBuffer.get(bytes, 0, length);
                writeBytes(bytes, bytes.length);
            } else {
                byte[] bytes;
                int offset = 0;

                // With nothing pending, drainExcess may first pass some of the new bytes through
                // unconverted. Whatever it leaves becomes the pending data, and the call returns.
                if (pendingBytes == 0) {
                    bytes = new byte[length];
                    inBuffer.get(bytes, 0, length);
                    offset = drainExcess(bytes, bytes.length);
                    if (offset > 0) {
                        length = bytes.length - offset;
                        if (length > 0) {
                            System.arraycopy(bytes, offset, buffer, 0, length);
                            pendingBytes = length;
                        }
                        return;
                    }
                    // The bytes were already read out of inBuffer, so rewinding to 0 lets them be
                    // read again below.
                    inBuffer.position(offset);
                }
                // The comparison is strict, so input that would fill the buffer exactly is
                // converted instead of waiting.
                if (pendingBytes + length < buffer.length) {
                    inBuffer.get(buffer, pendingBytes, length);
                    pendingBytes += length;
                    return;
                }

                // The remaining bytes will be queued later.
                // At least 1 byte is passed to PitchConvertInt16().
                inBuffer.get(buffer, pendingBytes, buffer.length - pendingBytes);
                // offset now counts the input bytes that did not fit; they are appended after
                // conversion.
                offset = length - (buffer.length - pendingBytes);

                int inputChunkSize = buffer.length;
                // Output is sized as input divided by tempo, kept to a multiple of 4 bytes, which
                // is one 16-bit stereo frame. For example, 44112 bytes at tempo 1.5 give 29408.
                int outputChunkSize = (int) (inputChunkSize / tempo + 3) & -4;
                bytes = new byte[outputChunkSize];
                int r = PitchConvertInt16(buffer, inputChunkSize,
                        bytes, outputChunkSize, sampleRate, tempo);
                pendingBytes = 0;
                if (r > 0) {
                    // For example, r = 2 * 65536 + 5 leaves 20 input bytes unconsumed and 8 output
                    // bytes unfilled.
                    int remainedLen = (r % 65536) * 4;   // unconsumed bytes at the end of buffer[].
                    int unusedOutLen = (r / 65536) * 4;  // unfilled bytes at the end of the output.
                    inputChunkSize -= remainedLen;
                    outputChunkSize -= unusedOutLen;
                    // Keep the unconsumed tail of buffer[] for the next conversion.
                    System.arraycopy(buffer, inputChunkSize, buffer, 0, remainedLen);
                    pendingBytes += remainedLen;
                }
                writeBytes(bytes, outputChunkSize);
                // Only the consumed input counts toward writtenFrames, which drainExcess compares
                // with playedFrames.
                writtenFrames += inputChunkSize / (channelCount * 2);

                // Pending unqueued input bytes.
                inBuffer.get(buffer, pendingBytes, offset);
                pendingBytes += offset;

                offset = drainExcess(buffer, pendingBytes);
                if (offset > 0) {
                    pendingBytes -= offset;
                    System.arraycopy(buffer, offset, buffer, 0, pendingBytes);
                }
            }
        }

        /**
         * track.write returns the number of bytes written, which becomes a frame count at 2 bytes
         * per sample per channel.
         */
        private void writeBytes(byte[] bytes, int length) {
            final int r = track.write(bytes, 0, length);
            playedFrames += r / (channelCount * 2);
        }

        private int getPosition() {
            return track.getPlaybackHeadPosition() + headOffset;
        }

        /**
         * Returns how many frames, written unconverted, make writtenFrames equal tempo times
         * playedFrames. At tempo 2 with 1000 written and 400 played, 200 frames bring the counts
         * to 1200 and 600. The result is capped at length and given in bytes, and the method is
         * only called when tempo is not 1.0.
         */
        private int drainExcess(byte[] bytes, int length) {
            int excess = (int) (
                    (writtenFrames - (double) playedFrames * tempo) / (tempo - 1.0));
            if (excess <= 0) {
                return 0;
            }
            length = Math.min(length, excess * channelCount * 2);
            writtenFrames += length / (channelCount * 2);
            writeBytes(bytes, length);
            return length;
        }

        /**
         * Rounds up to a multiple of 16 bytes; feedPcm calls this once the PCM chunk size is
         * known.
         */
        private void resizeBuffer(int size) {
            buffer = new byte[(size + 15) & -16];
        }

        // called to flush the remained part in buffer[].
        private void flushPending() {
            // Leftover input is written without conversion.
            if (pendingBytes > 0) {
                final int r = track.write(buffer, 0, pendingBytes);
                playedFrames += r / (channelCount * 2);
                writtenFrames += r;
                pendingBytes = 0;
            }

            // If the head has already passed the last written frame, playback stops now. Otherwise
            // the marker fires the listener set in createTrack, which calls stop().
            if (track.getPlaybackHeadPosition() >= playedFrames) {
                stop();
            } else {
                track.setNotificationMarkerPosition(playedFrames);
            }

            drained = true;
        }

        private void stopTrack() {
            if (track != null) {
                // AudioTrack.flush only acts on a paused or stopped track, so pausing first makes
                // queued audio get discarded rather than played out.
                track.pause();
                track.flush();
                track.stop();
            }
        }

        private void pauseTrack() {
            if (track != null) {
                track.pause();
            }
        }

        private void playTrack() {
            if (track != null) {
                track.play();
            }
        }

        /**
         * The staging buffer is dropped along with the track, and configure builds both again.
         */
        private void releaseTrack() {
            if (track != null) {
                track.release();
                track = null;
            }
            buffer = null;
        }
    }
}
