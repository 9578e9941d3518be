/*
 * Builds an SNMP version 1 GetRequest for one OID in BER, sends it over UDP to port 161 of host
 * and decodes the reply. Callers set host, community, oid, timeoutMs and session before run. run
 * stores the raw reply in responseBytes and the value's tag-length-value bytes in valueBytes.
 * Every length is written and read as one byte, so each encoded part must stay within 255 bytes. A
 * failure before the value is located is logged and leaves valueBytes null.
 */
package app.diagnostics;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class SnmpGetRequest implements Runnable {

	public String host;
	public String community;
	public String oid;
	public int timeoutMs;
	public byte[] responseBytes;
	public byte[] valueBytes;
	public SnmpClient session;

	/**
	 * ヘッダ長を編集する。
	 */
	public static byte[] encodeHeader(byte tag, int length) {
		// Writes a tag and one length byte only; the contents are inserted separately after it.
		if (length < 0 || 0xff < length) {
			throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
		}
		return new byte[] {
			tag,
			(byte)length
		};
	}

	/**
	 * ヘッダ長+DATAを編集する。
	 */
	public static byte[] encodeTlv(byte tag, byte[] value) {
		// A null value gives just the tag and a 0 length, which run uses as the empty value slot.
		int length =  ( (value != null) ? value.length : 0 );
		if (length < 0 || 0xff < length) {
			throw new IllegalArgumentException("Illegal Argument, Length is out of range.");
		}
		byte[] result = new byte[length + 2];
		result[0] = tag;
		result[1] = (byte)length;
		if (length > 0) {
			try{
				System.arraycopy(value, 0, result, 2, value.length);
			}catch(IndexOutOfBoundsException ex){
				Log.e("SNMP", ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * バイト配列を作成する。
	 * Note: バイト配列は符号付きであり、0x7fを超えるバイトは負数扱いとなるため注意
	 */
	public static byte[] encodeInteger(int value) {
		int len = 1;
		// Adds a byte while bits remain above the lowest 7, so the top bit stays a sign bit; for
		// example, 5 gives {0x05} and 200 gives {0x00, 0xC8}.
		for (int v = value; (v & ~0x7f) != 0; v >>= 8) {
			len++;
		}
		byte[] bytes = new byte[len];
		for (int i = 0; i < bytes.length; value >>= 8, i++) {
			bytes[bytes.length - 1 - i] = (byte)value;
		}
		return bytes;
	}

	/**
	 * byte配列を連結する。
	 */
	public static byte[] concatBytes(ArrayList data) {
		// An empty list gives null, which run treats as length 0.
		if (data.isEmpty()) {
			return null;
		}
		byte[][] ba = (byte[][])data.toArray(new byte[data.size()][]);
		ArrayList x = new ArrayList();
		for (byte[] b : ba) {
			for (byte b1 : b) {
				x.add(b1);
			}
		}
		byte[] b2 = new byte[x.size()];
		for (int i = 0; i < x.size(); i++) {
			b2[i] = (byte)x.get(i);
		}
		return b2;
	}

	/**
	 * OIDをバイト配列に符号化する。
	 */
	public static byte[] encodeOid(String oid) {
		if (oid == null || oid.isEmpty()) {
			throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
		}
		if (oid.startsWith(".")) {
			oid = oid.substring(1);
		}
		String[] sval = oid.split(Pattern.quote("."));
		if (sval.length < 2) {
			throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
		}
		long[] lval = new long[sval.length];
		for (int i = 0; i < sval.length; i++) {
			try {
				lval[i] = Long.parseLong(sval[i]);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Illegal Argument, Argument is out of range.");
			}
		}
		ArrayList bvals = new ArrayList();
		if (lval.length > 1) {
			// The first two arcs share one byte, 40 times the first plus the second, so "1.3"
			// becomes 43.
			bvals.add((byte)(lval[0] * 40 + lval[1]));
			for (int i = 2; i < lval.length; i++) {
				int mask = 15;
				int shiftMax = 28;
				int shiftCount;
				// 先頭の0となる7ビット群を読み飛ばす
				for (shiftCount = shiftMax; shiftCount > 0; shiftCount -= 7, mask = 127) {
					if (((lval[i] >> shiftCount) & mask) != 0) {
						break;
					}
				}
				for (; shiftCount >= 0; mask = 127) {
					// Every byte but the last has bit 0x80 set; for example, arc 300 gives 0x82
					// then 0x2C.
					bvals.add((byte)((lval[i] >> shiftCount) & mask | (shiftCount > 0 ? 128 : 0)));
					shiftCount -= 7;
				}
			}
		}
		byte[] bva = new byte[bvals.size()];
		int count = 0;
		for (Iterator i = bvals.iterator(); i.hasNext(); bva[count++] = (byte)i.next());
		return bva;
	}

	/**
	 * GetRequestを送信し、応答から値を取り出す。
	 */
	@Override
	public final void run() {
		String oid = this.oid;
		SnmpClient session = this.session;
		String community = this.community;
		try {
			int reqid = session.instanceId;
			ArrayList bblist = new ArrayList();

			// variable-bindings
			bblist.add(0, encodeTlv((byte)5, null));
			bblist.add(0, encodeTlv((byte)6, encodeOid(oid)));
			byte[] _concat1 = concatBytes(bblist);
			bblist.add(0, encodeHeader((byte)48, ( (_concat1 != null) ? _concat1.length : 0 )));
			byte[] _concat2 = concatBytes(bblist);
			bblist.add(0, encodeHeader((byte)48, ( (_concat2 != null) ? _concat2.length : 0 )));
			// error-index, error-status, request-id
			bblist.add(0, encodeTlv((byte)2, encodeInteger(0)));
			bblist.add(0, encodeTlv((byte)2, encodeInteger(0)));
			bblist.add(0, encodeTlv((byte)2, encodeInteger(reqid)));
			byte[] _concat3 = concatBytes(bblist);
			bblist.add(0, encodeHeader((byte)0xa0, ( (_concat3 != null) ? _concat3.length : 0 )));

			// community
			if (community == null || community.isEmpty()) {
				throw new IllegalArgumentException("Illegal Argument, Argument is empty.");
			}
			bblist.add(0, encodeTlv((byte)4, community.getBytes()));

			// version
			bblist.add(0, encodeTlv((byte)2, encodeInteger(0)));
			byte[] _concat4 = concatBytes(bblist);
			bblist.add(0, encodeHeader((byte)48, ( (_concat4 != null) ? _concat4.length : 0 )));
			byte[] request = concatBytes(bblist);

			DatagramSocket socket = null;
			try {
				try {
					// The unbound socket is bound to a free local port by the first send.
					socket = new DatagramSocket(null);
					socket.setReuseAddress(true);
					socket.setSoTimeout(timeoutMs);

					InetSocketAddress socketAddress = new InetSocketAddress(host, 161);
					DatagramPacket datagramPacket = new DatagramPacket(request, request.length, socketAddress);
					// A longer reply is cut to 2048 bytes.
					DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);

					int count = 1;
					for (; count > 0; count--) {
						// Sends one datagram; receive waits up to timeoutMs, and a timeout arrives
						// as an IOException that ends the run with valueBytes null.
						socket.send(datagramPacket);
					}

					byte[] response = null;
					socket.receive(packet);
					int rcvlen = packet.getLength();
					if (rcvlen > 0) {
						response = new byte[rcvlen];
						System.arraycopy(packet.getData(), 0, response, 0, rcvlen);
						this.responseBytes = response;

						response = this.responseBytes;

						if (response == null)
							throw new IllegalArgumentException("Illegal Argument, Argument is null.");

						// The outer length must be one byte and match the datagram exactly.
						if (response[0] != 48 || response[1] != response.length - 2)
							throw new IllegalArgumentException("Illegal Argument, Packet is not SNMP.");

						if (community.isEmpty())
							throw new IllegalArgumentException("Illegal Argument, Argument is empty.");

						byte[] cmbyte = community.getBytes();
						byte[] bytereq = encodeInteger(reqid);
						byte[] oidbyte = encodeOid(oid);
						if (response.length < cmbyte.length + 23 + bytereq.length + oidbyte.length) {
							throw new IllegalArgumentException("Illegal Argument, Packet length is insufficient.");
						}
						// Offsets assume the reply mirrors the request with one-byte lengths:
						// version at 2 to 4, community tag and length at 5 and 6, community text
						// from 7.
						if (!SnmpClient.regionMatches(response, 7, cmbyte, cmbyte.length)) {
							throw new IllegalArgumentException("Illegal Argument, Community does not match.");
						}
						// request-idの長さバイトの位置
						int reqidLenIdx = response[6] + 10;
						if (!SnmpClient.regionMatches(response, response[6] + 11, bytereq, bytereq.length)) {
							throw new IllegalArgumentException("Illegal Argument, Request-ID does not match.");
						}
						// Each following length byte sits two past the end of the previous value,
						// after its tag.
						int errStatusLenIdx = response[reqidLenIdx] + 2 + reqidLenIdx;
						int errIndexLenIdx = response[errStatusLenIdx] + 2 + errStatusLenIdx;
						// OIDの長さバイトの位置
						int vbidx = response[errIndexLenIdx] + 6 + errIndexLenIdx;
						if (!SnmpClient.regionMatches(response, vbidx + 1, oidbyte, oidbyte.length)) {
							throw new IllegalArgumentException("Illegal Argument, Object-ID(OID) does not match.");
						}
						// Moves to the value's tag; the copy holds tag, length and that many data
						// bytes, which snmpGetInt checks.
						vbidx += response[vbidx] + 1;
						if (vbidx > 0) {
							byte[] vbbyte = new byte[response[vbidx + 1] + 2];
							this.valueBytes = vbbyte;
							try{
								System.arraycopy(response, vbidx, vbbyte, 0, vbbyte.length);
								int tmpLen = this.valueBytes.length;
							}catch(IndexOutOfBoundsException ex){
								Log.e("SNMP", ex.getMessage());
							}
						}
					}
				} catch (IOException ex) {
					throw new IOException(ex);
				}
			} finally {
				if (socket != null)
					socket.close();
			}
		} catch (Exception ex) {
			Log.e("SNMP", "GetRequestRunnable Error :" + ex.getMessage());
		}
	}
}
