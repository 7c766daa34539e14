/*
 * Builds audio files on disk and registers them with Robolectric's media shadows so the app can
 * find, probe, decode and play them. install() must run before the app opens a file. It puts a
 * pass-through PCM decoder in the codec list and makes every file descriptor resolve to its path.
 * That path is the key addTrack and addRawTrack use when they hand the raw samples to the
 * extractor and metadata retriever before inserting a MediaStore row. paceAudioTracks ties
 * playback to the Robolectric clock, and addAnalysedTracks combines all of this with the app's
 * library update and BPM storage.
 */
package com.renvetro.btsport;

import android.content.ContentValues;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The device's audio pieces, set up through Robolectric's shadows: a PCM decoder, the media
 * extractor, metadata retriever and media player answering for the WAV files a test writes, and
 * the media library rows for them (through the MediaStore stand-in).
 */
public final class AudioDevice {
    /**
     * The same MIME goes into the decoder's capabilities and into every track format, so the codec
     * list finds this decoder for the extractor's tracks.
     */
    public static final String PCM = "audio/raw";
    /**
     * Frames per second for every generated file, WAV header, track format and bitrate.
     */
    public static final int RATE = 22050;
    /**
     * Links the codec-list entry to the codec behaviour registered under the same name in
     * install().
     */
    public static final String DECODER = "test.pcm.decoder";

    private AudioDevice() {}

    /** Installs the PCM decoder and lets files the app opens be recognised by their path. */
    public static void install() {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, PCM);
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(false).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        // Input and output buffers are 8192 bytes each, and the callback copies input to output
        // unchanged, so decoding yields exactly the PCM the extractor was given.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
        // Without this transform a source opened from a descriptor would not match the path-keyed
        // DataSources that addTrack and addRawTrack register.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        // Every source the MediaPlayer shadow prepares gets this same media info, whatever file it
        // is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static String pathOf(FileDescriptor fd) {
        // Reads the descriptor's private int field through reflection, then the /proc/self/fd link
        // for that number gives the opened file's path. Any failure, such as no /proc or denied
        // access, falls back to the descriptor's toString.
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    /** 16-bit little-endian PCM frames with a short click on every beat. */
    public static byte[] clicks(int bpm, int seconds, int channels) {
        int frames = RATE * seconds;
        // Two bytes per sample per channel, so 2 seconds of stereo is 44100 frames and 176400
        // bytes.
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Frames per beat as a double, so tempos that do not divide evenly keep their spacing: 120
        // BPM gives 22050*60/120 = 11025 frames. With bpm 0 this is infinity, i % beat is then
        // just i, and the bpm > 0 test below keeps every sample silent.
        double beat = RATE * 60.0 / bpm;
        for (int i = 0; i < frames; i++) {
            double inBeat = i % beat;
            short value = 0;
            // A click lasts RATE/50 = 441 frames (20 ms): a 1000 Hz sine at amplitude 20000 that
            // fades linearly to zero by its end.
            if (bpm > 0 && inBeat < RATE / 50) {
                value = (short) (20000 * Math.sin(2 * Math.PI * 1000 * inBeat / RATE) * (1 - inBeat / (RATE / 50.0)));
            }
            // Every channel gets the same sample, interleaved frame by frame.
            for (int c = 0; c < channels; c++) {
                pcm.putShort(value);
            }
        }
        return pcm.array();
    }

    /** Writes a WAV file of the given PCM frames. */
    public static File writeWav(File file, byte[] pcm, int channels) throws IOException {
        // A 44-byte RIFF header. The RIFF size counts everything after its own 8 bytes (36 header
        // bytes plus the data), format 1 is uncompressed PCM, the byte rate is RATE*channels*2
        // (88200 for stereo), and the block align is channels*2 at 16 bits per sample.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(RATE).putInt(RATE * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        // Creates the directory first so the stream can open in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
        return file;
    }

    /**
     * Writes a click track at {@code bpm} (0 for silence), lets the device's decoders read it and
     * adds it to the media library. Returns the file.
     */
    public static File addTrack(File dir, String title, String artist, String album, int bpm, int seconds) throws IOException {
        int channels = 2;
        byte[] pcm = clicks(bpm, seconds, channels);
        // Spaces in the title become underscores in the file name.
        File file = writeWav(new File(dir, title.replace(' ', '_') + ".wav"), pcm, channels);
        // Keyed on the plain path, the same string pathOf yields for a descriptor on this file, so
        // the app's opens find these registrations.
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, PCM);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        // The extractor serves the raw samples, not the WAV bytes, so decoded output carries no
        // header.
        ShadowMediaExtractor.addTrack(source, format, pcm);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        // Bitrate in bits per second: 22050 * 2 * 16 = 705600 for stereo.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                Integer.toString(RATE * channels * 16));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(seconds * 1000));

        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("artist", artist);
        // Ids come from hash codes, so one artist always gets the same artist_id. album_id mixes
        // in the artist, so one album name under two artists yields two albums.
        row.put("artist_id", Math.abs(artist.hashCode()));
        row.put("album", album);
        row.put("album_id", Math.abs((artist + "/" + album).hashCode()));
        row.put("track", 1);
        row.put("duration", seconds * 1000);
        // lastModified is in milliseconds, and the column takes seconds.
        row.put("date_modified", file.lastModified() / 1000);
        row.put("is_music", 1);
        AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * Adds a track of clicks at {@code bpm} as a headerless raw PCM file (".pcm", type PCM), which
     * players read through the decoder, as they read compressed files, rather than as WAV.
     */
    public static File addRawTrack(File dir, String title, int bpm, int seconds) throws IOException {
        byte[] pcm = clicks(bpm, seconds, 2);
        // The title is used as is, without the space replacement addTrack applies.
        File file = new File(dir, title + ".pcm");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), pcm);
        DataSource source = DataSource.toDataSource(file.getPath());
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, PCM);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(source, format, pcm);
        // Unlike addTrack, which reports the WAV type, the MIME reported here is the decoder's PCM
        // type.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, PCM);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                Integer.toString(RATE * 2 * 16));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(seconds * 1000));
        // Only path, title, duration, date and the music flag are stored; artist, album and their
        // ids stay unset.
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("duration", seconds * 1000);
        row.put("date_modified", file.lastModified() / 1000);
        row.put("is_music", 1);
        AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** Adds to the media library a file no decoder on the device can read. Returns the file. */
    public static File addUndecodable(File dir, String title) throws IOException {
        // Nine bytes of text under an .mp3 name, with nothing registered with the extractor or
        // metadata retriever for this path.
        File file = new File(dir, title.replace(' ', '_') + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'n', 'o', 't', ' ', 'a', 'u', 'd', 'i', 'o' });
        }
        // The row leaves out is_music and the artist and album ids that addTrack sets.
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("title", title);
        row.put("artist", "Unknown");
        row.put("album", "Unknown");
        row.put("track", 1);
        row.put("duration", 1000);
        row.put("date_modified", file.lastModified() / 1000);
        AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /**
     * Lets each AudioTrack write return only once Robolectric's clock has passed the audio written
     * to that track before it, as a device's streaming track blocks while its buffer is full, so
     * tracks last their length on the test's clock. A write waits while its track plays and until
     * the clock passes or goes back (the next test).
     */
    public static void paceAudioTracks() {
        // Holds each track's end time on the clock for the audio written so far; weak keys let
        // tracks that are no longer referenced drop out.
        final java.util.Map<android.media.AudioTrack, Long> ends = new java.util.WeakHashMap<>();
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            long now = android.os.SystemClock.uptimeMillis();
            long end;
            synchronized (ends) {
                Long last = ends.get(track);
                // A write queues after the previous end, or starts now if the track has fallen
                // behind, so idle gaps are not banked. For example, 8820 bytes of 16-bit stereo at
                // 22050 Hz add 8820*1000/88200 = 100 ms.
                end = Math.max(last == null ? now : last, now)
                        + data.length * 1000L / (format.getChannelCount() * 2L * format.getSampleRate());
                ends.put(track, end);
            }
            // The entry exists only while this thread waits in the loop below.
            PACED.put(Thread.currentThread(), end);
            // Sleeps in real time and rechecks. The loop leaves when the clock reaches end, when
            // it drops below its start (the clock was reset), when the track stops playing, or on
            // interrupt.
            while (android.os.SystemClock.uptimeMillis() < end && android.os.SystemClock.uptimeMillis() >= now
                    && track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
            PACED.remove(Thread.currentThread());
        });
    }

    /** The clock time that a thread's paced AudioTrack write waits for. */
    static final java.util.Map<Thread, Long> PACED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Click tracks titled "T" + bpm, one for each BPM, scanned into music_bpm by the app's
     * database update and given those BPMs as the BPM analysis stores them. The app's service
     * must be bound. Returns the files in the order given.
     */
    public static File[] addAnalysedTracks(File dir, int seconds, int... bpms) throws IOException {
        // Both hooks are set up here, so callers need not call them first.
        install();
        paceAudioTracks();
        File[] files = new File[bpms.length];
        for (int i = 0; i < bpms.length; i++) {
            // Artists alternate between two names, and each track gets its own album.
            files[i] = addTrack(dir, "T" + bpms[i], "Artist " + (i % 2), "Album " + i, bpms[i], seconds);
        }
        com.renvetro.btsport.model.manager.AudioDataManager data = AppHost.service().getMediaManager();
        // Starts true so the first poll checks the library at once. If the last file is missing,
        // the poll sends an update and then waits for the completion broadcast before checking
        // again.
        final boolean[] done = {true};
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                done[0] = true;
            }
        };
        AppHost.app().registerReceiver(receiver, new android.content.IntentFilter("DataManager.ACTION_UPDATE_COMPLETE"));
        AppHost.waitFor("the library update", 0, () -> {
            if (!done[0]) {
                return false;
            }
            // Only the last file is looked up to judge whether the update covered the batch.
            if (data.getTrack(files[files.length - 1].getPath()) != null) {
                return true;
            }
            done[0] = false;
            AppHost.app().sendBroadcast(com.renvetro.btsport.model.manager.AudioDataManager.createUpdateAudioDataIntent(true));
            return false;
        });
        AppHost.app().unregisterReceiver(receiver);
        // Once the files have TrackRows, each BPM is stored as the automatic value, and the write
        // is retried through waitFor until updateTrack reports success.
        for (int i = 0; i < bpms.length; i++) {
            com.renvetro.btsport.model.library.TrackRow track = data.getTrack(files[i].getPath());
            track.setBpmAuto(bpms[i]);
            AppHost.waitFor("the music_bpm row of " + files[i], 0, () -> data.updateTrack(track));
        }
        return files;
    }

    /** The media library's row of a file, as the app reads it into a TrackRow. */
    public static com.renvetro.btsport.model.library.TrackRow mediaRow(File file) {
        // Matches on the exact stored path, so the file must have been added under the path given
        // here.
        android.database.Cursor c = AppHost.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[] { file.getPath() }, null);
        c.moveToFirst();
        com.renvetro.btsport.model.library.TrackRow row = new com.renvetro.btsport.model.library.TrackRow();
        row.readMediaCursor(c);
        c.close();
        return row;
    }

    /** The file names of the tracks music_bpm holds as excluded. */
    public static java.util.Set<String> excludedFiles() {
        java.util.Set<String> out = new java.util.TreeSet<>();
        android.database.Cursor c = AppHost.app().getContentResolver().query(
                com.renvetro.btsport.model.database.AppContract.MusicBpm.CONTENT_URI, null, "is_exclude = 1", null, null);
        while (c.moveToNext()) {
            // track_id holds a path, of which only the last name part is kept; the TreeSet returns
            // the names sorted and without duplicates.
            out.add(new File(c.getString(c.getColumnIndex("track_id"))).getName());
        }
        c.close();
        return out;
    }
}
