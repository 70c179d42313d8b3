/*
 * Performs a single HTTP GET with Apache HttpClient and returns the body as a stream whose close
 * also releases the response entity. Request headers and a connection timeout are stored first and
 * applied when get runs. The abort method, callable from another thread, marks the client aborted
 * and aborts the stored request; get then turns the resulting IOException into
 * DownloadAbortedException. The response code and headers become readable only after get succeeds.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientBase implements HttpClient {
	/**
	 * Passes every read, skip and mark call straight through to the wrapped stream; only close
	 * adds behaviour.
	 */
	private static class ShutdownOnCloseStream extends InputStream {
		private final InputStream is;
		private final HttpResponse res;

		public ShutdownOnCloseStream(InputStream is, HttpResponse res) {
			this.is = is;
			this.res = res;
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}

		@Override
		public int read() throws IOException {
			return is.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return is.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			return is.read(buffer, offset, length);
		}

		@Override
		public synchronized void reset() throws IOException {
			is.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			return is.skip(byteCount);
		}

		@Override
		public void close() throws IOException {
			// An exception from closing the stream still propagates, but only after the finally
			// step has run.
			try {
				// close underlying stream first
				is.close();
			} finally {
				// consume the rest of the entity content
				try {
					// consumeContent drains the entity so the connection is released; its
					// IOException is ignored because the stream is already closed.
					if (res.getEntity() != null) {
						res.getEntity().consumeContent();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	private Map<String, String> headers = new HashMap<String, String>();
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private HttpGet request;
	/**
	 * The flag is sticky: once set, every later get fails at once with DownloadAbortedException.
	 */
	private AtomicBoolean isAborted = new AtomicBoolean(false);
	private Integer responseCode;
	private Header[] responseHeaders;
	private Long timeoutMsecs;

	public void addRequestHeader(String key, String value) {
		headers.put(key, value);
		logger.d("addRequestHeader");
		logger.v(key, value);
	}

	public void removeRequestHeader(String key) {
		headers.remove(key);
		logger.v("delete header", key);
	}

	public void setHttpTimeout(long timeoutMsecs) {
		this.timeoutMsecs = timeoutMsecs;
		logger.d("setHttpTimeout");
		logger.v("timeout", timeoutMsecs);
	}
	
	public InputStream get(String url) throws DownloadAbortedException, IOException {
		InputStream res = null;
		logger.d("get");
		logger.v("url", url);
		// This block shares a lock with abort. An abort that comes first is caught by the flag
		// check, and one that comes after finds request set and aborts it.
		synchronized (this) {
			if (isAborted.get()) {
				throw new DownloadAbortedException("aborted");
			}
			request = new HttpGet(url);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}			
		}
		// Creates a new DefaultHttpClient on each call. Only the connection timeout is set, and
		// only when positive, so Downloader's default of -1000 leaves the library default in
		// place.
		DefaultHttpClient cli = new DefaultHttpClient();
		if(timeoutMsecs != null && timeoutMsecs > 0) {
			HttpConnectionParams.setConnectionTimeout(cli.getParams(), timeoutMsecs.intValue());
		}
		try {
			HttpResponse response = cli.execute(request);
			HttpEntity entity = response.getEntity();
			res = new ShutdownOnCloseStream(entity.getContent(), response);
			responseHeaders = response.getAllHeaders();
			responseCode = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			if (res != null) {
				Utils.safeClose(res);
			}
			// An abort makes execute fail with an IOException; the flag is what tells it apart
			// from a network failure.
			if (isAborted.get()) {
				logger.d("aborted, close the stream");
				throw new DownloadAbortedException(e);
			} else {
				throw e;
			}
		}
		return res;
	}

	public synchronized void abort() {
		logger.d("abort");
		isAborted.set(true);
		if (request != null) {
			logger.d("abort the request");
			request.abort();
		}
	}

	/**
	 * Set only after a successful get; until then, both this method and getResponseHeader throw
	 * IllegalStateException.
	 */
	public int getResponseCode() {
		if (responseCode == null) {
			throw new IllegalStateException("must be called after get");
		} else {
			return responseCode;
		}
	}

	public String getResponseHeader(String key) {
		if (responseHeaders == null) {
			throw new IllegalStateException("must be called after get");
		} else {
			// The name match is exact and case-sensitive; the first matching header wins, and a
			// null result means the header is absent.
			for (Header header : responseHeaders) {
				if (header.getName().equals(key)) {
					return header.getValue();
				}
			}
			return null;
		}
	}

}
