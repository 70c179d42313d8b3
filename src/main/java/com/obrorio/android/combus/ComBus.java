/*
 * Runs a polling cycle against a beacon and a message store, with callbacks from client threads
 * posted onto the ObrorioThread. A beacon reply carrying last_id records it and pings again after
 * one ping period. A signal for a newer message starts a download, optionally after a random delay
 * chosen per signal type. Downloaded message data goes to every MessageListener. Messages that ask
 * to be acknowledged trigger another immediate download carrying their ids; otherwise the cycle
 * returns to the beacon. Hosts are picked from the configured lists by an Adler32 hash of
 * "appKey:sid", so one user always maps to the same host for a given list.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alternates between beacon pings and message store downloads. All state changes are posted to the
 * ObrorioThread. Every schedule shuts down both clients before creating one, so at most one of
 * each is live.
 */
public class ComBus implements BeaconClient.EventListener, 
							   MsgstoreClient.EventListener {
	public interface MessageListener {
		void onMessage(JSONObject message);
	}

	
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	
	private StateBasicConfig userConfig;
	private ComBusConfig config;

	private BeaconClient beaconClient;
	private MsgstoreClient msgstoreClient;
	private List<MessageListener> newMessageListeners = new ArrayList<ComBus.MessageListener>(); 
	/**
	 * Message id from the beacon signal that started the current download round, kept so
	 * acknowledgement rounds send it again.
	 */
	private Long lastSignalMessageId;

    private DownloaderConfig alternativeDownloaderConfig; 

    
	public ComBus() {
		getObrorioThread().check();
		logger.d("create");
	}
	
	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}
	
	private ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}
	
	/**
	 * Returns without starting anything when either config is null or either host list is empty.
	 * It restarts the cycle only when at least one of the three configs differs from the stored
	 * one.
	 */
	public void setConfig(final StateBasicConfig userConfig,
			  			  final ComBusConfig config,
			  			  final DownloaderConfig alternativeDownloaderConfig) {
		getObrorioThread().check();
		
		logger.v("initComBusConfig", config == null ? null : config.toJSONString());
		
		if (userConfig == null) {
			return;
		}
		if (config == null) {
			return;
		}		
		if (config.getBeaconsConfig().getHosts().length == 0 ||
			config.getMsgStoresConfig().getHosts().length == 0) {
			return;
		}
		
		boolean modified = false;
		
		if (!userConfig.equals(this.userConfig)) {
			modified = true;
			this.userConfig = userConfig.cloneConfig();
		}
		if (!config.equals(this.config)) {
			modified = true;
			this.config = config.cloneConfig();
		}
		
		if (!alternativeDownloaderConfig.equals(this.alternativeDownloaderConfig)) {
			modified = true;
			this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();			
		}
		
		if (!modified) {
			logger.d("nothing to do");
			return;
		}
		
		// Stops current clients, then posts a fresh beacon client whose first ping goes out at
		// once.
		shutdown();
		schedulePingBeacon(false);			
	}
	/**
	 * skipFirstPing true makes the new client wait one ping period before pinging, which the cycle
	 * uses after each successful beacon reply.
	 */
	private void schedulePingBeacon(final boolean skipFirstPing) {
		logger.d("schedule beacon");
		logger.v("skipFirstPing", skipFirstPing);
		
		getObrorioThread().post(new Runnable() {			
			@Override
			public void run() {
				// Shutting down both clients before creating a new one keeps at most one client
				// live at a time.
				shutdown();
				beaconClient = createBeaconClient();
				beaconClient.addEventListener(ComBus.this);
				beaconClient.ping(config.getCombusLastMsgId(), 
								  config.getBeaconsConfig().getBeaconPingFreqSecs(), 
								  skipFirstPing);				
			}
		});
	}
	private void schedulePingMsgstore(final ArrayList<Long> ackIds,
									  final double initialDelaySecs,
									  final Long lastSignalMessageId) {
		logger.d("schedule msgstore");
		logger.v("ackIds", ackIds);
		logger.v("initialDelaySecs", initialDelaySecs);
		logger.v("signalMessageId", lastSignalMessageId);
		
		// The field is set at call time and read when the posted runnable runs, so a later call
		// before that point replaces the id used.
		this.lastSignalMessageId = lastSignalMessageId;
		getObrorioThread().post(new Runnable() {			
			@Override
			public void run() {
				shutdown();
				msgstoreClient = createMsgstoreClient();
				msgstoreClient.addEventListener(ComBus.this);
				msgstoreClient.downloadMsgs(ackIds,
											initialDelaySecs,
											config.getCombusLastMsgId(), 
											ComBus.this.lastSignalMessageId);
			}
		});		
	}
	
	@Override
	public void onMsgstoreResponse(final JSONObject[] msgs,
								   final long downloadedLastId) {
		getObrorioThread().post(new Runnable() {			
			@Override
			public void run() {
				logger.d("msgstore response");
				for (JSONObject msg : msgs) {
					logger.v("msg[]", msg);
				}
				logger.v("lastId", downloadedLastId);
				
				// Stored before messages are handed out, so the next beacon ping or download
				// reports this id as the last one downloaded.
				config.setCombusLastMsgId(downloadedLastId);
				
				// call listeners and create list of to-ack messages
				ArrayList<Long> messageIdsToAck = new ArrayList<Long>();
				for (JSONObject message : msgs) {
					JSONObject data;
					Long messageId = null;
					
					try {
						// A message whose parsing fails is neither delivered nor acknowledged.
						if (message.has("should_ack") && message.getBoolean("should_ack")) {
							messageId = message.getLong("id");
						}						
						data = message.getJSONObject("data");
					} catch (JSONException e) {
						data = null;
						logger.e("unable to parse message");
						logger.e(e);
					}
					
					//
					// call listeners
					//
					if (data != null) {
						if (messageId != null) {
							messageIdsToAck.add(messageId);
							logger.v("to ack: " + messageId);
						}
						onMessage(data);
					}
				}
				
				// No pending acknowledgements means the round is finished and the beacon is pinged
				// immediately.
				if (messageIdsToAck.size() == 0) {
					schedulePingBeacon(false);					
				} else {
					// Acknowledgements are sent through an immediate download that reuses the
					// original signal id.
					schedulePingMsgstore(messageIdsToAck, 0.0, lastSignalMessageId);
				}
			}
		});		
	}
	@Override
	public void onMsgstoreError() {
		// schedulePingBeacon posts its own work, so calling it directly from the client's thread
		// is acceptable.
		schedulePingBeacon(false);
	}
	
	@Override
	public void onBeaconResponse(final Long lastId,
								 final Long messageId,
								 final String s) {
		getObrorioThread().post(new Runnable() {			
			@Override
			public void run() {
				logger.v("beacon response lastId", lastId);
				logger.v("messageId", messageId);
				logger.v("s", s);
				
				if (lastId != null) {
					config.setCombusLastMsgId(lastId);
					schedulePingBeacon(true);					
				} else if (s != null) {
					double delayedDownloadSecs;

					// message already downloaded, keep pinging the beacon
					if ((messageId != null) && (messageId <= config.getCombusLastMsgId())) {
						schedulePingBeacon(true);
					} else {
                        // new message, use delays for s-based download
						Integer maxValue = config.getMsgStoresConfig().getDelayedDownloadSecs(s);
						if (maxValue == null || maxValue <= 0) {
							delayedDownloadSecs = 0;
						} else {
							// Delay is uniform in [0, maxValue); with maxValue 10 a download may
							// start anywhere from 0 to just under 10 seconds later.
							delayedDownloadSecs = Math.random() * maxValue;
							logger.d("delayed download schedule");
							logger.v("delaySecs=" + delayedDownloadSecs);
						}
						
						schedulePingMsgstore(null, 
										 	 delayedDownloadSecs,
										 	 messageId);
					}
				} else {
					logger.w("unexpected result is received from beacon, reschedule");
					schedulePingBeacon(true);
				}
			}
		});		
	}
	
	public void shutdown() {
		getObrorioThread().check();
		if (beaconClient != null) {
			beaconClient.shutdown();
		}
		if (msgstoreClient != null) {
			msgstoreClient.shutdown();			
		} 
	}
	
	protected BeaconClient createBeaconClient() {
		ConnectionStringParser parser = new ConnectionStringParser(
				roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(),
							config.getBeaconsConfig().getHosts()));
		return new BeaconUdpClient(userConfig, parser.getHost(), parser.getPort());
	}
	
	protected MsgstoreClient createMsgstoreClient() {
		ConnectionStringParser parser = new ConnectionStringParser(
				roundRobin(userConfig.getAppKey() + ":" + userConfig.getSid(), 
						   config.getMsgStoresConfig().getHosts()));

        DownloaderConfig downloadConfig = config.getMsgStoresConfig().getDownloadConfig();
        if (downloadConfig.isDefault()) {
            downloadConfig = this.alternativeDownloaderConfig;
            logger.d("use alternative downloader config");
        }
		
		return new MsgstoreHttpClient(parser.getHost(), 
									  parser.getPort(), 
						              userConfig,
                                      downloadConfig);
	}
	
	/**
	 * Adler32 values are non-negative and below 2^32, so the modulo gives a valid index; with
	 * three hosts a checksum of 7 picks index 1. An empty array would divide by zero, which
	 * setConfig's host check prevents.
	 */
	protected static <T> T roundRobin(String key, T[] hosts) {
	    Adler32 ad32 = new Adler32();
	    ad32.update(key.getBytes());    
	    return hosts[(int) (ad32.getValue() % hosts.length)];
	}
	
	public void addMessageListener(MessageListener listener) {
		getObrorioThread().check();
		newMessageListeners.add(listener);
	}
	
	/**
	 * Posts again so listeners always run on the ObrorioThread, holding this object's monitor
	 * while they iterate.
	 */
	private void onMessage(final JSONObject data) {
		getObrorioThread().post(new Runnable() {			
			@Override
			public void run() {
				logger.d("new message");
				logger.v("data", data);
				
				synchronized (ComBus.this) {
					for (MessageListener listener : newMessageListeners) {
						listener.onMessage(data);
					}					
				}
			}
		});
	}
	
	protected static class ConnectionStringParser {
		private String host;
		private int port;

		/**
		 * Splits "host:port" at the first colon, e.g. "beacon:5000" gives host "beacon" and port
		 * 5000. A string without a colon makes substring throw, and a non-numeric port makes
		 * parseInt throw.
		 */
		ConnectionStringParser(String string) {
			int colonPos = string.indexOf(':');
			host = string.substring(0, colonPos);
			port = Integer.parseInt(string.substring(colonPos + 1));
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}
	}
}
