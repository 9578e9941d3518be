/*
 * Runs one side of a UDP discovery exchange over a DiscoveryState shared with a second task. In
 * receive mode it waits for receiveRequested, then drains each socket in turn and records each new
 * responder whose packet starts with the response header, until the flag is cleared or the timeout
 * passes. In any other mode it builds a request from the header, the Wi-Fi MAC, the current local
 * date and time and a checksum. It broadcasts that request on port 7303 from every socket each
 * sendIntervalMs for as long as sendRequested is set and the receiver is running. The receiver
 * must already be running before the sender starts, and whichever side ends clears both request
 * flags, which stops the other.
 */
package app.discovery;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import app.scan.ScanContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Calendar;

public final class DiscoveryTask implements Runnable {
	public int mode;
	public final DiscoveryState owner;
	// mode 0: receive
	// other modes: send

	@Override
	public final void run(){
		if(mode == 0){
			owner.receiveStatus = 1;
			owner.receiving = true;
			// One buffer is reused for every packet; each packet is parsed before the next receive
			// overwrites it.
			byte buf[] = new byte[1024];
			// wait until reception is requested or the timeout has elapsed
			while(!owner.receiveRequested && !DiscoveryState.isTimedOut(owner, owner.timeoutSeconds)){
			}
			try {
				// Each pass visits every socket once, then checks the timeout.
				while (true) {
					if (!owner.receiveRequested) {
						break;
					}
					for(MulticastSocket socket : owner.sockets){
						int ret = -1;
						// Keeps reading one socket until a read yields 0, which needs a receive
						// timeout on the socket; without one, receive blocks and the other sockets
						// and exit checks are never reached.
						while((socket != null) && (ret != 0)){
							DatagramPacket packet = new DatagramPacket(buf, buf.length);
							// Reset before each read so a SocketTimeoutException ends the inner
							// loop.
							ret = 0;
							try{
								socket.receive(packet);
								ret = packet.getLength();
							}
							catch(SocketTimeoutException e)
							{
								// NOP
							}
							// Packets shorter than 173 bytes are dropped, which also keeps every
							// offset parseDevice reads inside the data.
							if(ret >= 173){
								byte[] data = packet.getData();
								if(data.length >= 173){
									int i = 0;
									// i reaches 13 only when every header byte matches.
									for(; i < 13; i++){
										if(DiscoveryState.responseHeader[i] != data[i]) break;
									}
									if(i >= 13){
										String remoteAddress = packet.getAddress().getHostAddress();
										if(owner.seenAddresses.isEmpty() || !owner.seenAddresses.contains(remoteAddress)){
											owner.seenAddresses.add(remoteAddress);
											WipDeviceInfo result = DiscoveryState.parseDevice(remoteAddress, packet.getData());
											String[] localAddresses = DiscoveryState.getIpv4Addresses(socket.getNetworkInterface());
											if(localAddresses != null && localAddresses.length > 0 && !localAddresses[0].isEmpty()){
												String localAddress = localAddresses[0];
											}
											owner.devices.add(result);
										}
									}
								}
							}
						}
						if(socket != null){
							owner.receiveStatus = 0;
						}
					}
					if(DiscoveryState.isTimedOut(owner, owner.timeoutSeconds)){
						break;
					}
				}
			} catch (SocketException e) {
				Log.e("IF1_WF01", "recvUDP SocketException:" + e.getMessage());
				owner.receiveStatus = 2003;
			} catch (IOException e) {
				Log.e("IF1_WF01", "recvUDP IOException:" + e.getMessage());
				owner.receiveStatus = 2003;
			} finally {
				// Clearing both flags here makes the send loop stop at its next check.
				owner.receiveRequested = false;
				owner.sendRequested = false;
			}
			owner.receiving = false;
		}
		else{
			// send
			owner.sendStatus = 0;
			owner.sending = true;
			owner.sent = false;
			WifiManager wifiManager =
				(WifiManager)owner.context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String macStr = wifiInfo.getMacAddress();
			// getMacAddress may return null (Wi-Fi off or not connected); that, or a string not in
			// six parts, leaves macAddress unchanged.
			String[] macStrs = macStr == null ? new String[0] : macStr.split(":", 0);
			if(macStrs.length == 6){
				final int l = macStrs.length;
				for(int i = 0; i < l; i++){
					// Integer.decode reads the "0x" prefix as hex and byteValue keeps the low
					// eight bits, e.g. "a4" gives 164, stored as -92; a non-hex part throws
					// NumberFormatException out of run.
					String hexStr = "0x" + macStrs[i];
					owner.macAddress[i] = Integer.decode(hexStr).byteValue();
				}
			}
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH starts at 0, so +1 gives 1 to 12.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			// Only the low two bytes of the year are sent, e.g. 0x0ABC becomes BC 0A 00 00.
			owner.yearBytes[0] = (byte)year; owner.yearBytes[1] = (byte)(year >> 8); owner.yearBytes[2] = 0; owner.yearBytes[3] = 0;
			owner.monthBytes[0] = (byte)month; owner.monthBytes[1] = 0; owner.monthBytes[2] = 0; owner.monthBytes[3] = 0;
			owner.dayBytes[0] = (byte)day; owner.dayBytes[1] = 0; owner.dayBytes[2] = 0; owner.dayBytes[3] = 0;
			owner.hourBytes[0] = (byte)hour; owner.hourBytes[1] = 0; owner.hourBytes[2] = 0; owner.hourBytes[3] = 0;
			owner.minuteBytes[0] = (byte)minute; owner.minuteBytes[1] = 0; owner.minuteBytes[2] = 0; owner.minuteBytes[3] = 0;
			owner.secondBytes[0] = (byte)second; owner.secondBytes[1] = 0; owner.secondBytes[2] = 0; owner.secondBytes[3] = 0;
			// The checksum is the plain sum of the six values, e.g. a sum of 0x0834 is sent as 34
			// 08 00 00.
			final int cs = (year + month + day + hour + minute + second);
			owner.checksumBytes[0] = (byte)cs; owner.checksumBytes[1] = (byte)(cs >> 8); owner.checksumBytes[2] = (byte)(cs >> 16); owner.checksumBytes[3] = (byte)(cs >> 24);
			// 19 + 6 + 7 × 4 = 53 bytes: MAC at 19, year 25, month 29, day 33, hour 37, minute 41,
			// second 45, checksum 49.
			final int totalLen = 19 + owner.macAddress.length + owner.yearBytes.length + owner.monthBytes.length + owner.dayBytes.length + owner.hourBytes.length + owner.minuteBytes.length + owner.secondBytes.length + owner.checksumBytes.length;
			byte requestData[] = new byte[totalLen];
			System.arraycopy(DiscoveryState.requestHeader, 0, requestData, 0, 19);
			int pos = 19;
			System.arraycopy(owner.macAddress, 0, requestData, pos, owner.macAddress.length);
			pos += owner.macAddress.length;
			System.arraycopy(owner.yearBytes, 0, requestData, pos, owner.yearBytes.length);
			pos += owner.yearBytes.length;
			System.arraycopy(owner.monthBytes, 0, requestData, pos, owner.monthBytes.length);
			pos += owner.monthBytes.length;
			System.arraycopy(owner.dayBytes, 0, requestData, pos, owner.dayBytes.length);
			pos += owner.dayBytes.length;
			System.arraycopy(owner.hourBytes, 0, requestData, pos, owner.hourBytes.length);
			pos += owner.hourBytes.length;
			System.arraycopy(owner.minuteBytes, 0, requestData, pos, owner.minuteBytes.length);
			pos += owner.minuteBytes.length;
			System.arraycopy(owner.secondBytes, 0, requestData, pos, owner.secondBytes.length);
			pos += owner.secondBytes.length;
			System.arraycopy(owner.checksumBytes, 0, requestData, pos, owner.checksumBytes.length);
            
            try {
            	while(true){
	            	if(!owner.sendRequested) break;
	            	// The sender stops once the receiver has stopped, so there is no broadcasting
	            	// without a listener.
	            	if(owner.sockets == null || !owner.receiving) break;
	            	for(MulticastSocket socket : owner.sockets){
	            		if(socket != null){
		            		String[] sendToAddresses = new String[]{ScanContext.target("255.255.255.255")};
			            	for(String sendToAddress : sendToAddresses){
		            			SocketAddress sad = new InetSocketAddress(sendToAddress, 7303);
		            			DatagramPacket packet = new DatagramPacket(requestData, totalLen, sad);
		            			socket.send(packet);
            					owner.sendStatus = 0;
            					// Set after the first packet goes out, and again in finally,
            					// whether or not sending succeeded.
            					owner.sent = true;
	            			}
	            		}
	            	}
            		// An interrupt during this pause ends the loop through the
            		// InterruptedException handler with status 2002.
            		Thread.sleep(owner.sendIntervalMs);
	            } 
			} catch (InterruptedException e) {
				Log.e("IF1_WF01", "sendUDP InterruptedException:" + e.getMessage());
				owner.sendStatus = 2002;
			} catch (SocketException e) {
				Log.e("IF1_WF01", "sendUDP SocketException:" + e.getMessage());
				owner.sendStatus = 2002;
			} catch (IOException e) {
				Log.e("IF1_WF01", "sendUDP IOException:" + e.getMessage());
				owner.sendStatus = 2002;
			} finally {
				// Clearing both flags ends the receive loop at its next check.
				owner.sent = true;
	            owner.receiveRequested = false;
	            owner.sendRequested = false;
			}
			owner.sending = false;
		}
    }

	public DiscoveryTask(DiscoveryState owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}
}
