/*
 * Dispatches transport stream packets in a Segment to filters. The subclass's parse moves through
 * the segment, and parseTs hands each packet to every filter whose PID matches, then hands the
 * whole range to filters whose getPid is -2. process keeps calling parse while the segment has
 * bytes remaining, so each parse call must consume some, and afterwards every filter is told the
 * segment is finished. Null filters are replaced by IDemuxFilter.EMPTY so the loops never check
 * for null.
 */
package com.torterex.media.demux;

import android.util.Log;

import com.torterex.media.container.ts.TsParser;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class BaseDemux implements IDemux {
    public static final String TAG = BaseDemux.class.getSimpleName();

    private final IDemuxFilter[] mFilters;
    private final IDemuxFilter[] mMatchedPidFilters;
    private final IDemuxFilter[] mMatchAllTsFilters;

    public BaseDemux(IDemuxFilter[] filters) {
        mMatchedPidFilters = new IDemuxFilter[filters.length];
        mMatchAllTsFilters = new IDemuxFilter[filters.length];
        mFilters = new IDemuxFilter[filters.length];
        int c = 0;
        for (int i = 0; i < mFilters.length; i++) {
            IDemuxFilter f = filters[i];
            if (f != null) {
                mFilters[i] = f;
            } else {
                mFilters[i] = IDemuxFilter.EMPTY;
            }
            // Filters returning -2 get whole ranges instead of single packets; the unused rest of
            // this array is padded with EMPTY below.
            if (f != null && f.getPid() == -2) {
                mMatchAllTsFilters[c++] = f;
            }
        }
        for (; c < mMatchAllTsFilters.length; c++) {
            mMatchAllTsFilters[c] = IDemuxFilter.EMPTY;
        }
    }

    @Override
    public void process(Segment buffer) {
        try {
            // parse the input buffer until underflow or error
            // or if thread interrupted
            for (;;) {
                if (buffer.buffer().remaining() > 0) {
                    parse(buffer);
                } else {
                    return; // normal exit for the loop
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the finally block skips the remaining finish calls
            // and the caller can see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other exception ends this segment, but the filters are still notified in
            // finally.
            Log.w(TAG, "process: segment id, " + buffer.id(), e);
        } finally {
            try {
                for (IDemuxFilter f : mFilters) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    // Runs for every filter, EMPTY placeholders included, even after a parse
                    // error.
                    f.onTsBufferFinished(buffer.id());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * DO NOT catch InterruptedException here, must propagate the exception to parent
     */
    protected void parseTs(Segment buffer,
                           int len) throws BufferUnderflowException,
                                           IOException,
                                           InterruptedException {
        ByteBuffer bb = buffer.buffer();
        int start = bb.position();
        int remaining = len;
        while (remaining >= TsParser.PACKET_SIZE) {
            int pos = bb.position();
            try {
                int pid = TsParser.parsePid(bb);
                // assume the filter array is small
                for (int i = 0; i < mMatchedPidFilters.length; i++) {
                    // mMatchedPidFilters is scratch state reused for each packet, so matches from
                    // the previous packet are cleared first.
                    mMatchedPidFilters[i] = IDemuxFilter.EMPTY;
                }
                int c = 0;
                for (IDemuxFilter filter : mFilters) {
                    if (filter.getPid() == pid) {
                        mMatchedPidFilters[c++] = filter;
                    }
                }
                // each filter will handle filtering by start-indicator
                for (IDemuxFilter filter : mMatchedPidFilters) {
                    filter.onTsBuffer(buffer.id(), pos, TsParser.PACKET_SIZE);
                }
            } catch (TsParser.ParseException e) {
                e.printStackTrace();
            } finally {
                // Advancing in finally skips a packet whose PID cannot be parsed rather than
                // reading it again on the next pass.
                pos += TsParser.PACKET_SIZE;
                bb.position(pos);
                remaining -= TsParser.PACKET_SIZE;
            }
        }
        // for matchall filters
        for (IDemuxFilter f : mMatchAllTsFilters) {
            f.onTsBuffer(buffer.id(), start, len);
        }
        // Only a range shorter than one packet counts as malformed; moving the position to the
        // limit lets process stop.
        if (len > 0 && len < TsParser.PACKET_SIZE) {
            Log.w(TAG, "malformed last packet segid/pos/rem, " + buffer.id() + "," + bb.position() + "," + bb.remaining());
            bb.position(bb.limit());
        }
    }

    protected abstract void parse(Segment buffer) throws IllegalArgumentException, IOException, InterruptedException;

    public interface IParser {
        void parse(Segment buffer) throws IllegalArgumentException, IOException, InterruptedException;
    }
}
