// Stand-in: the plain stand-in for a network receipt printer (see README) on 127.0.0.1: printer on
// TCP 9100, customer display on 9200, scanner on 9210, and the SNMP v1 agent on UDP 161 that tells
// the SDK whether the display and the scanner are free (0) or connected (2).
package device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkStandIn implements AutoCloseable {
	/** The SNMP objects the SDK reads for the display and for the scanner. */
	public static final String DISPLAY_OID = "1.3.6.1.4.1.33241.2.1.2.1.2.1";
	public static final String SCANNER_OID = "1.3.6.1.4.1.33241.2.2.1.0";

	public final Device printer;
	public final Device display = new Device();
	public final Device scanner = new Device();
	public final SnmpAgent snmp;
	private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private volatile boolean offline;

	/** Runs the stand-in until the process is stopped, for a run of the app against it. */
	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Starts the stand-in on the standard ports, with a plain Device as the printer. */
	public static NetworkStandIn start() throws IOException {
		return new NetworkStandIn(new Device());
	}

	/** Starts the stand-in with the given printer (a Device that answers more commands). */
	public NetworkStandIn(Device printer) throws IOException {
		this.printer = printer;
		this.snmp = new SnmpAgent(161);
		online();
		listen(9100, printer, null);
		listen(9200, display, DISPLAY_OID);
		listen(9210, scanner, SCANNER_OID);
	}

	/**
	 * Offline drops every connection, refuses new ones and lets SNMP answer nothing; back online,
	 * the display and the scanner are free again.
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
		if (offline) {
			snmp.values.clear();
			for (Socket socket : sockets) {
				closeQuietly(socket);
			}
		} else {
			online();
		}
	}

	private void online() {
		snmp.values.put(DISPLAY_OID, 0);
		snmp.values.put(SCANNER_OID, 0);
	}

	private void listen(int port, Device device, String oid) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		servers.add(server);
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					// Offline still accepts and then closes at once, so a connect succeeds and the
					// first read ends, unlike a printer that is off, where the connect itself
					// fails or times out.
					if (offline) {
						socket.close();
						continue;
					}
					if (oid != null) {
						snmp.values.put(oid, 2);
					}
					Thread session = new Thread(() -> session(socket, device, oid), "stand-in-" + port);
					session.setDaemon(true);
					session.start();
				} catch (IOException ex) {
					// closed
				}
			}
		}, "stand-in-accept-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void session(Socket socket, Device device, String oid) {
		sockets.add(socket);
		try {
			device.serve(socket.getInputStream(), socket.getOutputStream());
		} catch (IOException ex) {
			// the connection is gone
		} finally {
			sockets.remove(socket);
			closeQuietly(socket);
			if (oid != null && !offline) {
				snmp.values.put(oid, 0);
			}
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ex) {
		}
	}

	@Override
	public void close() {
		for (ServerSocket server : servers) {
			closeQuietly(server);
		}
		for (Socket socket : sockets) {
			closeQuietly(socket);
		}
		snmp.close();
	}
}
