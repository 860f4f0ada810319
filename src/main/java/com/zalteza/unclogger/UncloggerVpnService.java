/*
 * Runs a VPN service that handshakes with a server over UDP, builds a tun interface from the
 * server's welcome reply, then hands both file descriptors to native code that carries traffic
 * until it is stopped. Every status move goes through changeStatus into the shared static
 * liveVpnStatus. changeStatus also defers a broadcast and notification update, logs an analytics
 * event, and schedules automatic reconnects after errors. Screen and charger receivers schedule
 * delayed disconnects when the screen goes off on battery, and reconnect after unlock or charger
 * plug-in; they share wasConnectedWhenScreenWasOn, waitingForScreenUnlock and
 * consequentReconnectCounter. onStartCommand and the reconnect paths call connectVpn, which starts
 * a thread whose run() refuses to start while another session holds the running flag.
 */
package com.zalteza.unclogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Random;

public class UncloggerVpnService extends VpnService implements Runnable {

	/**
	 * VPN_PROTOCOL_VERSION is the fourth byte of the hello packet built in handshake, and
	 * HELLO_PACKET_ID is its first byte.
	 */
	public static final byte VPN_PROTOCOL_VERSION = 3;
	public static final byte HELLO_PACKET_ID = 3;
	private static final String TAG = UncloggerVpnService.class.getName();
	static {
		// Provides jniRun, jniStop and the byte counters; it is loaded when the class loads,
		// before any native method can be called.
		System.loadLibrary("com_zalteza_unclogger");
	}
	/**
	 * Set just before the tun interface is created and reset to 0 whenever the stored status
	 * becomes DISCONNECTED; getConnectedSeconds reads 0 as "not connected".
	 */
	private static long connectedTimestamp = 0;
	/**
	 * When silenceNextDisconnectEvent is true, displayNotification blanks the ticker text;
	 * changeStatus clears both silence flags on ERROR or BROKEN.
	 */
	public static boolean silenceNextDisconnectEvent = false;
	public static boolean silenceNextConnectEvent = false;
	/**
	 * Delays in milliseconds: DISCONNECT_TIMEOUT runs from screen-off or charger unplug until
	 * stop(), RECONNECT_TIMEOUT applies once more than three reconnects in a row have run, and
	 * SCREEN_LOCK_RECHECK_TIMEOUT is the keyguard polling interval.
	 */
	public static int DISCONNECT_TIMEOUT = 3000;
	public static int RECONNECT_TIMEOUT = 1000;
	public static int SCREEN_LOCK_RECHECK_TIMEOUT = 200;
	/**
	 * statusCodeToString finds status names by reflection over public int fields starting with
	 * VPN_STATUS, so codes must stay distinct and any new int field with that prefix becomes a
	 * status name; the String constants with that prefix are skipped by the type check.
	 */
	public static final String VPN_STATUS_EXTRA = ".STATUS";
	public static final int VPN_STATUS_DISCONNECTED = 0;
	public static final int VPN_STATUS_CONNECTED = 1;
	public static final int VPN_STATUS_CONNECTING = 2;
	public static final int VPN_STATUS_DISCONNECTING = 3;
	public static final int VPN_STATUS_ERROR = 4;
	public static final int VPN_STATUS_BROKEN = 5;
	/**
	 * Static and shared by the service thread, the receivers and onStartCommand; only changeStatus
	 * writes it.
	 */
	public static int liveVpnStatus = VPN_STATUS_DISCONNECTED;

	/**
	 * run() uses running to stop a second tunnel thread from starting, and stop() calls jniStop
	 * only while it is true.
	 */
	private Boolean running = false;
	/**
	 * Counts automatic reconnect attempts made by connectRunnable. It chooses the reconnect delay
	 * and which notifications show, and it is reset on a user disconnect, after an error while the
	 * screen is off or locked, and by resetConsequentReconnectCounter.
	 */
	private int consequentReconnectCounter = 0;
	/**
	 * These handlers bind to the looper of the thread that constructs the service.
	 * disconnectRunnable and the keyguard rechecks that repost themselves go through
	 * screenStateDisconnectHandler; handler carries the first recheck, the deferred status
	 * broadcasts and the counter reset.
	 */
	private Handler screenStateDisconnectHandler = new Handler();
	private Handler reconnectHandler = new Handler();
	private Handler handler = new Handler();
	/**
	 * wasConnectedWhenScreenWasOn is a snapshot taken at the first screen-off of a cycle;
	 * waitingForScreenUnlock stays true from that screen-off until an unlock is seen, so later
	 * screen-offs don't overwrite the snapshot.
	 */
	boolean wasConnectedWhenScreenWasOn = false;
	boolean waitingForScreenUnlock = false;

	/**
	 * Posted 3000 ms after a CONNECTING event arrives while the stored status is already
	 * CONNECTED; it clears the attempt count so later failures start again with short delays.
	 */
	Runnable resetConsequentReconnectCounter = new Runnable() {
		@Override
		public void run() {
			consequentReconnectCounter = 0;
		}
	};

	Runnable updateStatusConnected = new Runnable() {
		@Override
		public void run() {
			changeStatus(VPN_STATUS_CONNECTED);
		}
	};

	/**
	 * Posted with DISCONNECT_TIMEOUT after screen-off on battery or charger unplug; screen-on,
	 * unlock and charger plug-in cancel it before it runs.
	 */
	Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "disconnecting VPN by screen off timeout");
			stop();
		}
	};

	/**
	 * Does nothing if the screen is off again, leaving that case to the screen-off path. While the
	 * keyguard is up it reposts itself every SCREEN_LOCK_RECHECK_TIMEOUT ms; once unlocked, it
	 * ends the wait and may reconnect.
	 */
	Runnable screenLockRecheckRunnable = new Runnable() {
		@Override
		public void run() {
			if(getProxyApplication().isScreenOn()) {
				// screen still on
				if(getProxyApplication().isScreenLocked()) {
					// screen is still locked
					Log.d(TAG, "screen is still locked, will recheck in " + SCREEN_LOCK_RECHECK_TIMEOUT + "ms");
					screenStateDisconnectHandler.postDelayed(screenLockRecheckRunnable, SCREEN_LOCK_RECHECK_TIMEOUT);
				} else {
					// screen is unlocked
					Log.d(TAG, "screen unlocked, checking if need to reconnect VPN");
					// Clearing the wait flag lets the next screen-off take a fresh snapshot of the
					// connection state.
					waitingForScreenUnlock = false;
					// cancel disconnection attempts if we need to
					screenStateDisconnectHandler.removeCallbacks(disconnectRunnable);
					// reconnect if we were connected when screen went off and are not connected now
					if(wasConnectedWhenScreenWasOn &&
									liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTED &&
									liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTING) {
						Log.d(TAG, "was connected before screen went off and is disconnected now, reconnecting VPN");
						connectVpn();
					}
				}
			}
		}
	};


	/**
	 * Reacts to screen off/on: screen-off on battery schedules a delayed stop, and screen-on
	 * starts the keyguard check that may reconnect.
	 */
	BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
				// Battery saving is on unless the user turned it off; with it off, screen-off
				// neither records a snapshot nor schedules a disconnect.
				boolean batterySavingEnabled = sp.getBoolean("pref_battery_saving", true);
				if(!batterySavingEnabled) {
					// battery saving option disabled, ignore
					return;
				}

				Log.d(TAG, "detected screen off");
				// Only the first screen-off since the last unlock records the snapshot. A nonzero
				// attempt counter counts as connected, so a reconnect series that was cut off
				// resumes after unlock.
				if(!waitingForScreenUnlock) {
					waitingForScreenUnlock = true;
					wasConnectedWhenScreenWasOn =
							liveVpnStatus == VPN_STATUS_CONNECTED || liveVpnStatus == VPN_STATUS_CONNECTING
							|| consequentReconnectCounter > 0;
				}

				handler.removeCallbacks(screenLockRecheckRunnable); // screen turned off or never was on, no need to recheck keyguard state

				// While charging the tunnel stays up, but the snapshot is still taken, so a later
				// charger unplug can disconnect and a later unlock can reconnect.
				if(!getProxyApplication().isCharging()) {
					// stop any possibly-active delayed disconnect attempts to avoid several stop requests in a row
					screenStateDisconnectHandler.removeCallbacks(disconnectRunnable);
					if (liveVpnStatus == VPN_STATUS_CONNECTED || liveVpnStatus == VPN_STATUS_CONNECTING) {
						// Screen went off but we are not charging, disconnect VPN
						// after DISCONNECT_TIMEOUT
						Log.d(TAG, "screen went off and charger is not plugged in, disconnecting in 30 seconds");
						// With DISCONNECT_TIMEOUT at 3000 the VPN stops 3 s after screen-off
						// unless screen-on cancels it first.
						screenStateDisconnectHandler.postDelayed(disconnectRunnable, DISCONNECT_TIMEOUT); // timeout for disconnect
					}
				} else {
					Log.d(TAG, "screen went off, but charger is plugged in, staying connected");
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.d(TAG, "detected screen on");
				// screen turned back on, cancel disconnection if it was queued and there's no need to disconnect
				screenStateDisconnectHandler.removeCallbacks(disconnectRunnable);
				// don't reconnect while the keyguard is still present
				if(getProxyApplication().isScreenLocked()) {
					// launch periodic lock state check
					handler.postDelayed(screenLockRecheckRunnable, SCREEN_LOCK_RECHECK_TIMEOUT);
				} else {
					// nevermind, recheck now
					screenLockRecheckRunnable.run();
				}
			}
		}
	};

	/**
	 * Charger plug-in cancels a pending disconnect and may reconnect; unplugging while the screen
	 * is off schedules the same delayed stop as screen-off.
	 */
	BroadcastReceiver chargerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
			// When this preference is true the receiver ignores every charger event, so plugging
			// in no longer cancels screen-off disconnects.
			boolean batterySavingDisable = sp.getBoolean("pref_battery_saving_disable_when_charging", false);
			if(batterySavingDisable) {
				// charger events are ignored when this option is enabled
				return;
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				Log.d(TAG, "detected charger connected");
				screenStateDisconnectHandler.removeCallbacks(disconnectRunnable);
				// The snapshot stays true until the next screen-off cycle resets it, so plugging
				// in reconnects only if the tunnel was up when the screen last went off.
				if (wasConnectedWhenScreenWasOn) {
					// charger was just plugged in, connection was active when screen went off, reconnect VPN now
					Log.d(TAG, "charger plugged, was connected when screen went off, screen is off now, reconnecting");
					if (liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTED && liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTING) {
						connectVpn();
					}
				}
			} else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				Log.d(TAG, "detected charger disconnected");
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
				boolean batterySavingEnabled = pref.getBoolean("pref_battery_saving", true);
				// Key "battery_saving_when_charging" defaults to false; when true, unplugging
				// never schedules a disconnect.
				boolean keepVpnWhenCharging = pref.getBoolean("battery_saving_when_charging", false);
				// not disconnect VPN when charging if such option is enabled
				if (batterySavingEnabled && !keepVpnWhenCharging && !getProxyApplication().isScreenOn()) {
					// screen is off and we were waiting for that to disconnect
					if (liveVpnStatus == VPN_STATUS_CONNECTED || liveVpnStatus == VPN_STATUS_CONNECTING ||
							consequentReconnectCounter != 0 /* else screen on/off won't work after that*/) {
						// Starts a screen-off cycle as if the tunnel had been connected, so
						// unlocking later reconnects after this forced stop.
						if(!waitingForScreenUnlock) {
							waitingForScreenUnlock = true;
							wasConnectedWhenScreenWasOn = true;
						}
						handler.removeCallbacks(screenLockRecheckRunnable); // will be disconnected anyway so no need to recheck for unlock
                    	Log.d(TAG, "charger unplugged, was connected when screen went off, screen is off now, disconnecting in 30 secs");
                    	screenStateDisconnectHandler.removeCallbacks(disconnectRunnable); // if already pending
                    	screenStateDisconnectHandler.postDelayed(disconnectRunnable, DISCONNECT_TIMEOUT); // timeout for disconnect when charger was unplugged
					}
            	}
			}
    	}
    };
	
	
	public UncloggerVpnService() {
	}

    /**
     * Uses 100 ms for the first attempts and RECONNECT_TIMEOUT once the counter is above 3; for
     * example, counter 4 gives a 1000 ms delay.
     */
    private void reconnect() {
    	// schedule reconnect
		reconnectHandler.postDelayed(connectRunnable, consequentReconnectCounter > 3 ? RECONNECT_TIMEOUT : 100);
	}

    /**
     * Skips the attempt if a session is already connecting or connected, so duplicate schedules
     * don't start a second thread; otherwise it counts the attempt before connecting.
     */
    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            if(liveVpnStatus != VPN_STATUS_CONNECTING && liveVpnStatus != VPN_STATUS_CONNECTED) {
                consequentReconnectCounter++;
                UncloggerVpnService.this.connectVpn();
            }
        }
    };

	/**
	 * Casts the application object, so the app's Application class must be VpnBaseApplication or
	 * this throws ClassCastException.
	 */
	public VpnBaseApplication getProxyApplication() {
		return ((VpnBaseApplication) getApplication());
	}

	public Tracker getTracker() {
		return VpnBaseApplication.getTracker();
	}
	
	/**
	 * Registers both receivers for the service's lifetime; onDestroy unregisters them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter screenFilter =  new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStateReceiver, screenFilter);

		IntentFilter chargeFilter =  new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		chargeFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(chargerStateReceiver, chargeFilter);
	}

	public static void setSilenceNextDisconnectEvent(boolean enable) {
		UncloggerVpnService.silenceNextDisconnectEvent = enable;
	}
	public static void setSilenceNextConnectEvent(boolean enable) {
		UncloggerVpnService.silenceNextConnectEvent = enable;
	}
	
	private native int jniRun(int tunfd, int sockfd, boolean compression);
	private native int jniStop();

	/**
	 * Traffic counters kept by the native library, static so the UI can read them without a
	 * service instance.
	 */
	public static native long getBytesSent();
	public static native long getBytesReceived();

	/**
	 * For example, connected at time T and called at T+90500 ms, it returns 90.
	 */
	public static long getConnectedSeconds() {
		if(connectedTimestamp == 0) return 0;
		return (System.currentTimeMillis() - connectedTimestamp) / 1000;
	}
	
	/**
	 * Finds the first public static int field named VPN_STATUS_* whose value matches and strips
	 * the prefix; for example, 4 gives "ERROR", and an unmatched code gives "UNKNOWN".
	 */
	public static String statusCodeToString(int statusCode) {
		Field[] fields = UncloggerVpnService.class.getFields();
		for(Field field : fields) {
			if(field.getType().equals(Integer.TYPE) && field.getName().startsWith("VPN_STATUS")) {
				int val = 0;
				try {
					val = field.getInt(null);
				} catch (IllegalAccessException e) {}
				if(val == statusCode) {
					return field.getName().replaceFirst("^VPN_STATUS_", "");
				}
			}
		}
		return "UNKNOWN";
	}

	private boolean compressionEnabled = false;
	private Thread vpnServiceThread = null;

	/**
	 * Each call starts a new thread and replaces vpnServiceThread, so stop() only sees the latest
	 * one; run() itself returns early if a session is still running.
	 */
	public synchronized void connectVpn() {
		vpnServiceThread = new Thread(this, "ProxyVpnThread");
		vpnServiceThread.start();
	}

	/**
	 * Service that controls this VPN
	 */
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Accepts commands only in the steady DISCONNECTED or CONNECTED states; a request during
		// CONNECTING or DISCONNECTING is dropped.
		if(liveVpnStatus != VPN_STATUS_DISCONNECTED && liveVpnStatus != VPN_STATUS_CONNECTED) {
			// we are wrong here
			Log.d(TAG, "VPN status in transition");
			return START_NOT_STICKY;
		}
		if(intent == null) {
			// VPN could not be recovered after application restart or something, OS called us to wake up
			// and asked to pass possibly-last intent to us
			Log.d(TAG, "intent == null");
			return START_NOT_STICKY;
		}
		if(!intent.hasExtra(VPN_STATUS_EXTRA)) {
			//wrong activation
			Log.d(TAG, "no VPN_STATUS_EXTRA in intent");
			return START_NOT_STICKY;
		}

		// A DISCONNECTED request stops the tunnel only when it is CONNECTED. A CONNECTED request
		// starts it only from DISCONNECTED, and any other pair is ignored. START_STICKY is
		// returned only when a thread was started, so a restart with a null intent is caught
		// above.
		int desiredStatus = intent.getIntExtra(VPN_STATUS_EXTRA, VPN_STATUS_DISCONNECTED);
		int currentStatus = liveVpnStatus;
		if(desiredStatus == VPN_STATUS_DISCONNECTED) {
			// disconnect request
			if(currentStatus == VPN_STATUS_CONNECTED) {
				Log.d(TAG, "disconnect command");
				stop();
			}
			return START_NOT_STICKY;
		}
		if(desiredStatus != VPN_STATUS_CONNECTED || currentStatus != VPN_STATUS_DISCONNECTED) {
			return START_NOT_STICKY;
		}

		// Read before the thread starts; getOptions puts it into the hello packet and runVPN
		// passes it to jniRun.
		compressionEnabled = intent.getBooleanExtra("compression", false);

		Log.d(TAG, "starting VPN thread");
		connectVpn();

		return START_STICKY;
	}

	private ParcelFileDescriptor createInterface(String address, int netBits, String dns) throws VpnConnectionFailed {
		Log.i(TAG, "using DNS: " + dns);
		Builder b = new Builder();
		ParcelFileDescriptor vpnInterface = null;
		try {
			vpnInterface = b
					 .setSession("Unclogger VPN")
					 .addAddress(address, netBits)
					 .addRoute("0.0.0.0", 0)
					 .addDnsServer(dns)
					 .setMtu(1400)
					 .establish();
		} catch(IllegalArgumentException e) {
			// Gotta display this to the user so they know what's wrong
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							"Could not initialize the Unclogger VPN service." +
									" There may be a conflict with another application or system service on this device." +
									" Please disable any VPN or proxy applications on your phone before using Unclogger.",
							Toast.LENGTH_LONG).show();
				}
			});
			// return null will throw a VpnConnectionFailed
		}

		if (vpnInterface == null) {
			Log.e(TAG, "Failed to create virtual interface");
			throw new VpnConnectionFailed();
		}
		Log.i(TAG, "created interface: " + vpnInterface);
		return vpnInterface;
	}
	
	/**
	 * Stops the tunnel before unregistering the receivers, so their pending callbacks have no
	 * running session to act on.
	 */
	@Override
	public void onDestroy() {
		Log.w(TAG, "Service is destroying...");
		stop();
		unregisterReceiver(screenStateReceiver);
		unregisterReceiver(chargerStateReceiver);
		super.onDestroy();
	}
	
	/**
	 * Moves to DISCONNECTING and asks native code to stop only while the thread is alive and the
	 * session is running; the thread itself sets DISCONNECTED once jniRun returns. Dropping the
	 * reference makes a second stop() only log.
	 */
	private synchronized void stop() {
		if(vpnServiceThread != null) {
			Log.d(TAG, "Attempt to stop service");
			if(vpnServiceThread.isAlive()) {
				changeStatus(VPN_STATUS_DISCONNECTING);
				synchronized (running) {
					if(running) {
						jniStop();
					}
				}
			} else {
				Log.d(TAG, "VPN thread is not running (!isAlive)");
			}
			vpnServiceThread = null;
		} else {
			Log.d(TAG, "VPN thread is not running (null)");
		}
	}

	/**
	 * Bit 0 carries the compression flag; for example, compression enabled gives 0x01.
	 */
	private byte getOptions() {
		byte res = 0;
		res |= compressionEnabled ? 1 : 0;
		return res;
	}
	
	/**
	 * Welcome layout read by the parse methods: bytes 0-3 are the client address, byte 4 the
	 * prefix length, bytes 5-8 the DNS server. The checksum is checked only when the position is
	 * 6. The address must not be link-local, loopback or multicast; the DNS server must not be
	 * link-local, loopback or multicast; and the prefix must be 0..32.
	 */
	private boolean isValid(ByteBuffer welcomePacket) {
		if(welcomePacket.position() == 6 && !verifyChecksum(welcomePacket))
			return false;

		try {
			InetAddress addr = parseAddress(welcomePacket);
			InetAddress dns = parseDns(welcomePacket);
			if(addr.isLinkLocalAddress() || addr.isLoopbackAddress() || addr.isMulticastAddress())
				return false;
			if(dns.isLinkLocalAddress() || dns.isLoopbackAddress())
				return false;
			if(dns.isMulticastAddress())
				return false;
		} catch (UnknownHostException e) {
			return false;
		}

		int netmask = parseNetmask(welcomePacket);
		if(netmask > 32 || netmask < 0)
			return false;
		
		return true;
	}

	/**
	 * Adds every byte of the backing array except the last, with byte wrap-around, and expects the
	 * last byte to equal 0xFF minus that sum; for example, a sum of 0x10 needs 0xEF.
	 */
	private boolean verifyChecksum(ByteBuffer welcomePacket) {
		// check checksum (the last byte)
		byte[] buffer = welcomePacket.array();
		byte shouldBe = (byte)0xFF;
		byte checksum = 0;
		for(int i = 0; i < buffer.length - 1; i++) {
			checksum += buffer[i];
		}
		checksum = (byte)(shouldBe - checksum);
		return checksum == buffer[buffer.length - 1];
	}

	/**
	 * Reads bytes 0-3 as a big-endian int and goes through BigInteger.toByteArray. getByAddress
	 * throws UnknownHostException unless the array length is 4 or 16, and isValid treats that as
	 * invalid. The position is restored because it holds the received length.
	 */
	private InetAddress parseAddress(ByteBuffer welcomePacket) throws UnknownHostException {
		int pos = welcomePacket.position();
		welcomePacket.position(0);
		InetAddress res = InetAddress.getByAddress(BigInteger.valueOf(welcomePacket.getInt()).toByteArray());
		welcomePacket.position(pos);
		return res;
	}

	/**
	 * Byte 4 is read signed, so values from 0x80 up come back negative and isValid rejects them.
	 */
	private int parseNetmask(ByteBuffer welcomePacket) {
		int pos = welcomePacket.position();
		welcomePacket.position(4);
		int netmask = welcomePacket.get();
		welcomePacket.position(pos);
		return netmask;
	}

	/**
	 * Same conversion as parseAddress, but starting at byte 5.
	 */
	private InetAddress parseDns(ByteBuffer welcomePacket) throws UnknownHostException {
		int pos = welcomePacket.position();
		welcomePacket.position(5);
		InetAddress res = InetAddress.getByAddress(BigInteger.valueOf(welcomePacket.getInt()).toByteArray());
		welcomePacket.position(pos);
		return res;
	}

	/**
	 * Sequence: connecting status, socket, handshake, interface, connected status, native session.
	 * A normal return from the session ends as DISCONNECTED, while each failure maps to BROKEN or
	 * ERROR, which makes changeStatus schedule a reconnect.
	 */
	@Override
	public void run() {
		// The check and the set happen together under the lock, so a second thread started by
		// connectVpn returns here without touching the status.
		synchronized (running) {
			if(running) {
				return;
			}
			running = true;
		}
		Log.i(TAG, "Starting VPN");
		
		DatagramChannel socket = null;
		try {
			changeStatus(VPN_STATUS_CONNECTING);
			socket = openSocket();
			ByteBuffer welcomePacket = handshake(socket); // throws VpnHandshakeFailed
			InetAddress address = null, dns = null;
			try {
				address = parseAddress(welcomePacket);
				dns = parseDns(welcomePacket);
			} catch (UnknownHostException e) {
				// should never happen
				assert(false);
			}
			int netmask = parseNetmask(welcomePacket);
			// Counting starts before the interface is built, so getConnectedSeconds includes
			// interface setup time.
			connectedTimestamp = System.currentTimeMillis();
			ParcelFileDescriptor tun = createInterface(address.getHostAddress(), netmask, dns.getHostAddress());
			changeStatus(VPN_STATUS_CONNECTED);
			runVPN(socket, tun); // throws VpnBrokenTunnel;
			changeStatus(VPN_STATUS_DISCONNECTED);
		} catch (VpnBrokenTunnel e) {
			changeStatus(VPN_STATUS_BROKEN);
		} catch (VpnConnectionFailed e) {
			changeStatus(VPN_STATUS_ERROR);
		} catch (VpnHandshakeFailed e) {
			changeStatus(VPN_STATUS_ERROR);
		} catch (UnresolvedAddressException e) {
			changeStatus(VPN_STATUS_ERROR);
		} finally {
			if (socket != null) try { socket.close(); } catch (IOException e) {}
		}

		// Clearing the flag lets the next connectVpn thread start a session.
		synchronized (running) {
			running = false;
		}
	}

	/**
	 * detachFd gives the native code ownership of both descriptors. A nonzero result becomes
	 * VpnBrokenTunnel, and a zero result lets run() report DISCONNECTED.
	 */
	private void runVPN(DatagramChannel socket, ParcelFileDescriptor tun) throws VpnBrokenTunnel {
		if (jniRun(tun.detachFd(), ParcelFileDescriptor.fromDatagramSocket(socket.socket()).detachFd(), compressionEnabled) != 0) {
			Log.e(TAG, "jniRun returned error");
			throw new VpnBrokenTunnel();
		}
	}
    
	/**
	 * Picks the server whose configured name matches the "server_location" preference, ignoring
	 * case, and falls back to the default host when the preference is "automatic" or nothing
	 * matches. It uses UDP port 443 either way.
	 */
	private DatagramChannel openSocket() throws VpnConnectionFailed {
        final String DEFAULT_PREF = "automatic";
        final String DEFAULT_ADDRESS = "proxy.vpn-server.example";
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
		String serverAddressKey = "server_location";
		String desiredServer = sp.getString(serverAddressKey, DEFAULT_PREF);

		InetSocketAddress server = null;
		if(!desiredServer.toLowerCase().equals(DEFAULT_PREF)) {
			for(VpnBaseApplication.ConfigurationServer s : VpnBaseApplication.Configuration.servers) {
				if(s.name.toLowerCase().equals(desiredServer.toLowerCase())) {
					server = new InetSocketAddress(s.address, 443);
					break;
				}
			}
		}
		if(server == null) {
            server = new InetSocketAddress(DEFAULT_ADDRESS, 443);
        }
		
				
        DatagramChannel tunnel;
		try {
			tunnel = DatagramChannel.open(); // throws IOException
		} catch (IOException e) {
			throw new VpnConnectionFailed();
		}
        // Protect the tunnel before connecting to avoid loopback.
        if (!protect(tunnel.socket())) {
        	Log.e(TAG, "Cannot protect the tunnel");
        	throw new VpnConnectionFailed();
        }

        // Connect to the server
    	try {
    		tunnel.connect(server); // throws IOException
		} catch (IOException e) {
			throw new VpnConnectionFailed();
		}

    	return tunnel;
	}
	
	/**
	 * Sends a 5-byte hello packet: id, options, a random byte, the version and a checksum. It
	 * waits up to 2 s for a reply and tries at most 10 times, so about 20 s in all; timeouts and
	 * rejected replies use up a try, while any other IOException fails at once.
	 */
	private ByteBuffer handshake(DatagramChannel tunnel) throws VpnHandshakeFailed {
		try {
			tunnel.configureBlocking(true);
		} catch (IOException e) {
			throw new VpnHandshakeFailed();
		}
		ByteBuffer packet = ByteBuffer.allocate(5);
		packet.put(HELLO_PACKET_ID);
		packet.put(getOptions());
		// first we initialize random key to the protocol
		packet.put((byte)(new Random().nextInt(255)));
		packet.put(VPN_PROTOCOL_VERSION);
		// now we calculate checksum and put it to the end
		byte shouldBe = (byte)0xFF;
		byte checksum = 0;
		for(int i = 0; i < 4; i++) {
			checksum += packet.get(i);
		}
		// For example, bytes 3, 1, 0, 3 add up to 7, so the checksum byte is 0xFF - 7 = 0xF8.
		checksum = (byte)(shouldBe - checksum);
		packet.put(checksum);

		try {
			tunnel.socket().setSoTimeout(2000);
		} catch (SocketException e) {
			throw new VpnHandshakeFailed();
		}
		// Reused across tries; after each receive its position is set to the received length,
		// which isValid and the parse methods rely on.
		ByteBuffer welcomePacket = ByteBuffer.allocate(10);
    	boolean receivedWelcome = false;
    	int tries = 0;
    	while(!receivedWelcome && tries < 10) {
    		try {
    			packet.rewind();
    			int written = tunnel.write(packet);
    			Log.d(TAG, "sent " + written + " bytes hello packet");
    			DatagramPacket welcome = new DatagramPacket(welcomePacket.array(), welcomePacket.capacity());
    			tunnel.socket().receive(welcome); // the socket keeps SO_TIMEOUT, the channel's read() does not
    			int received = welcome.getLength();
    			welcomePacket.position(received);
    			// Only 9- or 10-byte replies get to content validation; anything else is logged
    			// and the hello is sent again.
    			if(received != welcomePacket.capacity() && received != welcomePacket.capacity() - 1) {
    				// possibly invalid welcome packet
    				// continue waiting in attempt to get it right
    				Log.d(TAG, "received invalid welcome packet (wrong size), ignoring it: "
    								+ received + " instead of " + welcomePacket.capacity());
    			} else if(!isValid(welcomePacket)) {
    				// invalid welcome packet
    				Log.d(TAG, "received invalid welcome packet (correct size, invalid content), ignoring it");
    			} else {
    				// valid welcome packet
    				receivedWelcome = true;
				}
    		} catch (SocketTimeoutException e) {
    			// no answer yet, send hello packet again
    		} catch (IOException e) {
    			throw new VpnHandshakeFailed();
    		}
            // A valid welcome ends the loop without using up a try.
            if(!receivedWelcome) {
            	tries++;
            }
        }
        if(!receivedWelcome) {
        	// no response received
    		Log.e(TAG, "Did not receive Welcome packet");
        	throw new VpnHandshakeFailed();
        }
        Log.i(TAG, "Received welcome packet");

    	// restore blocking settings
    	try {
			// Restores non-blocking mode and no timeout before the descriptor goes to native code.
			tunnel.configureBlocking(false);
        	tunnel.socket().setSoTimeout(0);
		} catch (IOException e) {
			throw new VpnHandshakeFailed();
		}
    	
    	return welcomePacket;
	}
	
	/**
	 * Stores ERROR and BROKEN as DISCONNECTED and reconnects only if the power-button screen is
	 * hidden and the screen is on and unlocked; otherwise it zeroes the counter. Because the
	 * stored value is DISCONNECTED, repeated errors are not filtered by the same-status check. A
	 * DISCONNECTING event while already DISCONNECTED leaves the state unchanged, and a CONNECTING
	 * event while CONNECTED keeps CONNECTED and schedules the counter reset.
	 */
	private void changeStatus(int vpnStatus) {
		if(liveVpnStatus == vpnStatus) return;
		Log.i(TAG, "VPN status update: " + statusCodeToString(vpnStatus));
		if(vpnStatus == VPN_STATUS_ERROR || vpnStatus == VPN_STATUS_BROKEN) {
			silenceNextDisconnectEvent = false;
        	silenceNextConnectEvent = false;
        	liveVpnStatus = VPN_STATUS_DISCONNECTED;
        	// detect screen lock state
        	if(PowerButtonFragment.isVisible) {
        		// don't reconnect while the power button screen is visible
        	} else if(getProxyApplication().isScreenOn() && !getProxyApplication().isScreenLocked()) {
        		// screen is unlocked, connect now
        		Log.d(TAG, "Screen is on and unlocked, reconnecting");
        		reconnect();
        	} else {
        		// screen is off or locked, wait for screen activation and handle it
        		Log.d(TAG, "Screen is off or locked, staying offline until screen becomes on");
				consequentReconnectCounter = 0;
        	}
		} else {
			// passing VPN_STATUS_CONNECTING and VPN_STATUS_DISCONNECTING
			if (liveVpnStatus == VPN_STATUS_DISCONNECTED && vpnStatus == VPN_STATUS_DISCONNECTING) {
				liveVpnStatus = VPN_STATUS_DISCONNECTED;
				consequentReconnectCounter = 0;
			} else if (liveVpnStatus == VPN_STATUS_CONNECTED && vpnStatus == VPN_STATUS_CONNECTING) {
				liveVpnStatus = VPN_STATUS_CONNECTED;
				handler.postDelayed(resetConsequentReconnectCounter, 3000);
			} else {
				liveVpnStatus = vpnStatus;
			}
		}

        if(liveVpnStatus == VPN_STATUS_DISCONNECTED) {
        	connectedTimestamp = 0;
        }

		// The broadcast is delayed 100 ms and carries the requested code, so listeners see BROKEN
		// or ERROR even though the stored status is DISCONNECTED.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				announceStatusChanged(vpnStatus);
			}
		}, 100);
		
		// Send analytics event
		VpnBaseApplication pa = getProxyApplication();
		if(pa != null) {
			Tracker t = VpnBaseApplication.getTracker();
			if(t != null) {
				// CONNECTING and DISCONNECTING produce no analytics event.
				switch (vpnStatus)
				{
				case VPN_STATUS_DISCONNECTED:
					t.trackEvent("Connection", "Disconnected");
					break;
				case VPN_STATUS_CONNECTED:
					t.trackEvent("Connection", "Connected");
					break;
				case VPN_STATUS_BROKEN:
					t.trackEvent("Connection", "Broken");
					break;
				case VPN_STATUS_ERROR:
					t.trackEvent("Connection", "Error");
					break;
				}
			}
		}
	}

	public static final String VPN_STATUS_UPDATED = "VPN_STATUS_UPDATED";
	/**
	 * Broadcasts the code, then picks a notification: CONNECTED unless the counter is exactly 3,
	 * every ERROR, BROKEN only after more than three attempts, and DISCONNECTED. CONNECTING and
	 * DISCONNECTING leave the notification alone.
	 */
	private void announceStatusChanged(int status) {
		Intent intent = new Intent(VPN_STATUS_UPDATED);
		intent.putExtra("status", status);
		sendBroadcast(intent);

		if(status == VPN_STATUS_CONNECTED && consequentReconnectCounter != 3) {
			showNotificationConnected(NOTIFICATION_TEXT_CONNECTED);
		} else if (status == VPN_STATUS_ERROR) {
			showNotificationDisconnected(NOTIFICATION_TEXT_CONNECT_FAILED);
		} else if (status == VPN_STATUS_BROKEN && consequentReconnectCounter > 3) {
			showNotificationDisconnected(NOTIFICATION_TEXT_BROKEN);
		} else if (status == VPN_STATUS_DISCONNECTED) {
			showNotificationDisconnected(NOTIFICATION_TEXT_DISCONNECTED);
		}
	}
	
	private static final String NOTIFICATION_TEXT_CONNECT_FAILED = "Unclogger VPN failed to connect";
	private static final String NOTIFICATION_TEXT_BROKEN = "Unclogger VPN lost connection";
	private static final String NOTIFICATION_TEXT_DISCONNECTED = "Unclogger VPN disconnected";
	private static final String NOTIFICATION_TEXT_CONNECTED = "Unclogger VPN connected";

	/**
	 * One shared instance is built on first use and reused afterwards; later calls only change its
	 * ticker text.
	 */
	static Notification notification = null;
	
	/**
	 * A null ticker falls back to the disconnected text. The silence flag or the
	 * pref_notifications setting blanks the ticker but still posts under id 1, the id shared by
	 * every notification method here.
	 */
	void displayNotification(String tickerText) {
        if(tickerText == null)
        {
        	tickerText = NOTIFICATION_TEXT_DISCONNECTED;
        }
        
        if(notification == null)
        {
        	createNotification(this, tickerText);
        }
        else 
        {
        	notification.tickerText = tickerText;
        }
	    
        if(silenceNextDisconnectEvent) {
	    	notification.tickerText = null;
	    }
	    
	    // do not show notifications if not desired
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
	    boolean showNotification = sp.getBoolean("pref_notifications", true);
	    if(!showNotification) {
	    	notification.tickerText = null;
	        // the notification itself is still shown, only without ticker text
	    }

        int NOTIFICATION_ID = 1; // Id should be unique within the app.
        NotificationManager notificationManger = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManger.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Posts the notification so the ticker shows, then cancels it when the user turned off the
	 * persistent icon.
	 */
	void showNotificationDisconnected(String tickerText) {
		displayNotification(tickerText);
	    
		// don't show ongoing persistent icon if it is not desired
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UncloggerVpnService.this);
        boolean showOngoingNotification = sp.getBoolean("pref_persistent_notification", true);
        if(!showOngoingNotification) {
        	// we have displayed notification with correct content, but it is still shown by OS
        	// so cancel it
            int NOTIFICATION_ID = 1; // Id should be unique within the app.
            NotificationManager notificationManger = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManger.cancel(NOTIFICATION_ID);
        }
	}
	
	/**
	 * Posting then cancelling at once lets the "connected" ticker flash while the ongoing
	 * "disconnected" notice stays only while disconnected.
	 */
	void showNotificationConnected(String tickerText) {
		displayNotification(tickerText);

		// remove the icon
        int NOTIFICATION_ID = 1; // Id should be unique within the app.
        NotificationManager notificationManger = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManger.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * Rebuilds the shared notification: a large icon scaled to the system dimensions, a tap that
	 * opens MainActivity, and ongoing and not auto-cancelled. An empty ticker skips setTicker,
	 * which the boot path relies on.
	 */
	static void createNotification(Context context, String tickerText) {
		//decodeResource requires context
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon); // Load icon
        // Recreate the icon, with the correct size, so that Android doesn't have to at runtime.
        largeIcon = Bitmap.createScaledBitmap(
				largeIcon, 
				context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), 
				context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height),
				true);

		// Tapping the notification opens the main activity
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("Notification", "clicked");
  
        
        int iconResId = R.drawable.notification_icon;
   
        int requestID = 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);

        String title = "Unclogger VPN is disconnected";
        String message = "Tap here to enable";
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setNumber(101);
        builder.setContentIntent(pendingIntent);
        if(tickerText.length() > 0)
        {
        	builder.setTicker(tickerText);
        }
        
        builder.setLargeIcon(largeIcon);
        
        builder.setSmallIcon(iconResId); //status bar icon
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        notification = builder.getNotification();
	}

	/**
	 * Static so it can run without a service instance; it posts the ongoing "disconnected" notice
	 * with no ticker when the persistent-notification preference is on.
	 */
	public static void showOnBootNotification(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showNotification = sp.getBoolean("pref_persistent_notification", true);
        if(showNotification)
        {
        	createNotification(context, new String());
            NotificationManager notificationManger = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.notify(1/*NOTIFICATION_ID*/, notification);
        }
	}
}
