// Stand-in: part of the plain stand-in for the network receipt printer (see README). Answers the
// LAN search's W-IP request (UDP, port 7303 in the code) with the 173-byte reply it parses.
package device;

import app.discovery.DiscoveryState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class DiscoveryResponder implements Runnable, AutoCloseable {

	private final DatagramSocket socket;
	private final byte[] reply = new byte[173];

	/** Answers on 127.0.0.1:port with the device name (up to 20 bytes) and a 6-byte MAC address. */
	public DiscoveryResponder(int port, String name, byte[] mac) throws SocketException {
		byte[] header = DiscoveryState.responseHeader;
		System.arraycopy(header, 0, reply, 0, header.length);
		System.arraycopy(mac, 0, reply, 13, 6);
		byte[] text = name.getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(reply, DiscoveryState.DEVICE_ID_OFFSET, DiscoveryState.DEVICE_NAME_OFFSET + 20, (byte) ' ');
		System.arraycopy(text, 0, reply, DiscoveryState.DEVICE_NAME_OFFSET, Math.min(20, text.length));
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this, "discovery-responder");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		byte[] request = DiscoveryState.requestHeader;
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// only a search request is answered, not the one-byte probe
				if (packet.getLength() >= request.length
						&& Arrays.equals(request, Arrays.copyOf(buffer, request.length))) {
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (Exception ex) {
				// closed: the loop ends
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
