/*
 * Wraps another HttpClient so that a download is first written to a ".partial" file in a cache
 * directory and can be resumed from that file on a later get. get drops expired cache files, then
 * either starts a fresh download or resumes an existing partial. A resume sends a Range request
 * that re-reads the last TAIL_CHECK_LENGTH bytes, compares them with the file's tail, and appends
 * the rest of the response. A finished download is renamed to a ".completed" file and returned as
 * a stream that deletes that file on close.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;

public class HttpClientPartialSupported implements HttpClient {
	/**
	 * Maps each URL to a cache file named by Utils.escapeFileName plus a ".partial" or
	 * ".completed" suffix.
	 */
	static class PartialStorage
	{
		/**
		 * The product is 216000 ms for partials; completed files expire after 3600 ms.
		 */
		static final long PARTIAL_INVALIDATE_MSECS = 60 * 60 * 60;
		static final long COMPLETED_INVALIDATE_MSECS = 60 * 60;
		long partialInvalidateMsecs = PARTIAL_INVALIDATE_MSECS;
		long completedInvalidateMsecs = COMPLETED_INVALIDATE_MSECS;
		PartialStorage(File dir) {
			this.dir = dir;
		}
	
		/**
		 * Deletes files whose last-modified age exceeds the limit for their suffix; files with
		 * neither suffix are left alone.
		 */
		void invalidatePartials() {
			logger.d("invalidatePartials");
			String[] list = dir.list();
			long now = new Date().getTime();
	
			// File.list returns null when the directory is missing or unreadable, so there is
			// nothing to delete.
			if (list == null) return;
			for (String fname : list) {
				File f = new File(dir, fname);
				long last = f.lastModified();
				logger.v("f", f.getAbsolutePath());
				long delta = now - last;
				logger.v("delta", delta);
				if (fname.endsWith("partial")
						&& delta > partialInvalidateMsecs) {
					logger.d("invalidated");
					f.delete();
				} else if (fname.endsWith("completed")
						&& delta > completedInvalidateMsecs) {
					logger.d("invalidated");
					f.delete();
				}
			}
		}
	
		/**
		 * Any existing partial for the URL is replaced by an empty file.
		 */
		File createPartial(String url) throws IOException {
			File f = new File(dir, Utils.escapeFileName(url) + ".partial");
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			return f;
		}
	
		/**
		 * Returns null when no partial exists, which tells get to start a fresh download.
		 */
		File getPartial(String url) {
			File f = new File(dir, Utils.escapeFileName(url) + ".partial");
			if (f.exists()) {
				return f;
			}
			return null;
		}
	
		File createCompleted(File partial) throws IOException {
			// Keeps only the text before the first dot of the partial's name, so "a.b.partial"
			// becomes "a.completed".
			String fname = partial.getName().split("\\.")[0];
			File f = new File(dir, fname + ".completed");
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			return f;
		}
	
		/**
		 * Deletes every entry in the cache directory regardless of age or suffix.
		 */
		void clear() {
			logger.d("clear");
			String[] list = dir.list();
			long now = new Date().getTime();
			if (list == null) return;
			for (String fname : list) {
				File f = new File(dir, fname);
				f.delete();
			}
		}
	
		Logger logger = Logger.getRootLogger().createChildLogger(this);
		private final File dir;
	};

	private HttpClient http;
	private PartialStorage storage;

	/**
	 * Byte count re-requested and compared when resuming; partials shorter than this are
	 * discarded.
	 */
	protected static final int TAIL_CHECK_LENGTH = 100;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	/**
	 * Set by abort and read under the same lock in appendPartial to turn a read failure into
	 * DownloadAbortedException.
	 */
	private boolean isAborted;

	public HttpClientPartialSupported(HttpClient http, File partialsCacheDir) {
		this.http = http;
		this.storage = new PartialStorage(partialsCacheDir);
	}

	/**
	 * Expired files are removed before the lookup, so a stale partial is never resumed.
	 */
	@Override
	public InputStream get(String urlString)
			throws DownloadAbortedException, IOException {
		logger.d("get");
		logger.v("url", urlString);
		storage.invalidatePartials();
		File partial = storage.getPartial(urlString);
		return partial != null ? resumePartial(partial, urlString)
				: initPartial(urlString);
	}

	@Override
	public synchronized void abort() {
		logger.d("abort");
		isAborted = true;
		http.abort();
	}

	/**
	 * Clears any Range header left by an earlier resume so the server sends the whole body.
	 */
	private InputStream initPartial(String urlString) throws IOException,
			DownloadAbortedException {
		logger.d("initPartial");
		logger.v("url", urlString);

		File partial = storage.createPartial(urlString);
		http.removeRequestHeader("Range");
		return appendPartial(partial, http.get(urlString));
	}

	/**
	 * Example: with a 1000-byte partial the request asks for bytes=900-; the first 100 response
	 * bytes are checked against file bytes 900 to 999, and the rest of the response is appended
	 * from offset 1000.
	 */
	private InputStream resumePartial(File partial, String urlString)
			throws DownloadAbortedException, IOException {
		logger.d("resumePartial");
		logger.v("url", urlString);
		long pl = partial.length();
		logger.v("pl", pl);
		if (pl < TAIL_CHECK_LENGTH) {
			partial.delete();
			return initPartial(urlString);
		}

		// request the last TAIL_CHECK_LENGTH bytes again to verify the partial still matches
		http.addRequestHeader("Range", "bytes=" + (pl - TAIL_CHECK_LENGTH)
				+ "-");

		InputStream httpin = http.get(urlString);

		// A 200 reply means the server ignored the Range header and sent the full body, which is
		// returned without caching.
		if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
			logger.d("partials not supported");
			return httpin;
		}

		byte[] buf = new byte[TAIL_CHECK_LENGTH];
		InputStream in = null;

		try {
			// Fewer than TAIL_CHECK_LENGTH bytes from one read sends the download back to a fresh
			// start.
			if (httpin.read(buf) < TAIL_CHECK_LENGTH) {
				logger.d("cannot read tail");
				return initPartial(urlString);
			}

			in = new FileInputStream(partial);
			in.skip(pl - TAIL_CHECK_LENGTH);

			byte[] existingBuf = new byte[TAIL_CHECK_LENGTH];
			if (in.read(existingBuf) != TAIL_CHECK_LENGTH) {
				logger.d("cannot read tail from partial");
				partial.delete();
				return initPartial(urlString);
			}

			// Only the first, middle and last bytes of the tail are compared.
			if (buf[0] == existingBuf[0] && buf[TAIL_CHECK_LENGTH / 2] == existingBuf[TAIL_CHECK_LENGTH / 2]
					&& buf[TAIL_CHECK_LENGTH - 1] == existingBuf[TAIL_CHECK_LENGTH - 1]) {
				InputStream body = httpin;
				// appendPartial takes over closing the http stream
				httpin = null;
				return appendPartial(partial, body);
			} else {
				logger.d("tails doesn't match");
				partial.delete();

				return initPartial(urlString);
			}

		} finally {
			Utils.safeClose(in);
			if (httpin != null) {
				Utils.safeClose(httpin);
			}
		}
	}

	/**
	 * Copies the response to the end of the partial, then returns a stream over the finished file.
	 */
	private InputStream appendPartial(File partial, InputStream httpin)
			throws IOException, DownloadAbortedException {
		logger.d("appendPartial");
		logger.v("partial", partial.getAbsolutePath());
		OutputStream out = new FileOutputStream(partial, true);
		byte[] buf = new byte[65535];
		boolean keepFiles = false;
		File completed = null;
		try {
			while (true) {
				try {
					int n;
					try {
						n = httpin.read(buf);
					} catch (IOException e) {
						// a failed read keeps the partial so the download can be resumed later
						keepFiles = true;
						throw new IOException(e);
					}
					// End of stream: the partial is renamed to the completed file, and keepFiles
					// stops the finally block from deleting it.
					if (n == -1) {
						completed = storage.createCompleted(partial);
						partial.renameTo(completed);
						logger.v("completed", completed.getAbsolutePath());
						keepFiles = true;

						return new FileInputStreamDeleteOnClose(
								completed, logger);
					}
					out.write(buf, 0, n);

				} catch (IOException e) {
					// Any read failure while isAborted is set is reported as an abort rather than
					// as a plain IOException.
					synchronized (this) {
						if (isAborted) {
							logger.d("aborted, stop downloading NOW");
							throw new DownloadAbortedException(e);
						} else {
							throw e;
						}
					}
				}
			}
		} finally {
			Utils.safeClose(out);
			Utils.safeClose(httpin);
			logger.v("keepFiles", keepFiles);
			// A write failure leaves keepFiles false, so the partial is deleted; a read failure
			// keeps it for a later resume.
			if (!keepFiles) {
				if (partial != null) {
					partial.delete();
				}
				if (completed != null) {
					completed.delete();
				}
			}
		}
	}

	/**
	 * The header methods below pass straight through to the wrapped client.
	 */
	@Override
	public void addRequestHeader(String key, String value) {
		http.addRequestHeader(key, value);
	}

	@Override
	public void removeRequestHeader(String key) {
		http.removeRequestHeader(key);
	}

	@Override
	public void setHttpTimeout(long timeout) {
		http.setHttpTimeout(timeout);
	}

	@Override
	public String getResponseHeader(String key) {
		return http.getResponseHeader(key);
	}

	@Override
	public int getResponseCode() {
		return http.getResponseCode();
	}
	
	
	/**
	 * Lets the cached completed file live only until the caller closes the stream.
	 */
	public static class FileInputStreamDeleteOnClose extends FileInputStream
	{
		Logger logger;
		private File f;

		public FileInputStreamDeleteOnClose(File file, Logger logger) throws FileNotFoundException {
			super(file);
			this.f = file;
			this.logger = logger;
		}
		
		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				// Nulling f makes a second close skip the delete.
				if (f != null) {
					logger.d("invalidate");
					f.delete();
					f = null;
				}
			}
		}
	}
}
