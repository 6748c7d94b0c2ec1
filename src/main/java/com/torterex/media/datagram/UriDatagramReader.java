/*
 * Reads a file URI as a series of fixed-size slots in the caller's ByteBuffer. Each slot holds a
 * header of LtpParser.HEADER_SIZE bytes followed by as many payload bytes as that header declares.
 * open must be called before read, and close releases the channel. Each read fills one slot and
 * normally moves the buffer on by mMaxDatagramSize. A header whose payload does not fit is kept
 * and written back at the start of the next call, and with looping set the end of the file rewinds
 * the channel to its start.
 */
package com.torterex.media.datagram;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.media.container.ltp.LtpParser;
import com.torterex.media.loader.IChunkReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Takes LTP byte stream input, parses out the datagrams based on length, passes through the payload.
 */
public class UriDatagramReader implements IChunkReader {
    private static final String TAG = UriDatagramReader.class.getSimpleName();

    private final Uri mUri;
    private final int mMaxDatagramSize;
    private final LtpParser.Header mLtpHeader = new LtpParser.Header();
    private FileChannel mChannel;
    /**
     * Holds a header that was read but not yet consumed; bytes 10 and 11 store its payload size,
     * and zero there means nothing is pending.
     */
    private byte[] mPreviousHeader = new byte[LtpParser.HEADER_SIZE];
    private volatile boolean mDoLooping;
    
    public UriDatagramReader(Uri uri,int maxDatagramSize){
        mUri =uri;
        mMaxDatagramSize=maxDatagramSize;
    }

    @Override
    public void open() throws IOException {
        if (TextUtils.equals(mUri.getScheme(), "file")) {
            mChannel = new FileInputStream(new File(mUri.getPath())).getChannel();
            // Clears any header kept from an earlier session so that the first read takes its
            // header from the new file.
            resetPreviousHeader();
        } else if (TextUtils.equals(mUri.getScheme(), ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            throw new IllegalArgumentException("unsupported scheme," + mUri.getScheme());
        } else {
            throw new IllegalArgumentException("unsupported scheme," + mUri.getScheme());
        }
    }

    @Override
    public void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
            mChannel = null;
        }
    }

    public void setLooping(boolean looping) {
        this.mDoLooping = looping;
    }

    private void resetPreviousHeader() {
        mPreviousHeader[10] = 0;
        mPreviousHeader[11] = 0;
    }

    private int getPreviousPayloadSize() {
        // Unsigned big-endian value of the two bytes, e.g. 0x01 and 0x2C give 300.
        return (mPreviousHeader[10] & 0xFF) << 8 | (mPreviousHeader[11] & 0xFF);
    }

    @Override
    public int read(ByteBuffer buf) throws IOException {
        if (mChannel == null) {
            throw new IOException("null channel");
        }
        int start = buf.position();
        int limit = buf.limit();
        // set at end of stream while looping: rewind channel and buffer instead of skipping the datagram slot
        boolean rewind = false;
        try {
            // assumption: the buffer remaining size is >= packet size
            ByteBuffer ro = buf.asReadOnlyBuffer();
            // The mark on this read-only view lets the header be parsed, and later copied out,
            // from the slot start without moving buf.
            ro.mark();
            // check previous header
            if (getPreviousPayloadSize() > 0) {
                buf.put(mPreviousHeader);
                resetPreviousHeader();
            } else {
                // Caps buf at exactly one header so the read cannot run into the payload; it loops
                // because FileChannel.read may return fewer bytes than asked.
                buf.limit(buf.position() + LtpParser.HEADER_SIZE);
                for (;;) {
                    if (buf.remaining() > 0) {
                        int size = mChannel.read(buf);
                        if (size < 0) {
                            // End of file returns 0; with looping on, the finally block rewinds
                            // the channel and keeps buf at the slot start so the next call refills
                            // this slot.
                            rewind = mDoLooping;
                            return 0;
                        }
                    } else {
                        break;
                    }
                }
            }

            LtpParser.parseHeader(ro, mLtpHeader);

            int payloadType = mLtpHeader.payloadType;
            int pos = buf.position() + mLtpHeader.payloadSize;
            if (pos <= buf.capacity()) {
                buf.limit(pos);
                for (;;) {
                    if (buf.remaining() > 0) {
                        int size = mChannel.read(buf);
                        if (size < 0) {
                            rewind = mDoLooping;
                            return 0;
                        }
                    } else {
                        return mMaxDatagramSize; // success!
                    }
                }
            } else {
                // packet size is too large for buffer, exit
                ro.reset();
                // ro is back at the slot start, so this copies the header just read, and its
                // nonzero size bytes make the next call replay it.
                ro.get(mPreviousHeader);
                buf.position(buf.position() - LtpParser.HEADER_SIZE);
                return 0;
            }
        } catch (IllegalArgumentException e) {
            String err = "buf pos/limit/cap," +
                         buf.position() +
                         "," +
                         buf.limit() +
                         "," +
                         buf.capacity();
            Log.w(TAG, err);
            // An invalid limit, e.g. one beyond the capacity when too little room is left for a
            // header, is logged with the buffer state and rethrown as IOException.
            throw new IOException(err, e);
        } finally {
            // The caller's limit is restored on every exit, and the position goes back to the slot
            // start on a looping rewind or else one slot further on, even when 0 is returned.
            buf.limit(limit);
            if (rewind) {
                mChannel.position(0);
                buf.position(start);
            } else {
                buf.position(start + mMaxDatagramSize);
            }
        }
    }

}
