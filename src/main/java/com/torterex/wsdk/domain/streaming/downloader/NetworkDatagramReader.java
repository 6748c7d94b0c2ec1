/*
 * Receives UDP datagrams on a local port, taken from the given Uri, through a non-blocking channel
 * polled by a selector. open must run before read, and close releases the channel and the
 * selector. Each read waits briefly, receives into the caller's buffer and reports how far the
 * buffer advanced.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import android.net.Uri;

import com.torterex.common.Log;
import com.torterex.media.loader.IChunkReader;
import com.torterex.wsdk.internal.GpConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public class NetworkDatagramReader implements IChunkReader {

	private final static String TAG = NetworkDatagramReader.class
			.getSimpleName();

	private final Uri mUri;

	private DatagramChannel mIncomingUdpChannel;

	private Selector mIncomingSelector;

	public NetworkDatagramReader(Uri dataSource) {
		mUri = dataSource;
	}

	@Override
	public void open() throws IOException {
		// Only the Uri's port is used; the channel binds to the wildcard address.
		InetSocketAddress isa = new InetSocketAddress(mUri.getPort());
		mIncomingUdpChannel = DatagramChannel.open();
		mIncomingUdpChannel.configureBlocking(false);
		Log.d(TAG, "binding to " + isa);
		mIncomingUdpChannel.socket().bind(isa);
		mIncomingSelector = Selector.open();
		mIncomingUdpChannel.register(mIncomingSelector, SelectionKey.OP_READ);
	}

	@Override
	public void close() throws IOException {
		try {
			mIncomingUdpChannel.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mIncomingSelector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int read(ByteBuffer readBuffer) throws IOException {
		int position = readBuffer.position();
		if (mIncomingSelector != null) {
			// Waits at most 5 ms, so read returns 0 quickly when nothing has arrived.
			mIncomingSelector.select(5);
		} else {
			throw new IOException("Invalid selector, most likely due to failed call to open()");
		}
		Set<SelectionKey> keys = mIncomingSelector.selectedKeys();

		if (keys.isEmpty()) {
			return 0;
		}
		for (SelectionKey key : keys) {
			if (key.isReadable()) {
				mIncomingUdpChannel.receive(readBuffer);
				// each datagram occupies a fixed-size slot in the buffer
				readBuffer.position(position + GpConfiguration.getInstance().getMaxLtpDatagramSize());
			}
		}
		keys.clear();
		// Starting at position 0, one received datagram returns getMaxLtpDatagramSize, whatever
		// the datagram's real length.
		return readBuffer.position() - position;
	}

}
