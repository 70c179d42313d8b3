/*
 * Typed view over a JSON-backed configuration node that holds the downloader's retry and timeout
 * settings. Each retry getter reads its key with a sentinel default and maps a missing or
 * out-of-range value to a fallback, so Downloader can use the results directly in its backoff
 * formula. The setters write straight to the node, and update copies one config's values into
 * another.
 */
package com.obrorio.android.downloader;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.logger.Logger;

import org.json.JSONObject;

public class DownloaderConfig extends ComponentConfig {	
	private static final String CONFIG_KEY_RETRY_INITIAL_DELAY_SECS = "retry_initial_delay";
	private static final String CONFIG_KEY_RETRY_MAX_DELAY_SECS = "retry_max_delay";
	private static final String CONFIG_KEY_RETRY_MAX_COUNT = "retry_max_count";
	private static final String CONFIG_KEY_RETRY_COEFFICIENT = "retry_coefficient";
	private static final String CONFIG_KEY_TIMEOUT = "timeout";
	/**
	 * True when the node had no keys at construction; update overwrites it with the source
	 * config's flag.
	 */
	private boolean isDefault = false;
	
	public DownloaderConfig(JsonInterface node) {
		super(node);
		init();
	}
	/**
	 * Copies all five settings and the default flag from another config into this config's node.
	 */
	public void update(DownloaderConfig config) {
		isDefault = config.isDefault;
		node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, config.node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, null));
		node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, config.node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, null));
		node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT, config.node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, null));
		node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT, config.node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, null));
		node.setInteger(CONFIG_KEY_TIMEOUT, config.node.getInteger(CONFIG_KEY_TIMEOUT, null));
	}
	private void init() {
		isDefault = (node.getKeys().size() == 0);
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	public double getRetryInitialDelaySecs() {
		double res = node.getDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, -1.0); 
		// A missing key gives -1, so the initial delay falls back to 1 second.
		if (res <= -1.0) {
			res = 1;
		}
		return res;
	}
	public void setRetryInitialDelaySecs(double retryInitialDelaySecs) {
		node.setDouble(CONFIG_KEY_RETRY_INITIAL_DELAY_SECS, retryInitialDelaySecs);
	}
	public int getRetryMaxDelaySecs() {
		int res = node.getInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, -1); 
		// A missing key means the retry delay has no cap.
		if (res == -1) {
			res = Integer.MAX_VALUE;
		}
		return res;		
	}
	public void setRetryMaxDelaySecs(int retryMaxDelaySecs) {
		node.setInteger(CONFIG_KEY_RETRY_MAX_DELAY_SECS, retryMaxDelaySecs);
	}
	public int getRetryMaxCount() {
		int res = node.getInteger(CONFIG_KEY_RETRY_MAX_COUNT, -1);
		// A missing key means retries are bounded only by Integer.MAX_VALUE.
		if (res == -1) {
			res = Integer.MAX_VALUE;
		}
		return res;
	}
	public void setRetryMaxCount(int maxRetryCount) {
		node.setInteger(CONFIG_KEY_RETRY_MAX_COUNT, maxRetryCount);		
	}
	public double getRetryCoef() {
		double res = node.getDouble(CONFIG_KEY_RETRY_COEFFICIENT, -1.0);
		// A missing, zero or tiny coefficient becomes 1.0, which keeps every retry delay equal to
		// the initial delay.
		if (res <= 0.001) {
			res = 1.0;
		}
		return res;
	}
	public void setRetryCoef(Double retryCoef) {
		node.setDouble(CONFIG_KEY_RETRY_COEFFICIENT, retryCoef);
	}	
	public int getTimeout() {
		// Unlike the retry getters, this returns a missing key as -1 with no fallback; Downloader
		// multiplies it by 1000.
		return node.getInteger(CONFIG_KEY_TIMEOUT, -1);
	}
	public void setTimeout(int timeout) {
		node.setInteger(CONFIG_KEY_TIMEOUT, timeout);
	}
	public DownloaderConfig cloneConfig() {		
		// Clones the node filtered by getPaths, which in this class returns null.
		return new DownloaderConfig(node.cloneFiltered(getPaths()));
	}
	public void logDebug(Logger logger) {		
		logger.v("config", node);
	}
	@Override
	public JSONObject getPaths() {
		return null;
	}	
}
