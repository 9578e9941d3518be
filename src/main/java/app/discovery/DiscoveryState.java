/*
 * Holds the state shared by a sending and a receiving discovery task: the request and response
 * headers, the timestamp and checksum fields packed into each request, the sockets both tasks use,
 * the volatile flags they poll, and the devices found. The receiver hands each accepted response
 * packet to parseDevice, which builds a WipDeviceInfo from fixed byte offsets. It also lists a
 * host's non-loopback IPv4 addresses. A timeout only applies once lastActivityTime is non-zero.
 */
package app.discovery;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DiscoveryState {
	/**
	 * The sender copies these 19 bytes to the start of every request.
	 */
	public static final byte requestHeader[] = 
		{0x57/*W*/, 0x48/*H*/, 0x45/*E*/, 0x52/*R*/, 0x45/*E*/, 0x20, 
		0x41/*A*/, 0x52/*R*/, 0x45/*E*/, 0x20, 0x59/*Y*/, 0x4F/*O*/, 0x55/*U*/, 0x20, 
		0x4B/*K*/, 0x43/*C*/, 0x33/*3*/, 0x30/*0*/, 0x30/*0*/};
	/**
	 * A received packet is accepted only if its first 13 bytes equal these.
	 */
	public static final byte responseHeader[] = 
		{0x54/*T*/, 0x48/*H*/, 0x49/*I*/, 0x53/*S*/, 0x20, 
		0x49/*I*/, 0x53/*S*/, 0x20, 
		0x4B/*K*/, 0x43/*C*/, 0x33/*3*/, 0x30/*0*/, 0x30/*0*/};
	public Thread sendThread;	// スレッドを保持する変数
	/**
	 * Six bytes filled from the Wi-Fi MAC by the send task; they stay all zero when no six-part
	 * MAC string is available.
	 */
	public byte[] macAddress;
	/**
	 * Each of these seven fields is four bytes, least significant byte first, rewritten by the
	 * send task before it builds a request.
	 */
	public byte[] yearBytes;
	public byte[] monthBytes;
	public byte[] dayBytes;
	public byte[] hourBytes;
	public byte[] minuteBytes;
	public byte[] secondBytes;
	public byte[] checksumBytes;
	public Thread receiveThread;
	/**
	 * Used by both tasks; null entries are skipped by both loops.
	 */
	public MulticastSocket sockets[];
	public ArrayList devices;
	/**
	 * Remote address strings already turned into devices, so each responder is added to devices
	 * once.
	 */
	public ArrayList seenAddresses;
	public int sendIntervalMs;
	public int timeoutSeconds;
	/**
	 * Set to 0 on success and 2002 on a send error; receiveStatus is 1 while listening, 0 after a
	 * socket is drained and 2003 on a receive error.
	 */
	public int sendStatus;
	public int receiveStatus;
	/**
	 * Written by one thread and read by another, hence volatile; clearing either request flag
	 * stops both loops.
	 */
	public volatile boolean sendRequested;
	public volatile boolean sent;
	public volatile boolean sending;
	public volatile boolean receiveRequested;
	public volatile boolean receiving;
	public Context context;
	public DiscoveryState(Context context){
		this.context = context;
		devices = new ArrayList();
		seenAddresses = new ArrayList();
		sendIntervalMs = 1000;
		macAddress = new byte[6];
		yearBytes = new byte[4];
		monthBytes = new byte[4];
		dayBytes = new byte[4];
		hourBytes = new byte[4];
		minuteBytes = new byte[4];
		secondBytes = new byte[4];
		checksumBytes = new byte[4];
	}
	public final boolean isActive(){ return receiving || sending; }
	/**
	 * A zero lastActivityTime disables the timeout; for example, a lastActivityTime of 10000 and a
	 * timeout of 5 seconds give true from 15000 ms on.
	 */
	public static boolean isTimedOut(DiscoveryState state, int timeout){
		long ls = state.lastActivityTime;
		return (ls != 0) && (System.currentTimeMillis() >= (ls + timeout * 1000));
	}
	public long lastActivityTime;
	/**
	 * Byte offsets into a response packet; the fields run back to back from 19 (id, 16 bytes)
	 * through name, serial, version, flags and revision to the four-byte values ending at 125.
	 */
	public static final int DEVICE_NAME_OFFSET = 35;
	public static final int SERIAL_OFFSET = 55;
	public static final int VERSION_OFFSET = 87;
	public static final int FLAGS_OFFSET = 95;
	public static final int REVISION_OFFSET = 99;
	public static final int UPTIME_OFFSET = 105;
	public static final int PORT_OFFSET = 109;
	public static final int TIMEOUT_OFFSET = 113;
	public static final int RETRY_OFFSET = 117;
	public static final int CHECKSUM_OFFSET = 121;
	public static final int DEVICE_ID_OFFSET = 19;
	/**
	 * Needs at least 125 bytes of data, or a String constructor throws IndexOutOfBoundsException;
	 * text fields use the default charset and trim drops space or NUL padding.
	 */
	public static WipDeviceInfo parseDevice(String remoteAddress, byte[] data){
		WipDeviceInfo info = new WipDeviceInfo();
		
		info.address = remoteAddress;
		info.deviceName = new String(data, DEVICE_NAME_OFFSET, 20).trim();
		
		// bytes 13..18 formatted as colon-separated lowercase hex
		byte[] frm = new byte[]{0x3F/*?*/, 0x3F/*?*/, 0x3A/*:*/, 0x3F/*?*/, 0x3F/*?*/, 0x3A/*:*/, 0x3F/*?*/, 0x3F/*?*/, 0x3A/*:*/, 0x3F/*?*/, 0x3F/*?*/, 0x3A/*:*/, 0x3F/*?*/, 0x3F/*?*/, 0x3A/*:*/, 0x3F/*?*/, 0x3F/*?*/};
		// k moves three places per source byte, skipping the preset colon, so six bytes fill all
		// 17 characters.
		int k = 0;
		for(int j = 13; j < 19; j++){
			byte tb = data[j];
			// The mask removes sign extension: byte 0xAB is -85, and -85 >> 4 is -6, which & 0x0F
			// makes 10.
			int th = (tb >> 4) & 0x0F;
			int tl = tb & 0x0F;
			byte ms, ls;
			if(th < 10){
				th += 0x30;
				ms = (byte)th;
			}
			else if(th < 16){
				// 10 + 0x57 is 0x61, so nibbles 10 to 15 become lowercase a to f.
				th += 0x57;
				ms = (byte)th;
			}
			else ms = 0x3F;
			if(tl < 10){
				tl += 0x30;
				ls = (byte)tl;
			}
			else if(tl < 16){
				tl += 0x57;
				ls = (byte)tl;
			}
			else ls = 0x3F;
			frm[k] = ms;
			frm[k + 1] = ls;
			k += 3;
		}
		info.hardwareAddress = new String(frm);
		
		info.deviceId = new String(data, DEVICE_ID_OFFSET, 16).trim();
		// the remaining fields are decoded but not stored
		new String(data, SERIAL_OFFSET, 32);
		new String(data, VERSION_OFFSET, 8);
		new String(data, FLAGS_OFFSET, 4);
		new String(data, REVISION_OFFSET, 6);
		readIntLe(data, UPTIME_OFFSET);
		readIntLe(data, PORT_OFFSET);
		readIntLe(data, TIMEOUT_OFFSET);
		readIntLe(data, RETRY_OFFSET);
		readIntLe(data, CHECKSUM_OFFSET);
		
		return info;
	}
	/**
	 * Joins four bytes least significant first; returns -1 when fewer than four bytes remain at
	 * offset.
	 */
	public static int readIntLe(byte[] data, int offset){
		if(data.length < (offset + 4)) return -1;
		return
			(data[offset])
			+ (data[offset + 1] << 8)
			+ (data[offset + 2] << 16)
			+ (data[offset + 3] << 24);
	}
	
	/**
	 * Collects non-loopback IPv4 addresses of every interface; a SocketException is logged and the
	 * addresses found so far are returned, possibly none.
	 */
	public static String[] getAllIpv4Addresses(){
		ArrayList<String> addressStrings = new ArrayList<String>();
		try{
			for(Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();){
				final NetworkInterface ni = e.nextElement();
				for(Enumeration<InetAddress> e2 = ni.getInetAddresses(); e2.hasMoreElements();){
					final InetAddress address = e2.nextElement();
					if(address.isLoopbackAddress()) continue;
					final String addressString = address.getHostAddress();
					try
					{
						// getByName on a literal address parses it without a lookup; the type
						// check drops IPv6 addresses.
						if(!(InetAddress.getByName(addressString) instanceof Inet4Address)) continue;
						addressStrings.add(address.getHostAddress());
						address.getHostAddress();
					}
					catch(Exception ex){ }
				}
			}
		}
		catch(SocketException ex){ Log.e("getLocalIpv4Address", ex.getMessage()); }
		return addressStrings.toArray(new String[0]);
	}
	
	/**
	 * Same filter for a single interface; any exception, including a null interface, is logged and
	 * yields the addresses gathered up to that point.
	 */
	public static String[] getIpv4Addresses(NetworkInterface networkInterface){
		ArrayList<String> addressStrings = new ArrayList<String>();
		try{
			for(Enumeration<InetAddress> e2 = networkInterface.getInetAddresses(); e2.hasMoreElements();){
				final InetAddress address = e2.nextElement();
				if(address.isLoopbackAddress()) continue;
				final String addressString = address.getHostAddress();
				try
				{
					if(!(InetAddress.getByName(addressString) instanceof Inet4Address)) continue;
					addressStrings.add(address.getHostAddress());
					address.getHostAddress();
				}
				catch(Exception ex){ }
			}
		}
		catch(Exception ex){ Log.e("getLocalIpv4Address", ex.getMessage()); }
		return addressStrings.toArray(new String[0]);
	}

}
