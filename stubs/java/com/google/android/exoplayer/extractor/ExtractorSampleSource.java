/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer): not the real library, which the
 * package registry does not serve. Written from this project's calls only.
 */
package com.google.android.exoplayer.extractor;

import android.media.MediaExtractor;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the first video track of a media uri through the platform's MediaExtractor.
 */
public final class ExtractorSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    private static final int SAMPLE_FLAG_SYNC = 1;

    private final Uri mUri;
    private final DefaultUriDataSource mDataSource;
    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private IOException mError;
    private boolean mFormatPending;

    /**
     * This stub ignores the allocator, the buffer size and the extractors. Any container the
     * platform MediaExtractor can open is read, unlike ExoPlayer, where only the given extractors
     * are tried.
     */
    public ExtractorSampleSource(Uri uri, DefaultUriDataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize, Extractor... extractors) {
        mUri = uri;
        mDataSource = dataSource;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (mError != null) {
            throw mError;
        }
    }

    @Override
    public boolean prepare(long positionUs) {
        if (mExtractor != null) {
            return true;
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Only the data source's context is used here. MediaExtractor opens the uri itself,
            // rather than reading through DefaultUriDataSource as ExoPlayer does.
            extractor.setDataSource(mDataSource.getContext(), mUri, new HashMap<String, String>());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                android.media.MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    // Every video track is labelled H.264 here, whatever its real mime type,
                    // unlike ExoPlayer, which reports the track's own type.
                    mFormat = MediaFormat.createVideoFormat(null, MimeTypes.VIDEO_H264, MediaFormat.NO_VALUE,
                            MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, f.getInteger(android.media.MediaFormat.KEY_WIDTH),
                            f.getInteger(android.media.MediaFormat.KEY_HEIGHT), null);
                    mExtractor = extractor;
                    return true;
                }
            }
            mError = new IOException("no video track in " + mUri);
        } catch (IOException e) {
            mError = e;
        }
        extractor.release();
        return false;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getFormat(int track) {
        return mFormat;
    }

    @Override
    public void enable(int track, long positionUs) {
        seekToUs(positionUs);
    }

    @Override
    public boolean continueBuffering(int track, long positionUs) {
        return true;
    }

    @Override
    public long readDiscontinuity(int track) {
        return Long.MIN_VALUE;
    }

    @Override
    public int readData(int track, long positionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder) {
        if (mFormatPending) {
            mFormatPending = false;
            formatHolder.format = mFormat;
            return FORMAT_READ;
        }
        int size = mExtractor.readSampleData(sampleHolder.data, 0);
        if (size < 0) {
            return END_OF_STREAM;
        }
        sampleHolder.size = size;
        sampleHolder.timeUs = mExtractor.getSampleTime();
        sampleHolder.flags = (mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? SAMPLE_FLAG_SYNC : 0;
        mExtractor.advance();
        return SAMPLE_READ;
    }

    @Override
    public void seekToUs(long positionUs) {
        mFormatPending = true;
        mExtractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    @Override
    public long getBufferedPositionUs() {
        return -1;
    }

    @Override
    public void disable(int track) {
        // nothing held per track
    }

    @Override
    public void release() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
