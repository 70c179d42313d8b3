/*
 * Downloads a URL on a background thread, hands the response stream to a subscribed listener, and
 * retries failed attempts with a growing delay. Each attempt runs doDownload in a fresh
 * SafeThread. The attempt waits out its delay on this object's monitor, builds a client through
 * getHttpClient, and publishes it in cli so that shutdown can abort it mid-request. The listener,
 * cli and shutdownFlag are read and written under the same lock, and shutdown's notify cuts a
 * pending delay short. Once retries are exhausted, the listener receives a null stream.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class Downloader {
	public static interface OnDownloaderResult {
		public boolean onDownloaderResult(String id, InputStream resultData);
	}

	private HttpClient cli;
	private OnDownloaderResult listener;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private DownloaderConfig config;
	private boolean shutdownFlag;
	private File tmpdir;

	public Downloader(DownloaderConfig config) {
		logger.d("init");
		this.config = config != null ? config.cloneConfig() : new DownloaderConfig(null);
	}

	public void setPartialsTmpDir(File tmpdir) {
		this.tmpdir = tmpdir;
	}

	/**
	 * Starts attempt zero and waits initialDelaySecs before the first request; the config is
	 * logged once per call.
	 */
	public void download(final String downloadId, final String url, final double initialDelaySecs) {
		config.logDebug(logger);
		doDownloadInNewThread(downloadId, url, initialDelaySecs, 0);
	}

	private void doDownloadInNewThread(final String downloadId, final String url, final double initialDelaySecs, final int retryNo) {
		new SafeThread(new Runnable() {
			public void run() {
				logger.d("thread started");
				doDownload(downloadId, url, initialDelaySecs, retryNo);
			}
		}).start();
	}
	
	private void doDownload(String downloadId, String url, double initialDelaySecs, final int retryNo) {
		InputStream res = null;
		logger.d("doDownload");
		logger.v("downloadId", downloadId);
		logger.v("url", url);
		logger.v("initialDelaySecs", initialDelaySecs);
		logger.v("retryNo", retryNo);
		if (retryNo == 0) {
			logger.v("config", config);
			logger.v("url", url);
		}
		// The delay uses wait rather than sleep so that shutdown's notify can end it early; for
		// example, 0.5 seconds becomes a 500 ms wait.
		synchronized (this) {
			if (initialDelaySecs > 0) {
				try {
					logger.d("sleep");
					wait((long) (initialDelaySecs * 1000));
					logger.d("wakeup");
				} catch (InterruptedException e) {
					logger.e(e);
					return;
				}
			}
			if (shutdownFlag) {
				return;
			}
		}
		logger.d("fire");
		boolean isSuccess = false;
		boolean isCloseRes = false;
		try {
			synchronized (this) {
				cli = getHttpClient();
				// The timeout is configured in seconds, so the default of -1 becomes -1000 ms,
				// which HttpClientBase treats as no connection timeout.
				cli.setHttpTimeout(config.getTimeout() * 1000);
			}
			res = cli.get(url);
			logger.d("success");
			isSuccess = true;
			synchronized (this) {
				if (listener != null && !shutdownFlag) {
					// a rejected result is closed here and downloaded again
					isCloseRes = listener.onDownloaderResult(downloadId, res);
					isSuccess = isCloseRes;
				} else {
					res.close();
				}
			}
		} catch (ClientProtocolException e) {
			logger.e(e);
		} catch (ConnectTimeoutException e) {
			logger.e(e);
		} catch (IOException e) {
			logger.e(e);
		} catch (HttpClient.DownloadAbortedException e) {
			logger.d("aborted!");
			return;
		} finally {
			if (!isCloseRes) {
				Utils.safeClose(res);
			}
			synchronized (this) {
				cli = null;
			}
			// The backoff is delay = initial * coef^retryNo, capped at the max delay; with initial
			// 1 and coef 2, a failed attempt 3 schedules attempt 4 after 8 s. By default the retry
			// count and the delay cap are both Integer.MAX_VALUE.
			if (!isSuccess) {
				// retry if fails
				if(retryNo < config.getRetryMaxCount()) {
					double delay = config.getRetryInitialDelaySecs() * Math.pow(config.getRetryCoef(), retryNo);
					if (delay >= config.getRetryMaxDelaySecs()) {
						delay = config.getRetryMaxDelaySecs();
					}
					doDownloadInNewThread(downloadId, url, delay, retryNo + 1);
				} else {
					if (listener != null) {
						listener.onDownloaderResult(downloadId, null);
					}
				}
			}
		}
	}

	/**
	 * Adds partial-download support only when a temp dir was set; the method is protected so a
	 * subclass can supply another client.
	 */
	protected HttpClient getHttpClient() {
		if (tmpdir == null) {
			logger.d("no partials for http transport");
			return new HttpClientBase();
		} else {
			return new HttpClientPartialSupported(new HttpClientBase(), tmpdir);
		}
	}

	public synchronized void subscribeOnResultListener(OnDownloaderResult listener) {
		this.listener = listener;
	}

	/**
	 * Aborts the in-flight client, if any, then sets the flag and wakes a thread waiting in its
	 * initial delay, which sees the flag and returns.
	 */
	public synchronized void shutdown() {
		logger.d("shutdown");
		if (cli != null) {
			cli.abort();
		}
		shutdownFlag = true;
		notify();
	}
	
	public synchronized void unsubscribeOnResultListener(OnDownloaderResult listener) {
		this.listener = null;
	}

}
