/*
 * Streams HTTP downloads and images on Android and reports progress through
 * ProgressUpdateListener. downloadUrlToStreamWithDetails does the copying: the boolean and
 * AtomicFile variants delegate to it, and the AtomicFile path commits or rolls back the file
 * according to its StreamResult. ProgressInputStream wraps any stream so a listener can watch the
 * reads and stop them; decodeBitmapFromUrl uses it while BitmapFactory pulls the bytes. The bitmap
 * helpers pair a bounds-only decode with calculateInSampleSize to choose a downsampling factor
 * before the real decode. The remaining methods read a stream into text and close resources while
 * ignoring errors.
 */
package com.torterex.common;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;
import android.util.Log;

import com.torterex.common.result.StreamResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class GPStreamUtil
{
    public static final String TAG = GPStreamUtil.class.getSimpleName();

    /**
     * Upper bound on the bytes between progress callbacks in downloadUrlToStreamWithDetails: a
     * 100,000,000-byte body would otherwise report every 1,000,000 bytes, but is capped to every
     * 512,000.
     */
    private static final int UPDATE_THRESHOLD_MAX = 512000;

    /**
     * Used both by ProgressInputStream and by the download loop; the boolean return is the only
     * way a caller can cancel either one.
     */
    public interface ProgressUpdateListener {
        public static final int TOTAL_SIZE_UNKNOWN = -1;
        /**
         * Notifies current progress of file download progress
         *
         * @param totalNumBytesRead  the total number of bytes read so far.
         * @param totalSize the total number of bytes (size of file) if known or -1 if unknown.
         * @return true if the client wishes to continue the file download operation. Returning false signals
         * the file download operation to stop immediately.
         */
        public boolean onProgressUpdate(long totalNumBytesRead, long totalSize);
    }

    /**
     * Counts bytes as they pass through and reports each positive count to the listener, together
     * with the size given at construction. Once the listener returns false, the stream latches
     * into a cancelled state and every later read or skip reports -1, so a consumer such as
     * BitmapFactory sees end of stream and stops.
     */
    public static class ProgressInputStream extends FilterInputStream
    {
        /**
         * Running total that includes skipped bytes; volatile so another thread can observe it,
         * though only the reading thread updates it.
         */
        private volatile long mTotalNumBytesRead;
        private long mTotalSize = -1;
        private final ProgressUpdateListener mProgressCallback;
        private boolean mCancelled;

        public ProgressInputStream(InputStream inputStream, ProgressUpdateListener listener)
        {
            this(inputStream, -1, listener);
        }

        public ProgressInputStream(InputStream inputStream, long totalSize, ProgressUpdateListener listener)
        {
            super(inputStream);
            mProgressCallback = listener;
            mTotalSize = totalSize;
        }

        @Override
        public int read() throws IOException
        {
            int result = super.read();
            // A single-byte read counts as one; if that update cancels, the byte already read is
            // dropped and -1 is returned in its place.
            if (result == -1 || updateProgress(1) == -1)
            {
                return -1;
            }
            return result;
        }

        @Override
        public int read(byte[] buffer) throws IOException
        {
            // The count from the wrapped stream passes through updateProgress, which returns it
            // unchanged unless the stream is cancelled.
            return (int)updateProgress(super.read(buffer));
        }

        @Override
        public int read(byte[] buffer, int offset, int len) throws IOException
        {
            return (int)updateProgress(super.read(buffer, offset, len));
        }

        @Override
        public long skip(long byteCount) throws IOException
        {
            // Skipped bytes count toward progress just like bytes that were read.
            return updateProgress(super.skip(byteCount));
        }

        /**
         * should not be supported on a progress stream
         * @return false
         */
        @Override
        public boolean markSupported()
        {
            return false;
        }

        @Override
        public void mark(int readLimit)
        {
            // Rewinding would push the same bytes through the counter a second time, so mark and
            // reset refuse instead of inflating the total.
            throw new UnsupportedOperationException();
        }

        @Override
        public void reset() throws IOException
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Shared by all reads and by skip: returns numBytesRead unchanged, or -1 once cancelled.
         * The listener is consulted only for positive counts, so an end-of-stream or zero-length
         * read never triggers a callback.
         */
        private long updateProgress(long numBytesRead)
        {
            // Checked before adding, so nothing read after cancellation is counted.
            if (mCancelled)
            {
                return -1;
            }
            mTotalNumBytesRead += numBytesRead;
            if (numBytesRead > 0 && mProgressCallback != null && !mProgressCallback.onProgressUpdate(mTotalNumBytesRead, mTotalSize))
            {
                mCancelled = true;
                return -1;
            }
            return numBytesRead;
        }
    }

    /**
     * BLOCKING DOWNLOAD!!!
     */
    public static boolean downloadUrlToStream(String url, OutputStream outputStream, ProgressUpdateListener listener)
    {
        // Closes outputStream when done.
        return downloadUrlToStream(url, outputStream, listener, true);
    }

    /**
     * BLOCKING - yields only after entire download is complete (or error/abort) to allow
     * for handling of any errors.
     */
    public static boolean downloadUrlToStream(String url, OutputStream outputStream, ProgressUpdateListener listener, boolean closeStreamOnFinish)
    {
        StreamResult result = downloadUrlToStreamWithDetails(url, outputStream, listener, closeStreamOnFinish);
        return result.isSuccessful();
    }

    /**
     * Copies the response body of url into outputStream and reports Success, Canceled or Failure,
     * plus the HTTP code (-1 if none was obtained), as a StreamResult. Blocks for the whole
     * transfer. Whenever a connection was opened it is disconnected, and outputStream is closed or
     * only flushed according to closeStreamOnFinish, including when the listener cancels.
     */
    public static StreamResult downloadUrlToStreamWithDetails(String url, OutputStream outputStream, ProgressUpdateListener listener, boolean closeStreamOnFinish)
    {
        HttpURLConnection connection = null;
        BufferedInputStream urlInputStream = null;
        BufferedOutputStream fileOutputStream = null;
        long fileSize = 0;
        long startMs = System.currentTimeMillis();
        int responseCode = -1;
        StreamResult result = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 5000 ms; a longer stall surfaces as
            // SocketTimeoutException and a Failure result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            urlInputStream = new BufferedInputStream(connection.getInputStream(), 8192);
            fileOutputStream = new BufferedOutputStream(outputStream, 8192);

            responseCode = connection.getResponseCode();
            // Only 2xx codes are treated as a body to copy; any other code becomes a Failure
            // carrying that code, and nothing is written.
            if (responseCode > 0 && responseCode / 100 == 2)
            {
                String contentLength = connection.getHeaderField("Content-Length");
                // Without a Content-Length header the size is -1, so the threshold below is -1 /
                // 100 = 0 in integer arithmetic and the listener is called after every byte.
                fileSize = contentLength != null ? Long.parseLong(contentLength) : ProgressUpdateListener.TOTAL_SIZE_UNKNOWN;
                int fileRead = 0;
                long currentOnePercentIncrement = 1;
                long totalRead = 0;
                // Callbacks fire each time totalRead reaches the next multiple of this threshold:
                // a 1,000,000-byte body reports at 10,000, 20,000 and so on, about 100 updates in
                // all.
                long onePercentIncrementThreshold = fileSize / 100;
                if (onePercentIncrementThreshold > UPDATE_THRESHOLD_MAX)
                {
                    // keep updates to a reasonable number
                    onePercentIncrementThreshold = UPDATE_THRESHOLD_MAX;
                }
                // Bytes are copied one at a time; the 8192-byte buffers on both sides keep this
                // from costing one underlying read or write per byte.
                while ((fileRead = urlInputStream.read()) != -1)
                {
                    fileOutputStream.write(fileRead);
                    totalRead++;
                    if (listener != null && totalRead >= (onePercentIncrementThreshold * currentOnePercentIncrement))
                    {
                        // Returning false ends the copy at once with a Canceled result; the
                        // finally block still runs, so the partial data is flushed or closed.
                        if (!listener.onProgressUpdate(totalRead, fileSize))
                        {
                            // user has canceled
                            result = new StreamResult(StreamResult.Result.Canceled, responseCode);
                            return result;
                        }
                        // Moves the target to the next multiple, so the following callback waits
                        // for another full threshold of bytes.
                        currentOnePercentIncrement++;
                    }
                }
                // A final callback with the full count is sent even if the loop's last update
                // already covered it; its return value is ignored because nothing is left to
                // cancel.
                if (listener != null)
                {
                    // last update -- full
                    listener.onProgressUpdate(totalRead, fileSize);
                }
                result = new StreamResult(StreamResult.Result.Success, responseCode);
            }
            else
            {
                Log.w(TAG, "error code " + responseCode + ", " + url);
                result = new StreamResult(StreamResult.Result.Failure, responseCode);
            }
        }
        catch (SocketTimeoutException timeout)
        {
            Log.w(TAG, "timeout: " + url, timeout);
            result = new StreamResult(StreamResult.Result.Failure, responseCode, timeout);
        }
        catch (IOException ioException)
        {
            Log.w(TAG, "Error in download: " + url, ioException);
            result = new StreamResult(StreamResult.Result.Failure, responseCode, ioException);
        }
        finally
        {
            // With closeStreamOnFinish false, the caller's stream is only flushed, so the caller
            // can still sync and close it, as the AtomicFile path needs.
            if (connection != null)
                connection.disconnect();
            try {
                if (fileOutputStream != null) {
                    if (closeStreamOnFinish) {
                        fileOutputStream.close();
                    } else {
                        fileOutputStream.flush();
                    }
                }
                if (urlInputStream != null)
                    urlInputStream.close();
            }
            catch (IOException e2)
            {
                // A failure while closing or flushing downgrades a Success, since buffered bytes
                // may not have reached the destination; Canceled and Failure results keep their
                // original cause.
                if (result != null && result.isSuccessful())
                    result = new StreamResult(StreamResult.Result.Failure, responseCode, e2);
            }

            long totalTime = System.currentTimeMillis() - startMs;
            // Throughput uses the advertised Content-Length, not the bytes actually read: bits
            // divided by seconds, then by 1000 for kbps, e.g. 1,000,000 bytes in 2000 ms logs
            // 4000.000 kbps.
            Log.d("GPStream", String.format("downloadUrlToStream duration %d ms %.3f kbps", totalTime, ((fileSize * 8.0) / ((totalTime) / 1000.0)) / 1000.0));
        }
        return result;
    }

    /**
     * BLOCKING DOWNLOAD!!!
     */
    @TargetApi(17)
    public static boolean downloadUrlToStream(String url, AtomicFile destinationFile, ProgressUpdateListener listener)
    {
        // Writing through destinationFile means an incomplete download does not replace the
        // existing file contents.
        StreamResult result = downloadUrlToFileWithDetails(url, destinationFile, listener);
        return result.isSuccessful();
    }

    /**
     * Version that returns detailed result
     */
    @TargetApi(17)
    public static StreamResult downloadUrlToFileWithDetails(String url, AtomicFile destinationFile, ProgressUpdateListener listener)
    {
        // Opens the AtomicFile and delegates with closeStreamOnFinish false, because finishWrite
        // and failWrite need the stream still open. Success commits the new file with finishWrite;
        // any other outcome, Canceled included, discards it with failWrite. If startWrite itself
        // throws, the result is Failure with code -1 and there is nothing to roll back.
        StreamResult downloadResult = null;
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = destinationFile.startWrite();
            downloadResult = downloadUrlToStreamWithDetails(url, fileOutputStream, listener, false);
        }
        catch (IOException e1)
        {
            downloadResult = new StreamResult(StreamResult.Result.Failure, -1, e1);
        }
        finally
        {
            if (fileOutputStream != null)
            {
                if (downloadResult != null && downloadResult.isSuccessful())
                    destinationFile.finishWrite(fileOutputStream);
                else
                    destinationFile.failWrite(fileOutputStream);
            }
        }
        return downloadResult;
    }

    /**
     * Makes two passes over fd: a bounds-only decode fills outWidth and outHeight without
     * allocating pixels, then calculateInSampleSize picks the factor and the other overload does
     * the real decode.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        return decodeSampledBitmapFromDescriptor(fd, options.inSampleSize);

    }

    /**
     * Decodes at the given factor; BitmapFactory treats values of 1 or less as 1.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int sampleSize) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Only the size fields of the returned options are filled. The stream has already been
     * advanced by this bounds pass, so a full decode needs a fresh stream.
     */
    public static BitmapFactory.Options decodeBitmapSize(InputStream inputStream) {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        return options;
    }

    /**
    * @return the image or null if error
    */
    public static Bitmap decodeBitmapFromUrl(String url, ProgressUpdateListener listener) {
        // Decodes at full resolution.
        return decodeBitmapFromUrl(url, listener, 1);
    }
    /**
     * @return the image or null if error
     */
    public static Bitmap decodeBitmapFromUrl(String url, ProgressUpdateListener listener, int inSampleSize) {
        // No total size is passed to ProgressInputStream, so the listener receives -1 as
        // totalSize; if it returns false, the stream reports end of stream to BitmapFactory. A
        // malformed URL or any IOException is logged and yields null, and the connection is
        // disconnected in finally.
        Bitmap bmp = null;
        HttpURLConnection con = null;
        try {
            URL httpurl = new URL(url);
            con = (HttpURLConnection) httpurl.openConnection();
            Log.i(TAG, "downloading "+url);
            ProgressInputStream in = new ProgressInputStream(new BufferedInputStream(con.getInputStream(), 8192), listener);

            // A factor of 1 or less skips Options and decodes at full resolution.
            if(inSampleSize > 1)
            {
                Log.d (TAG,"inSampleSize " + inSampleSize);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = inSampleSize;
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            else
            {
                bmp = BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "", e);
        } catch (IOException e) {
            Log.d(TAG, "", e);
        }
        finally
        {
            if (con != null)
            {
                con.disconnect();
            }
        }
        return bmp;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Takes a first factor from the shorter raw side against its requested side, then raises it
     * until the sampled pixel count is at most twice the requested area. For example, 4000x3000
     * against 400x300 gives round(3000/300) = 10, and 12,000,000 / 100 = 120,000 is within the
     * 240,000 cap, so the result is 10. An 8000x1000 panorama against 400x400 starts at round(2.5)
     * = 3, then steps to 4 and 5, where 320,000 no longer exceeds the cap. An image that already
     * fits returns 1.
     */
    public static int calculateInSampleSize(int rawWidth, int rawHeight, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;

        if (rawHeight > reqHeight || rawWidth > reqWidth) {

            if (rawWidth > rawHeight) {
                inSampleSize = Math.round((float)rawHeight / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)rawWidth / (float)reqWidth);
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large.
            final float totalPixels = rawWidth * rawHeight;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Joins lines with no separator, so line breaks are lost, and decodes with the platform
     * default charset. Returns null if reading fails.
     */
    public static String readString(InputStream in)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
            in.close();
        }
        catch (IOException e)
        {
            Log.w(TAG, "Error reading json data from stream");
            sb = null;
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * Ignores null and swallows any IOException from close, so cleanup paths can call it without a
     * close failure masking the main result.
     */
    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
                closeable.close();
        }
        catch (IOException ioException)
        {
        }
    }
}
