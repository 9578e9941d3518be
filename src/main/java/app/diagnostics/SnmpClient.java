/*
 * Reads a one-byte integer from a device over SNMP: snmpGetInt fills an SnmpGetRequest, runs it on
 * a worker thread, then reads its valueBytes. Each instance takes its own id from the shared
 * counter, and the request uses it as its request-id.
 */
package app.diagnostics;

import android.util.Log;

public final class SnmpClient {

	public static final Object counterLock = new Object();
	public static int instanceCounter = 1;
	/**
	 * SNMPクライアントのインスタンスIDを示す。
	 */
	public final int instanceId;

	/**
	 * SNMPクライアントを生成する。
	 */
	public SnmpClient() {
		synchronized (SnmpClient.counterLock) {
			// The lock stops two constructors from taking the same id.
			this.instanceId = SnmpClient.instanceCounter++;
		}
	}

	/**
	 * 値を取得する。
	 */
	public final int snmpGetInt(String ipAddress, int target, int timeout) {
		String oid = null;
		String community = "public";
		int value = -1;
		byte[] vb = null;
		// Any target other than 1 to 3 returns -1 without sending.
		switch (target) {
		case 1:
			oid = "1.3.6.1.4.1.33241.2.1.2.1.2.1";
			break;
		case 2:
			oid = "1.3.6.1.4.1.33241.2.1.2.1.2.2";
			break;
		case 3:
			oid = "1.3.6.1.4.1.33241.2.2.1.0";
			break;
		}
		if (oid != null) {
			synchronized (this) {
				SnmpGetRequest get = new SnmpGetRequest();
				get.session = this;
				get.host = ipAddress;
				get.community = community;
				get.oid = oid;
				get.timeoutMs = timeout;
				Thread _thread = new Thread(get);
				try {
					_thread.start();
					// Waits up to timeout plus one second; if the worker has not finished,
					// valueBytes may still be null and -1 is returned.
					_thread.join(timeout + 1000);
				} catch (InterruptedException ex) {
					Log.e("SNMP", ex.getMessage());
				}
				vb = get.valueBytes;
			}

			// value field: [0]=value type, [1]=length, [2:] value
			if (vb != null && vb.length == 3 && vb[1] == 1) {
				value = vb[2];
			}
		}
		return value;
	}


	/**
	 * バイト配列の指定位置からの部分一致を判定する。
	 */
	public static boolean regionMatches(byte[] self, int src, byte[] that, int len) {
		// Compares at most len bytes, stops early at the end of either array and then returns
		// true.
		if (src > self.length || that.length < 0) {
			throw new IllegalArgumentException();
		}
		int dst = 0;
		while (src < self.length && dst < that.length && len > 0) {
			if (self[src++] != that[dst++]) {
				return false;
			}
			len--;
		}
		return true;
	}
}
