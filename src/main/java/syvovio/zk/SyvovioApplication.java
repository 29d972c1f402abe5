/*
 * Holds the state that all screens share: the discovered TV and PC lists, the current TV with its
 * control socket, and the values the TV reports back. autoSearch and pcAutoSearch run the UDP
 * search and fill their lists. socketConnect first drops any old connection through preConnect,
 * then opens TCP to the chosen TV and starts a reader thread that writes volume, pictureOk and
 * pictureState. Those fields are volatile because the reader thread writes them while screens read
 * them. Both searches and socketConnect block, so they belong on a worker thread.
 */
package syvovio.zk;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import syvovio.zk.device.Device;
import syvovio.zk.device.PCDevice;
import syvovio.zk.device.TVDevice;
import syvovio.zk.util.AsyncImageLoader;
import syvovio.zk.util.AsyncMusicThumbLoader;
import syvovio.zk.util.AsyncVideoThumbLoader;

/**
 * Shared state of the app: the TV list and the one control connection to the current TV.
 * <p>
 * The TV protocol pieces are defined here once. Discovery: the phone broadcasts {@link #TV_SEARCH}
 * to port 12306 of its Wi-Fi /24; each TV answers the sender with
 * {@code TV_CONTROL:DEVICE|type|flag|mac|model|W*H|name} (UTF-8, the name last, so it may hold any
 * character). Control: TCP {@link #CONTROL_PORT}; the phone's messages have no terminator, the TV
 * answers with newline-ended lines ({@link #TV_VOLUME}, {@link #TV_PICTURE_OK}, ...). PC share
 * clients answer {@link #PC_SEARCH} on UDP {@link #PC_SEARCH_PORT} with {@code PCSHARE:DEVICE|name}.
 */
public class SyvovioApplication extends Application {
	public static String TAG = "SyvovioApplication";
	public static final int SEARCH_PORT = 12306, CONTROL_PORT = 12307, PC_SEARCH_PORT = 6677;
	public static final String TV_SEARCH = "TV_CONTROL:SEARCH", TV_DEVICE = "TV_CONTROL:DEVICE|";
	public static final String PC_SEARCH = "PCSHARE:SEARCH", PC_DEVICE = "PCSHARE:DEVICE|";
	/** Lines the TV sends on the control connection. */
	public static final String TV_VOLUME = "TV_CONTROL:VOLUME=", TV_PICTURE_OK = "TVSHARE:2/OK",
			TV_PICTURE_RESUME = "TVSHARE:2/RESUME", TV_PICTURE_NEXT = "TVSHARE:2/NEXT",
			TV_PICTURE_PREVIOUS = "TVSHARE:2/PREVIOUS";
	private static final int SEARCH_WAIT = 1500, MAX_DEVICES = 100;

	public final float TARGER_HEAP_UTILIZATION = 0.75f;
	public Socket socket, PCSocket, PCsocket;
	public DatagramSocket mUDPClient;
	public ArrayList<Device> mTVDeviceList = new ArrayList<Device>();
	public ArrayList<Device> mPCDeviceList = new ArrayList<Device>();
	public ArrayList<String> pcips = new ArrayList<String>(), pcnames = new ArrayList<String>();
	public ArrayList<Activity> mActivityList = new ArrayList<Activity>();
	public Device mCurrentTV;
	public String currentIp, currentPcIp, SSID, wifiMac, isOnlineHuanMovie = "0";
	/**
	 * isConnected is true from a successful connect until preConnect runs or that socket's reader
	 * ends. exitThread asks the reader to stop after its next line.
	 */
	public volatile boolean isConnected, exitThread, pictureOk, askGetflag;
	public volatile int pictureState, volume;
	public int myAppIconFlag = -1;
	public boolean isInfo, bVibrator, isSearch, sensorChange, bTone = true, isVoiceInfo = true, isMouseInfo = true;
	public AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	public AsyncMusicThumbLoader asyncMusicThumbLoader = new AsyncMusicThumbLoader();
	public AsyncVideoThumbLoader asyncVideoThumbLoader = new AsyncVideoThumbLoader();

	@Override
	public void onCreate() {
		super.onCreate();
		getLocalIpAddress();
	}

	/** The phone's Wi-Fi IPv4 address; also refreshes {@link #SSID} and {@link #wifiMac}. */
	public String getLocalIpAddress() {
		WifiInfo info = ((WifiManager) getSystemService(WIFI_SERVICE)).getConnectionInfo();
		// The SSID is stored without its surrounding quotes, and as empty when WifiInfo gives
		// none.
		SSID = info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
		wifiMac = info.getMacAddress();
		int ip = info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
	}

	/** Broadcasts request to port on the Wi-Fi /24 and returns the replies: ip, then the fields after prefix. */
	private ArrayList<String[]> search(int port, String request, String prefix, int fields) {
		ArrayList<String[]> found = new ArrayList<String[]>();
		String ip = getLocalIpAddress();
		if (ip.equals("0.0.0.0")) {
			return found;
		}
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			s.setBroadcast(true);
			byte[] b = request.getBytes("UTF-8");
			s.send(new DatagramPacket(b, b.length,
					InetAddress.getByName(ip.substring(0, ip.lastIndexOf('.')) + ".255"), port));
			// All replies share one 1.5 s window; it is not 1.5 s per reply.
			long end = System.currentTimeMillis() + SEARCH_WAIT;
			ArrayList<String> ips = new ArrayList<String>();
			DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
			while (found.size() < MAX_DEVICES && System.currentTimeMillis() < end) {
				// The timeout is the time left in the window, at least 1 ms, because a timeout of
				// 0 would wait forever.
				s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				String r = new String(p.getData(), 0, p.getLength(), "UTF-8");
				String from = p.getAddress().getHostAddress();
				// Only the first accepted reply from each sender counts, and replies without the
				// expected prefix are ignored.
				if (r.startsWith(prefix) && !ips.contains(from)) {
					String[] f = (from + "|" + r.substring(prefix.length())).split("\\|", fields + 1);
					if (f.length == fields + 1) {
						ips.add(from);
						found.add(f);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				s.close();
			}
		}
		return found;
	}

	/** Blocking: replaces {@link #mTVDeviceList} with the TVs that answer on the phone's subnet. */
	public void autoSearch() {
		// The old list is cleared first, so it stays empty until the search returns.
		mTVDeviceList.clear();
		// The indices follow the reply layout: 0 is the sender's address and 6 is the name.
		for (String[] f : search(SEARCH_PORT, TV_SEARCH, TV_DEVICE, 6)) {
			Device d = new TVDevice();
			d.setDeviceIP(f[0]);
			d.setDeviceType(f[1]);
			d.setDeviceFlag(f[2]);
			d.setDeviceMac(f[3]);
			d.setDeviceModel(f[4]);
			d.setDeviceRslt(f[5]);
			d.setDeviceName(f[6]);
			mTVDeviceList.add(d);
		}
	}

	/** Blocking: fills {@link #mPCDeviceList} and the parallel {@link #pcips}/{@link #pcnames}. */
	public void pcAutoSearch() {
		mPCDeviceList.clear();
		pcips.clear();
		pcnames.clear();
		// One reply adds one entry to each of the three lists, keeping them in step by index.
		for (String[] f : search(PC_SEARCH_PORT, PC_SEARCH, PC_DEVICE, 1)) {
			Device d = new PCDevice();
			d.setDeviceIP(f[0]);
			d.setDeviceName(f[1]);
			mPCDeviceList.add(d);
			pcips.add(f[0]);
			pcnames.add(f[1]);
		}
	}

	/** Closes the current control connection; its reader then ends. */
	public void preConnect(String ip) {
		isConnected = false;
		// The field is cleared before closing. The old reader compares its socket with this field,
		// so it no longer matches and cannot clear isConnected for a connection opened later.
		Socket s = socket;
		socket = null;
		try {
			if (s != null) {
				// Closing makes the old reader's blocked readLine fail, which ends that thread.
				s.close();
			}
		} catch (Exception e) {
		}
	}

	/** Blocking: opens the control connection to ip and starts its reader. */
	public void socketConnect(String ip) {
		preConnect(ip);
		currentIp = ip;
		// mCurrentTV becomes the last listed device with this address. If none matches, it keeps
		// its old value.
		for (Device d : mTVDeviceList) {
			if (ip.equals(d.getDeviceIP())) {
				mCurrentTV = d;
			}
		}
		try {
			final Socket s = new Socket();
			// Waits at most 3 s. On failure the error is printed, socket stays null and
			// isConnected stays false, but currentIp already holds the new address.
			s.connect(new InetSocketAddress(ip, CONTROL_PORT), 3000);
			socket = s;
			// exitThread is reset before the reader starts; otherwise a stop request left from an
			// earlier connection would end the new reader at once.
			exitThread = false;
			isConnected = true;
			new Thread() {
				public void run() {
					read(s);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The reader of the control connection: turns the TV's lines into fields. */
	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			// Ends when the stream ends, the socket is closed, or exitThread is seen after a line.
			while (!exitThread && (line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith(TV_VOLUME)) {
					// For example, "TV_CONTROL:VOLUME=35" sets volume to 35.
					volume = Integer.parseInt(line.substring(TV_VOLUME.length()));
				} else if (line.equals(TV_PICTURE_OK)) {
					pictureOk = true;
				} else if (line.equals(TV_PICTURE_RESUME)) {
					// Picture lines map to pictureState 1 for resume, 2 for next and 3 for
					// previous. Other lines are ignored.
					pictureState = 1;
				} else if (line.equals(TV_PICTURE_NEXT)) {
					pictureState = 2;
				} else if (line.equals(TV_PICTURE_PREVIOUS)) {
					pictureState = 3;
				}
			}
		} catch (Exception e) {
		}
		// Only the reader of the current socket may clear isConnected.
		if (s == socket) {
			isConnected = false;
		}
	}

	/** The device marked current (mState 1), or null. */
	public Device getCurrentDevice() {
		// Returns the first match in list order.
		for (Device d : mTVDeviceList) {
			if (d.mState == 1) {
				return d;
			}
		}
		return null;
	}
}
