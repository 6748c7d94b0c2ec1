/*
 * Downloads a live HLS stream one segment at a time through a two-state machine that is advanced
 * by repeated fill calls. In the playlist state it pauses briefly, fetches the m3u8 playlist and
 * reads the number of its last .ts entry. It queues that number, trimming or clearing the queue
 * when downloading has fallen behind, and switches state once anything is queued. The segment
 * state polls the oldest number, builds its URL, streams the body into the caller's Segment and
 * signals playback readiness. It returns to the playlist state when the queue empties. Both states
 * share the queue, the last downloaded number and mDownloadState as plain fields.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.media.container.ts.TsParser;
import com.torterex.media.loader.BaseDownloader;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.media.util.Segment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Scanner;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HlsDownloader extends BaseDownloader {

	public static final String TAG = HlsDownloader.class.getSimpleName();

	// delay in milliseconds before polling the playlist again
	private static final int SLEEP_8_FRAMES = 50;

	private static final String HTTP = "http";

	private static final String PLAYLIST_M3U8 = "playlist.m3u8";

	private static final String PLAYLIST = "playlist";

	private static final String SLASH_D = "\\D";

	private static final String EMPTY = "";

	private static final String NEW_LINE = "\n";

	private static final String FRONT_SLASH = "/";

	private static final String DOT_TS = ".ts";

	private static final String prefix = "amba_hls-";

	/**
	 * Serves two limits: the most numbers left queued after trimming, and the largest forward gap
	 * from the newest queued number that keeps the queue.
	 */
	private static final int FALL_BEHIND_ALLOWED_DELTA = 3;

	/**
	 * A new number equal to this skips the gap check, so numbering that restarts at 1 does not
	 * count as a backward jump.
	 */
	private static final int FIRST_SEGMENT_NUMBER_AFTER_WRAPAROUND = 1;

	/**
	 * One step of the downloader: fill delegates to the current state, and each state switches
	 * mDownloadState itself.
	 */
	public interface DownloadState {
		void execute(Segment buffer) throws InterruptedException;
	}

	private class FetchPlaylist implements DownloadState {

		@Override
		public void execute(Segment buffer) throws InterruptedException {
			long segno = -1;
			try {
				sleepUntilSegmentAvailable();

				// Every network or parse failure arrives here as NumberFormatException, so the
				// single catch below covers them all and nothing new is queued.
				segno = getSegmentNumberFromPlaylist();
				// The playlist still ends with the segment already fetched, so nothing is queued;
				// the finally block still runs.
				if (mLastSegmentDownloaded == segno) {
					return;
				}
				if (mLastSegmentDownloaded != -1) {
					if (!mSegmentsToDownload.isEmpty()) {

						// With 5 queued, toDrop is 5 - 3 = 2 and the two oldest are polled,
						// keeping the newest 3; with 3 or fewer, toDrop is not positive and
						// nothing is dropped.
						int toDrop = mSegmentsToDownload.size()
								- FALL_BEHIND_ALLOWED_DELTA;
						Log.i(TAG, "toDrop," + toDrop);
						while (toDrop-- > 0) {
							mSegmentsToDownload.poll();
						}

						if (mSegmentsToDownload.contains(segno)) {
							Log.i(TAG, "avoid adding duplicate segno," + segno);
							return;
						}

						if (segno != FIRST_SEGMENT_NUMBER_AFTER_WRAPAROUND) {
							long last_seg_no = -1;
							// Queue only exposes its head, so the loop walks to the tail to find
							// the newest queued number.
							for (Long n : mSegmentsToDownload) {
								last_seg_no = n;
							}

							// With 10 newest queued: 12 gives diff 2 and the queue is kept; 15
							// gives 5, and 8 gives -2, so the queue is cleared before the new
							// number is added.
							long diff = segno - last_seg_no;
							if (diff < 0 || diff > FALL_BEHIND_ALLOWED_DELTA) {
								Log.i(TAG, "dropping due to diff," + diff);
								mSegmentsToDownload.clear();
							}
						}
					}
				}
				mSegmentsToDownload.add(segno);

			} catch (NumberFormatException nfe) {
				Log.e(TAG, "segment number", nfe);
			} finally {
				// Switches to downloading whenever anything is queued, even after a failed
				// playlist read, so earlier numbers still get fetched.
				if (!mSegmentsToDownload.isEmpty()) {
					mDownloadState = mFetchSegment;
				}
			}
		}
	}

	private class FetchTsSegment implements DownloadState {

		@Override
		public void execute(Segment segBuffer) throws InterruptedException {
			// An empty queue returns without touching the state.
			Long segno = mSegmentsToDownload.poll();
			if (null == segno) {
				return;
			}
			// The buffer should arrive empty; a leftover size is only logged, and the download
			// still appends after it.
			if (segBuffer.size() > 0) {
				// something is wrong
				Log.w(TAG, "segbuf size," + segBuffer.size());
			}
			String url = createUrlByNumber(segno);
			try {
				fillSegment(url.trim(), false, segBuffer);
				// Readiness is signalled only when fillSegment returns normally; network errors
				// below are logged and the segment is treated as done.
				notifyPlaybackReady();
			} catch (ConnectException ce) {
				Log.e(TAG, "FetchTsSegment, " + url.trim(), ce);
			} catch (FileNotFoundException nf) {
				Log.e(TAG, "FetchTsSegment, " + url.trim(), nf);
			} catch (SocketTimeoutException timeout) {
				Log.w(TAG, "FetchTsSegment SocketTimeoutException, "
						+ url.trim());
				// The position modulo TsParser.PACKET_SIZE gives how many bytes of an incomplete
				// transport-stream packet the timeout left behind.
				Log.w(TAG, "segment dl id/pos/leftover, " + segBuffer.id()
						+ "," + segBuffer.buffer().position() + ","
						+ segBuffer.buffer().position() % TsParser.PACKET_SIZE);
			} catch (IOException ioe) {
				Log.e(TAG, "FetchTsSegment, " + url.trim(), ioe);
			} finally {
				// Recorded even on failure, so a playlist still ending with this number will not
				// queue it again.
				mLastSegmentDownloaded = segno;
				if (mSegmentsToDownload.isEmpty()) {
					mDownloadState = mFetchPlaylist;
				}
			}
		}

	}

	private final DownloadState mFetchPlaylist = new FetchPlaylist();

	private final DownloadState mFetchSegment = new FetchTsSegment();

	protected DownloadState mDownloadState = mFetchPlaylist;

	private Queue<Long> mSegmentsToDownload = new LinkedList<Long>();

	/**
	 * -1 means nothing has been downloaded yet, which skips the trimming and gap checks on the
	 * first playlist read.
	 */
	private long mLastSegmentDownloaded = -1;

	private final String ts_download_url;

	private final String m3u8_url;  

	public HlsDownloader(String cam_ip, OnPlaybackReadyListener readyCallback) {
		super(readyCallback);
		mDownloadState = mFetchPlaylist;
		// Segment URLs are this base plus a file name; the playlist is amba.m3u8 under the same
		// /live/ path.
		ts_download_url = "http://" + cam_ip + ":" + HLS_PORT + "/live/";
		m3u8_url = ts_download_url + "amba.m3u8";
	}

	@Override
	public void fill(Segment buffer) throws IOException,
			IllegalStateException, InterruptedException {
		// Each call runs exactly one step, either a playlist poll or one segment download, so the
		// caller must keep calling fill.
		mDownloadState.execute(buffer);
	}

	private void sleepUntilSegmentAvailable() throws InterruptedException {
		Thread.sleep(SLEEP_8_FRAMES);
	}

	private long getSegmentNumberFromPlaylist() throws NumberFormatException {
		String m3u8playlist;
		try {
			m3u8playlist = readM3U8();
		} catch (ConnectException e) {
			// The original exception is not kept; only the URL and the cause's name or text
			// survive in the message.
			throw new NumberFormatException(m3u8_url + ": ConnectException");
		} catch (SocketTimeoutException ste) {
			throw new NumberFormatException(m3u8_url
					+ ": SocketTimeoutException");
		} catch (Exception e) {
			throw new NumberFormatException(m3u8_url + ": Exception "
					+ e.toString());
		}
		return getTSNumber(getLastUrl(m3u8playlist));
	}

	/**
	 * Shared by every fillSegment call; each read copies at most 4096 bytes.
	 */
	private final byte[] mReadBuffer = new byte[4096];
	private DefaultHttpClient mHttpClient = GoProHttpClient
			.newInstance(HLS_PORT);

	/**
	 * Fetches the playlist from the camera and returns its contents.
	 * 
	 * @return the playlist text, one line per playlist line
	 * @throws Exception
	 *             if the request fails or the server answers with a non-2xx
	 *             status
	 */
	private String readM3U8() throws Exception {
		String m3u8Uri = m3u8_url;
		HttpGet httpUriRequest = new HttpGet(m3u8Uri);
		org.apache.http.HttpResponse response = mHttpClient
				.execute(httpUriRequest);
		// Integer division accepts only 200 to 299; for example 304 / 100 = 3 and is rejected.
		if (response.getStatusLine().getStatusCode() / 100 != 2) {
			httpUriRequest.abort();
			throw new IOException("readM3U8 HTTP error "
					+ response.getStatusLine().getStatusCode());
		} else {
			InputStream is = response.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(is), 32 * 1024);
			StringBuilder playlist = new StringBuilder();
			String sLine = null;
			while ((sLine = bufferedReader.readLine()) != null) {
				// readLine strips line endings, so each line is re-terminated with "\n" for
				// getLastUrl's Scanner to split again.
				playlist.append(sLine).append(NEW_LINE);
			}
			bufferedReader.close();
			return playlist.toString();
		}
	}

	/**
	 * 
	 * @param urlText
	 *            URL of segment to fetch.
	 * @param ts_file
	 *            boolean flag which indicates is this .ts file.
	 * 
	 */
	private void fillSegment(String urlText, boolean ts_file,
			Segment segBuffer) throws IOException, InterruptedException {
		int bytesRead = 0;
		HttpGet httpUriRequest = null;
		try {
			httpUriRequest = new HttpGet(urlText);
			org.apache.http.HttpResponse response = mHttpClient
					.execute(httpUriRequest);
			// Unlike readM3U8, only statuses of 400 and above are rejected here.
			if (response.getStatusLine().getStatusCode() >= 400) {
				httpUriRequest.abort();
				throw new IOException("transferSegment HTTP error "
						+ response.getStatusLine().getStatusCode());
			}
			// Returning on interruption leaves the buffer unfilled, and the finally block still
			// aborts the request.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			InputStream is = new BufferedInputStream(response.getEntity()
					.getContent());
			while (true) {
				bytesRead = is.read(mReadBuffer);
				// Stops at end of stream, on a full buffer or on interruption; once the buffer is
				// full, the rest of the segment is dropped.
				if (-1 == bytesRead || segBuffer.isFull()
						|| Thread.currentThread().isInterrupted()) {
					break;
				}

				// A chunk larger than the remaining space makes put copy nothing and throw; the
				// catch below logs it and keeps the bytes already written.
				segBuffer.buffer().put(mReadBuffer, 0, bytesRead);
			}

		} catch (BufferOverflowException boe) {
			Log.w(TAG,
					"fillSegment BufferOverflowException, segid/pos/size/bytesLastRead"
							+ segBuffer.id() + ","
							+ segBuffer.buffer().position() + ","
							+ segBuffer.buffer().capacity() + "," + bytesRead);
		} finally {
			if (null != httpUriRequest) {
				// Aborting on every exit path, including after a complete read, releases the
				// connection.
				httpUriRequest.abort();
			}
		}
	}

	/**
	 * Extracts the segment number from the file name of a segment url.
	 * 
	 * @param url
	 *            The url from which the servers segment number will be
	 *            extracted.
	 * @return The integer extracted from the segment number.
	 * @throws NumberFormatException
	 *             if no parsable segment number was found in url.
	 */
	@SuppressWarnings("static-access")
	long getTSNumber(String url) throws NumberFormatException {
		if (TextUtils.isEmpty(url)) {
			throw new NumberFormatException("URL is empty");
		}
		// For ".../live/amba_hls-42.ts" the substring is "amba_hls-42.ts"; removing the extension
		// and then every non-digit leaves "42". With no digits at all, parseLong throws
		// NumberFormatException.
		String segmentNumber = url.substring(url.lastIndexOf("/") + 1,
				url.indexOf(".ts") + 3).replaceAll(".ts", "").replaceAll(
				SLASH_D, "");
		return Long.parseLong(segmentNumber);
	}

	String createUrlByNumber(long segno) {
		// For example, 42 gives the base plus "amba_hls-42.ts", the same name pattern getTSNumber
		// parses.
		return ts_download_url + prefix + segno + DOT_TS;
	}

	// no need for checking sequence.
	// always get the last one only as the latest tsFile to be downloaded.
	String getLastUrl(String playlistContents) {
		// Stays empty when no line contains .ts, which makes getTSNumber throw.
		String lastUrl = EMPTY;
		Scanner scanner = null;
		try {
			scanner = new Scanner(playlistContents);
			while (scanner.hasNextLine()) {
				// Interruption ends the scan early and returns the last .ts line seen so far.
				if (Thread.currentThread().isInterrupted()) {
					break;
				}			
				String line = scanner.nextLine();
				// Lines starting with "playlist" are never taken as segment URLs.
				if (line.startsWith(PLAYLIST)) {
					line.replace(PLAYLIST_M3U8, EMPTY);
				} else if (line.contains(DOT_TS)) {
					lastUrl = line;
					// Relative entries are resolved against the /live/ base; entries starting with
					// http are kept as given.
					if (!line.startsWith(HTTP)) {

						lastUrl = ts_download_url + lastUrl;
					}
				}
			}
		} finally {
			if (null != scanner) {
				scanner.close();
			}
		}
		return lastUrl;
	}
}
