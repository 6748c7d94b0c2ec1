/*
 * Builds Apache HTTP clients for the camera's stream server. Each call returns a new client whose
 * thread-safe connection manager lets several threads share it. Only the plain http scheme on the
 * given port is registered, and connects or reads fail after three seconds.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP client for the camera's stream server: plain http on the given port, pooled connections
 * and short timeouts.
 */
class GoProHttpClient {

	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int READ_TIMEOUT_MS = 3000;

	private GoProHttpClient() {
	}

	static DefaultHttpClient newInstance(int port) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MS);
		SchemeRegistry registry = new SchemeRegistry();
		// The port becomes the default for http URLs that give none; no https scheme is
		// registered, so https requests cannot be executed through this client.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
