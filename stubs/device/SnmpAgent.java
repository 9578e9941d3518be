// Stand-in: part of the plain stand-in for the network receipt printer (see README). An SNMP v1
// agent on UDP that answers GetRequests for INTEGER values that the stand-in sets per OID.
package device;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SnmpAgent implements Runnable, AutoCloseable {

	private final DatagramSocket socket;
	/** Values answered, by dotted OID; an OID not here is answered with noSuchName (status 2). */
	public final Map<String, Integer> values = new ConcurrentHashMap<>();

	public SnmpAgent(int port) throws SocketException {
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this, "snmp-agent");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] reply = answer(buffer, packet.getLength());
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (Exception ex) {
				// closed, or a datagram that is not a GetRequest: go on with the next one
			}
		}
	}

	/** Reads SEQ{version, community, GetRequest{id, 0, 0, SEQ{SEQ{oid, NULL}}}}; returns the GetResponse. */
	byte[] answer(byte[] in, int length) {
		int[] pos = {0};
		int end = enter(in, pos, 0x30);
		if (end > length) {
			return null;
		}
		byte[] version = element(in, pos, 0x02);
		// The community is echoed back and never checked, whereas a real SNMP agent drops requests
		// with a wrong community.
		byte[] community = element(in, pos, 0x04);
		enter(in, pos, 0xA0);
		byte[] requestId = element(in, pos, 0x02);
		element(in, pos, 0x02);
		element(in, pos, 0x02);
		enter(in, pos, 0x30);
		enter(in, pos, 0x30);
		byte[] oid = element(in, pos, 0x06);
		Integer value = values.get(decodeOid(oid));
		byte[] valueTlv = value == null ? tlv(0x05, new byte[0]) : tlv(0x02, integer(value));
		byte[] binding = tlv(0x30, tlv(0x30, concat(tlv(0x06, oid), valueTlv)));
		byte[] pdu = tlv(0xA2, concat(tlv(0x02, requestId), tlv(0x02, integer(value == null ? 2 : 0)),
				tlv(0x02, integer(value == null ? 1 : 0)), binding));
		return tlv(0x30, concat(tlv(0x02, version), tlv(0x04, community), pdu));
	}

	private static int enter(byte[] in, int[] pos, int tag) {
		if ((in[pos[0]] & 0xff) != tag) {
			throw new IllegalArgumentException("tag " + in[pos[0]]);
		}
		// Only short-form BER lengths, under 128, are read here; a real agent also reads long-form
		// lengths.
		int len = in[pos[0] + 1] & 0xff;
		pos[0] += 2;
		return pos[0] + len;
	}

	private static byte[] element(byte[] in, int[] pos, int tag) {
		int end = enter(in, pos, tag);
		byte[] value = java.util.Arrays.copyOfRange(in, pos[0], end);
		pos[0] = end;
		return value;
	}

	static String decodeOid(byte[] oid) {
		StringBuilder text = new StringBuilder().append(oid[0] / 40).append('.').append(oid[0] % 40);
		long arc = 0;
		for (int i = 1; i < oid.length; i++) {
			arc = (arc << 7) | (oid[i] & 0x7f);
			if ((oid[i] & 0x80) == 0) {
				text.append('.').append(arc);
				arc = 0;
			}
		}
		return text.toString();
	}

	private static byte[] integer(int value) {
		return java.math.BigInteger.valueOf(value).toByteArray();
	}

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] {(byte) tag, (byte) value.length}, value);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Override
	public void close() {
		socket.close();
	}
}
