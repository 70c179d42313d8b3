/*
 * Typed accessors over a JSON config node for the message bus. They cover the last downloaded
 * message id, a beacons section (hosts, ping frequency) and a msgstores section (hosts, per-signal
 * download delays, downloader settings). Each section object is built on first access from its
 * JSON sub-node and cached, with "{}" used when the key is absent, so a missing section yields
 * defaults instead of null.
 */
package com.obrorio.android.combus;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

public class ComBusConfig extends ComponentConfig{
	private static final String CONFIG_KEY_BEACONS = "beacons";
	private static final String CONFIG_KEY_MSGSTORES = "msgstores";
	private static final String CONFIG_KEY_LAST_ID = "last_id";
	/**
	 * Shared by both nested section classes, which read the same key from their own sub-node.
	 */
	private static final String CONFIG_KEY_HOSTS = "hosts";
	
	
	public Long getCombusLastMsgId() {
		// -1 when no id is stored, so any server message id of 0 or more counts as newer in
		// ComBus.
		return node.getLong(CONFIG_KEY_LAST_ID, -1L);
	}
	public void setCombusLastMsgId(Long last_id) {
		node.setLong(CONFIG_KEY_LAST_ID, last_id);
	}
	
	
	public ComBusConfig(JsonInterface jsonNode) {
		super(jsonNode);
	}

	private BeaconsConfig beaconsConfig;
	public BeaconsConfig getBeaconsConfig() {
		if (beaconsConfig == null) {
			beaconsConfig = new BeaconsConfig(node.getJson(CONFIG_KEY_BEACONS, "{}"));
		}
		return beaconsConfig;
	}

	private MsgStoresConfig msgStoresConfig;
	public MsgStoresConfig getMsgStoresConfig() {
		if (msgStoresConfig == null) {
			msgStoresConfig = new MsgStoresConfig(node.getJson(CONFIG_KEY_MSGSTORES, "{}"));
		}
		return msgStoresConfig;
	}

	public ComBusConfig cloneConfig() {
		return new ComBusConfig(node.cloneFiltered(getPaths()));
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}


	static class BeaconsConfig extends ComponentConfig {
		private static final String CONFIG_KEY_PING_FREQ_SECS = "ping_freq_secs";

		public BeaconsConfig(JsonInterface jsonNode) {
			super(jsonNode);
		}

		public int getBeaconPingFreqSecs() {
			// Defaults to 30 seconds; ComBus passes this as both the reply timeout and the pause
			// between pings.
			return node.getInteger(CONFIG_KEY_PING_FREQ_SECS, 30);
		}
		
		public String[] getHosts() {
			// An empty array when the key is missing, which makes ComBus.setConfig return without
			// starting.
			return node.getArray(CONFIG_KEY_HOSTS, new String[0], String.class);
		} 
		
		public BeaconsConfig cloneConfig() {
			return new BeaconsConfig(node.cloneFiltered(getPaths()));
		}

		@Override
		public JSONObject getPaths() {
			return null;
		}		
	}
	
	static class MsgStoresConfig extends ComponentConfig { 
		private static final String CONFIG_KEY_DOWNLOAD = "download";
        private static final String CONFIG_KEY_DELAYED_DOWNLOAD_SECS = "delayed_download_secs";

		public MsgStoresConfig(JsonInterface jsonNode) {
			super(jsonNode);
		}

		public String[] getHosts() {
			return node.getArray(CONFIG_KEY_HOSTS, new String[0], String.class);			
		}

        public Integer getDelayedDownloadSecs(String requestType) {
            // Returns null when the signal type has no entry, which ComBus treats as no delay.
            return node.getJson(CONFIG_KEY_DELAYED_DOWNLOAD_SECS, "{}").getInteger(requestType, null);
        }
		
        private DownloaderConfig downloadConfig;
		public DownloaderConfig getDownloadConfig() {
			if (downloadConfig == null)  {
				// Built once and cached; ComBus falls back to its alternative downloader config
				// when this one reports isDefault().
				this.downloadConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
			}
			return this.downloadConfig;
		}
		
		public MsgStoresConfig cloneConfig() {
			return new MsgStoresConfig(node.cloneFiltered(getPaths()));
		}

		@Override
		public JSONObject getPaths() {
			return null;
		}
	}
}
