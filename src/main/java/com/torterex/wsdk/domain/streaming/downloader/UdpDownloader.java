/*
 * Fills Segment buffers from an IChunkReader and, when an outgoing address is given, keeps a
 * camera stream alive over UDP. start opens the reader and schedules a keepalive packet on its own
 * thread; stop cancels the keepalive, closes its socket and closes the reader. Each fill reads
 * until the buffer is full, data stops after some has arrived, or the thread is interrupted, then
 * signals playback readiness if anything came in. mLastWriteTime marks the last fill that
 * delivered data and drives a warning when the stream goes quiet.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.media.loader.BaseDownloader;
import com.torterex.media.loader.IChunkReader;
import com.torterex.media.player.contract.OnPlaybackReadyListener;
import com.torterex.media.util.Segment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class UdpDownloader extends BaseDownloader {

	private static final int CAM_STREAM_CMD_ID_KEEPALIVE = 2;

	/**
	 * Milliseconds between keepalive sends.
	 */
	private static final int CAM_STREAM_KEEPALIVE_PERIOD = 2500;

	private static final String TAG = UdpDownloader.class.getSimpleName();

	/**
	 * Milliseconds without data after which an empty poll logs a warning.
	 */
	private static final long WRITE_TIMEOUT_WAKEUP_THRESHOLD = 2000;

	private final IChunkReader mDatagramReader;

	private final String mOutgoingIpAddress;

	private DatagramSocket mOutgoingSocket;

	private ScheduledExecutorService mKeepaliveExecutor;

	/**
	 * Stays 0 until the first fill that delivers data, which disables the timeout warning until
	 * then.
	 */
	private long mLastWriteTime;

	public UdpDownloader(IChunkReader datagramReader, OnPlaybackReadyListener callback) {
		// Without an outgoing address, no keepalive socket or thread is created.
		this(datagramReader, null, callback);
	}

	public UdpDownloader(IChunkReader datagramReader, String outgoingIpAddress, OnPlaybackReadyListener callback) {
		super(callback);
		mDatagramReader = datagramReader;
		mOutgoingIpAddress = outgoingIpAddress;
	}

	@Override
	public void start() {
		super.start();
		startCameraStreamer();
	}

	@Override
	public void stop() {
		super.stop();
		stopCameraStreamer();
	}

	private void startCameraStreamer() {
		Log.d(TAG, "startCameraStreamer");
		// A failure to open is only logged, so start still returns normally.
		try {
			setupOutgoingSocket();
			setupIncomingSocket();
		} catch (IOException e) {
			Log.w(TAG, "startCameraStreamer", e);
		}
	}

	private void stopCameraStreamer() {
		Log.d(TAG, "stopCameraStreamer");
		teardownOutgoingSocket();
		teardownIncomingSocket();
	}

	@Override
	public void fill(Segment buffer) throws IOException, IllegalStateException,
			InterruptedException {
		while (!Thread.currentThread().isInterrupted() && null != buffer
				&& buffer.size() < buffer.buffer().capacity()) {

			int bytesRead = mDatagramReader.read(buffer.buffer());
			if (bytesRead == 0) {
				// Once some data has arrived, a quiet read hands over the partial buffer; an empty
				// buffer keeps polling.
				if (buffer.size() > 0) {
					break;
				} else {// empty
					long writeTimeDiff = System.currentTimeMillis()
							- mLastWriteTime;
					if (mLastWriteTime > 0
							&& writeTimeDiff > WRITE_TIMEOUT_WAKEUP_THRESHOLD) {
						Log.w(TAG, "timeout writeTimeDiff, " + writeTimeDiff);
						mLastWriteTime = System.currentTimeMillis();
					}
				}
			}
		}
		if (buffer != null && buffer.size() > 0) {

			mLastWriteTime = System.currentTimeMillis();
			notifyPlaybackReady();
		}
	}

	private void setupOutgoingSocket() throws SocketException {
		if (mOutgoingIpAddress != null) {
			mOutgoingSocket = new DatagramSocket();

			mKeepaliveExecutor = Executors
					.newSingleThreadScheduledExecutor(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable runnable) {
							return new Thread(runnable, "gp_keepalive");
						}
					});
			// The first keepalive goes out immediately, and each later one follows 2500 ms after
			// the previous send finishes.
			mKeepaliveExecutor.scheduleWithFixedDelay(
					new KeepaliveRunnable(mOutgoingSocket, mOutgoingIpAddress,
							getUdpPort()), 0, CAM_STREAM_KEEPALIVE_PERIOD,
					TimeUnit.MILLISECONDS);

		}
	}

	private void teardownOutgoingSocket() {
		if (mKeepaliveExecutor != null) {
			// The keepalive thread is stopped before the socket it sends on is closed.
			mKeepaliveExecutor.shutdownNow();
		}
		if (mOutgoingSocket != null) {
			mOutgoingSocket.close();
		}
	}

	private void setupIncomingSocket() throws IOException {
		mDatagramReader.open();
	}

	private void teardownIncomingSocket() {
		try {
			mDatagramReader.close();
		} catch (Exception e) {
			// Close errors are only logged, so stop always completes.
			Log.w(TAG, "ignoring:" + e.toString());
		}
	}

	int getUdpPort() {
		// Fixed destination port for keepalive packets.
		return 8554;
	}

	private static class KeepaliveRunnable implements Runnable {

		private final DatagramSocket mOutgoingSocket;

		private final SocketAddress mOutgoingSocketAddress;

		private final DatagramPacket mKeepalivePacket;

		/**
		 * Built once with Locale.US so the float is always formatted with a dot, giving
		 * "0.000000"; the third field is CAM_STREAM_CMD_ID_KEEPALIVE.
		 */
		private static final byte[] KEEPALIVE_COMMAND = String.format(
				Locale.US, "_GPHD_:%d:%d:%d:%1f\n", 0, 0,
				CAM_STREAM_CMD_ID_KEEPALIVE, 0f).getBytes();

		public KeepaliveRunnable(DatagramSocket mOutgoingSocket,
				String outgoingIpAddress, int port) throws SocketException {
			super();
			this.mOutgoingSocket = mOutgoingSocket;
			mOutgoingSocketAddress = new InetSocketAddress(outgoingIpAddress,
					port);
			// Built once and resent unchanged every period.
			mKeepalivePacket = new DatagramPacket(KEEPALIVE_COMMAND,
					KEEPALIVE_COMMAND.length, mOutgoingSocketAddress);
		}

		@Override
		public void run() {
			try {
				mOutgoingSocket.send(mKeepalivePacket);
			} catch (IOException e) {
				Log.w(TAG, "sendUdpCommand", e);
			}

		}
	}
}
