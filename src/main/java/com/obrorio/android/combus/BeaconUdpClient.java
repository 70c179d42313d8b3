/*
 * Sends one UDP ping carrying the app key, sid and last downloaded message id to a beacon host,
 * then waits for a single JSON reply on a background thread. ping() starts that thread, which
 * repeats the ping until a usable reply arrives and hands it to every listener once, then ends.
 * Callers must call ping() again to keep polling. shutdownFlag, the listener list and the
 * wait/notify used for pauses share this object's monitor, so shutdown() wakes a pausing thread
 * and stops any later listener call.
 */
package com.obrorio.android.combus;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class BeaconUdpClient implements BeaconClient { 
	/**
	 * Read and written only while holding this object's monitor; once true it never goes back, so
	 * a shut-down client cannot be reused.
	 */
	protected boolean shutdownFlag;
	private Logger logger = Logger.getRootLogger().createChildLogger("ComBus" + this.getClass().getSimpleName());
	private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
	private StateBasicConfig userConfig;
	private String host;
	private int port;

	public BeaconUdpClient(StateBasicConfig config, String host, int port) {
		// Stores its own clone, so later changes to the caller's config object do not alter the
		// app key or sid sent in pings.
		this.userConfig = config.cloneConfig();
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Returns the parsed reply, or null when no reply came in time, the client was shut down or a
	 * socket error occurred. A reply that is not valid JSON yields an empty JSONObject, which
	 * ping() treats as an unknown response.
	 */
	protected JSONObject doPingAndWaitForReply(long lastDownloadedMessageId, double replyTimeoutSecs) {
		DatagramSocket udpSender = null;
		JSONObject resultData = null;
		
		try {
			// A fresh socket per call, closed in the finally block, so no socket outlives one
			// ping.
			udpSender = new DatagramSocket();

			udpSender.setReceiveBufferSize(256);
			udpSender.setSendBufferSize(1024);
			
			InetAddress ip = InetAddress.getByName(host);
		
			JSONObject msg = new JSONObject();
			msg.put("app_id", userConfig.getAppKey());
			msg.put("sid", userConfig.getSid());
			msg.put("last_id", lastDownloadedMessageId);

			String strMsg = msg.toString();
			udpSender.send(new DatagramPacket(strMsg.getBytes(), 
										      strMsg.getBytes().length, 
										      ip, 
										      port));
			
			logger.d("do ping");
			logger.v("sendPacket", strMsg + " (" + host + ":" + port + ")");
			
			
			// A reply longer than 1024 bytes is cut off by DatagramPacket, and the shortened text
			// then fails JSON parsing.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			String receivedText = null;
			// The 1s receive timeout lets the loop check shutdownFlag at least once a second
			// instead of blocking for the whole reply timeout.
			udpSender.setSoTimeout(1000);
			long startTp = new Date().getTime();
			logger.d("wait");
			logger.v("replyTimeoutSecs", replyTimeoutSecs);
			
			// poll in 1s slices until a reply arrives, the reply timeout passes or we are shut down
			do {
				try {
					udpSender.receive(packet);
					logger.d("data received");
					receivedText = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
					logger.v("data", receivedText);
					break;
				} catch (SocketTimeoutException e) {
					long currTp = new Date().getTime();
					// Elapsed time is measured from just before the first receive; with
					// replyTimeoutSecs 30 the loop gives up on the first timeout at or after 30s.
					if (currTp - startTp >= replyTimeoutSecs * 1000) {
						logger.d("timeout " + e);
						break;
					}	
				}
												
				synchronized (this) {
					if (shutdownFlag) {
						break;						
					}
				}
				
			} while (true);
			
			if (receivedText != null) {
				resultData = new JSONObject(receivedText);
			}

		} catch (UnknownHostException e) {
			logger.e(e);
		} catch (SocketException e) {
			logger.e(e);
		} catch (JSONException e) {
			resultData = new JSONObject();
			logger.e(e);
		} catch (IOException e) {
			logger.e(e);
		} finally {
			if (udpSender != null) {
				udpSender.close();
			}
		}
		
		return resultData;
	}
	
	@Override
	synchronized public void ping(final long lastDownloadedMessageId, 
								  final double timeoutSecs,
								  final boolean skipFirstPing) {
		// ping() runs only once per object in practice, since each delivered reply ends the thread
		// and shutdown blocks restarts.
		if (shutdownFlag) {
			throw new RuntimeException("unable to start, was shutted down, use a new object");
		}
		
		logger.v("ping lastDownloadedMessageId", lastDownloadedMessageId);
		logger.v("timeoutSecs", timeoutSecs);

		new SafeThread(new Runnable() {				
			@Override
			public void run() {
				if (skipFirstPing) {
					doWait(timeoutSecs);				
				}
				
				while (true)  {
					synchronized (BeaconUdpClient.this) {
						if (shutdownFlag) {
							break;
						}
					}
					
					// Timestamps in seconds decide whether a failed attempt returned early enough
					// to need a pause.
					long startTs = Utils.getUnixTimestampSecs();
					JSONObject replyData = doPingAndWaitForReply(lastDownloadedMessageId, timeoutSecs);
					long endTs = Utils.getUnixTimestampSecs();
					
					// no reply
					if (replyData == null) {
						// if the attempt failed quickly, wait out the rest of the period before retrying
						double used = endTs - startTs;
						// With timeoutSecs 30: a failure after 2s waits 28s before retrying, while
						// a failure after 20s (not under 15) retries at once.
						if (used < timeoutSecs/2) {
							long delta = (long) (timeoutSecs - used);

							logger.d("error, wait");
							logger.v("delta", delta);
							
							doWait(delta);
						}					
						
						continue;
					}
					
					Long lastId = null;
					String s = null;
					Long messageId = null;
					
					try {
						if (replyData.has("s")) {
							s = replyData.getString("s");
							// When s is "n" no message_id is read, so messageId stays null.
							if (!s.equals("n")) {
								messageId = replyData.getLong("message_id");
							}
						} else if (replyData.has("last_id")) {
							lastId = replyData.getLong("last_id");
						} else {
							logger.e("unknown response from server is received");
							doWait(timeoutSecs);
							continue;
						}
							
						// Checking the flag under the same lock that shutdown() takes ensures no
						// listener is called after shutdown.
						synchronized (BeaconUdpClient.this) {
							if (shutdownFlag) {
								break;
							} else {
								onResponse(lastId, messageId, s);
							}
						}
						
					} catch (JSONException e) {
						logger.e(e);
						doWait(timeoutSecs);
						continue;
					}
					
					// A delivered response ends the thread.
					break;				
				}				
			}
		}).start();		
	}

	/**
	 * wait() releases the monitor, so shutdown() can run meanwhile and its notify() ends the pause
	 * early.
	 */
	synchronized private void doWait(double timeoutSecs) {
		// wait(0) would wait until shutdown, so the shortest wait is 1 ms.
		long timeoutMsecs = Math.max(1, (long) (timeoutSecs * 1000));
		
		logger.d("doWait");
		logger.v("waitMsecs", timeoutMsecs);

		try {
			this.wait(timeoutMsecs);
		} catch (InterruptedException e) {
			logger.e(e);
		}
	}
	
	/**
	 * Listeners run on the ping thread while this object's monitor is held.
	 */
	synchronized private void onResponse(Long lastId, Long messageId, String s) {
		for (EventListener listener : listeners) {
			listener.onBeaconResponse(lastId, messageId, s);
		}
	}
	
	@Override
	synchronized public BeaconClient addEventListener(EventListener listener) {
		listeners.add(listener);
		return this;
	}
	
	@Override
	synchronized public void shutdown() {
		// Setting the flag, clearing listeners and notifying under one lock stops the ping thread
		// at its next check and wakes it from doWait.
		shutdownFlag = true;
		listeners.clear();
		notify();
	}
}
