/*
 * Reads the source with mp4parser, finds one common start time, crops every track to the samples
 * between the start and end times, and writes the result to the destination. It is a lazily
 * created singleton holding one callback, which must be set before startTrim to hear the result.
 * All work runs on the calling thread, and a read or write failure surfaces as IOException.
 */
package com.evdavan.lh.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts the part of an MP4 file between two times (ms) into a new file, with mp4parser. The cut
 * starts at the key frame at or before the start time, so the clip can be decoded from its
 * first frame.
 */
public class TrimVideoUtils {
    private static TrimVideoUtils instance;
    private TrimFileCallBack trimCallBack;

    public static synchronized TrimVideoUtils getInstance() {
        if (instance == null) {
            instance = new TrimVideoUtils();
        }
        return instance;
    }

    public void setTrimCallBack(TrimFileCallBack trimCallBack) {
        this.trimCallBack = trimCallBack;
    }

    /**
     * Writes [startMs, endMs] of src into dst, then calls trimCallback on the calling thread.
     */
    public void startTrim(boolean isNew, int startMs, int endMs, File src, File dst) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        // The original tracks stay in a local list and the movie is emptied, so only the cropped
        // tracks added below reach the output.
        movie.setTracks(new ArrayList<Track>());

        double startTime = startMs / 1000.0;
        double endTime = endMs / 1000.0;
        long total = 0;
        for (Track track : tracks) {
            // Track duration is in timescale units, so multiplying by 1000 before dividing gives
            // milliseconds: 90000 units at timescale 9000 is 10000 ms. total keeps the longest
            // track.
            total = Math.max(total, track.getDuration() * 1000 / track.getTrackMetaData().getTimescale());
            // Each track with sync samples moves startTime back in turn, so later tracks start
            // from an already adjusted time.
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startTime = timeOfSyncSampleBefore(track, startTime);
            }
        }

        for (Track track : tracks) {
            long startSample = -1;
            long endSample = -1;
            long currentSample = 0;
            double currentTime = 0;
            // Walks the sample durations, adding up seconds. The first sample whose start reaches
            // startTime (or endTime) becomes the bound: with 0.5 s samples and startTime 1.0,
            // startSample is 2.
            for (long delta : track.getSampleDurations()) {
                if (startSample == -1 && currentTime >= startTime) {
                    startSample = currentSample;
                }
                if (endSample == -1 && currentTime >= endTime) {
                    endSample = currentSample;
                }
                currentTime += (double) delta / track.getTrackMetaData().getTimescale();
                currentSample++;
            }
            // A bound that is never reached lies past the track's end, so it falls back to the
            // sample count. An endTime beyond the last sample keeps the track to its end, while a
            // startTime beyond it gives an empty crop.
            movie.addTrack(new CroppedTrack(track,
                    startSample == -1 ? currentSample : startSample,
                    endSample == -1 ? currentSample : endSample));
        }

        Container out = new DefaultMp4Builder().build(movie);
        dst.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(dst);
        // The stream and every source track are closed even when writing fails, before the
        // exception propagates.
        try {
            out.writeContainer(fos.getChannel());
        } finally {
            fos.close();
            for (Track track : tracks) {
                track.close();
            }
        }

        // The callback gets the requested start and end in ms, not the key-frame-adjusted start,
        // plus the longest source track length in ms.
        if (trimCallBack != null) {
            trimCallBack.trimCallback(isNew, startMs, endMs, (int) total, dst, src);
        }
    }

    /**
     * The start time of the last sync (key) sample of the track that starts at or before time.
     */
    private static double timeOfSyncSampleBefore(Track track, double time) {
        // binarySearch relies on the sync sample numbers being in ascending order.
        long[] syncSamples = track.getSyncSamples();
        double result = 0;
        long currentSample = 0;
        double currentTime = 0;
        for (long delta : track.getSampleDurations()) {
            // The walk stops at the first sample that starts after time, so result is the last
            // key-frame start not later than it. With key frames at 0 s and 2 s and a time of 3 s,
            // result is 2.0; with no key frame found, it stays 0.
            if (currentTime > time) {
                break;
            }
            // Sync sample numbers start at 1.
            if (Arrays.binarySearch(syncSamples, currentSample + 1) >= 0) {
                result = currentTime;
            }
            currentTime += (double) delta / track.getTrackMetaData().getTimescale();
            currentSample++;
        }
        return result;
    }

    public interface TrimFileCallBack {
        void trimCallback(boolean isNew, int startS, int endS, int vTotal, File sdCachePath, File videoFile);

        void trimError(int eType);
    }
}
