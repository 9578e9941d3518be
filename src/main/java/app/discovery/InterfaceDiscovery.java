/*
 * Supplies the pieces of a UDP multicast discovery of network devices: listing the host's
 * non-loopback IPv4 addresses, parsing a received reply into an SlpNode, and checking a send
 * deadline. A reply carries a big-endian payload length in bytes 18 and 19 and, from byte 20, text
 * of key=value pairs separated by semicolons, which extractValue reads. The instance fields hold
 * running flags for separate sender and receiver threads, an array of multicast sockets and the
 * seenHosts and devices lists; isActive reports whether either thread is flagged running and reset
 * closes and drops the sockets.
 */
package app.discovery;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class InterfaceDiscovery {
    public Thread receiverThread;
    public Thread senderThread;
    public volatile boolean receiverRunning;
    public volatile boolean senderRunning;
    public volatile boolean receiveEnabled;
    public MulticastSocket[] sockets;
    public ArrayList seenHosts;
    public ArrayList devices;
    public long deadlineMillis;
    public volatile boolean sendEnabled;
    public volatile boolean sent;
    public int receiveStatus;
    public int sendStatus;
    public int intervalSeconds;
    public int sendIntervalMillis;

    public InterfaceDiscovery() {
        seenHosts = new ArrayList();
        devices = new ArrayList();
        sendIntervalMillis = 1000;
    }

    /**
     * Returns each non-loopback address of one interface whose text form parses back to an
     * Inet4Address, in enumeration order; any exception is logged and whatever was collected so
     * far is returned.
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface iface) {
        ArrayList addresses = new ArrayList();
        try {
            Enumeration addrs = iface.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = (InetAddress) addrs.nextElement();
                if (addr.isLoopbackAddress()) continue;
                String host = addr.getHostAddress();
                boolean isIpv4;
                // An address string that fails to parse counts as not IPv4, so it is dropped
                // rather than ending the loop.
                try {
                    isIpv4 = Inet4Address.class.isInstance(InetAddress.getByName(host));
                } catch (Exception e) {
                    isIpv4 = false;
                }
                if (isIpv4) {
                    addresses.add(addr.getHostAddress());
                    addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    /**
     * Applies the same filtering as getInterfaceIpv4Addresses across every interface on the device. Only
     * SocketException is caught here.
     */
    public static String[] getLocalIpv4Addresses() {
        ArrayList addresses = new ArrayList();
        try {
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                Enumeration addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = (InetAddress) addrs.nextElement();
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    boolean isIpv4;
                    try {
                        isIpv4 = Inet4Address.class.isInstance(InetAddress.getByName(host));
                    } catch (Exception ignored) {
                        isIpv4 = false;
                    }
                    if (isIpv4) {
                        addresses.add(addr.getHostAddress());
                        addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return (String[]) addresses.toArray(new String[0]);
    }

    /**
     * Returns the text after the first "key=" up to the next ";" or the end of response, and ""
     * when key is empty or not found. Example: response "a=1;b=22" and key "b" give start 4,
     * valueStart 6 and no later ";", so "22".
     */
    public static String extractValue(String response, String key) {
        String result = "";
        if (!key.isEmpty()) {
            int start = response.indexOf(key.concat("="));
            if (start != -1) {
                int valueStart = key.length() + 1 + start;
                int end = response.indexOf(";", valueStart);
                return response.substring(valueStart, end == -1 ? response.length() : end);
            }
            return result;
        }
        return result;
    }

    public static SlpNode parseDevice(String senderAddress, byte[] data) {
        SlpNode node = new SlpNode();
        node.address = "";
        node.macAddress = "";
        node.product = "";
        node.name = "";
        node.mode = "";
        node.version = "";
        node.netType = "";
        node.model = "";
        node.extra = "";
        // Bytes before index 20 are a header; the declared length in bytes 18 and 19 is capped to
        // what follows it, so a short packet gives a shorter or empty payload instead of an
        // exception. Example: 30 bytes declaring 16 copy min(16, 10) = 10 bytes.
        int available = data.length > 20 ? data.length - 20 : 0;
        int dataLen = data.length >= 20 ? (((data[18] & 0xFF) << 8) | (data[19] & 0xFF)) : 0;
        dataLen = Math.min(dataLen, available);
        byte[] payload = new byte[dataLen];
        if (dataLen > 0) System.arraycopy(data, 20, payload, 0, dataLen);
        // Decoded with the platform default charset.
        String payloadStr = new String(payload);
        node.address = senderAddress;
        node.product = extractValue(payloadStr, "x-seh-product");
        node.name = extractValue(payloadStr, "x-seh-name");
        node.mode = extractValue(payloadStr, "x-seh-mode");
        node.version = extractValue(payloadStr, "x-seh-ver");
        node.netType = extractValue(payloadStr, "x-seh-nettype");
        node.model = extractValue(payloadStr, "x-seh-product");
        node.macAddress = "";
        // A name of exactly eight characters starting with "IC" becomes a MAC address: "00:C0:EB:"
        // plus the last six characters, with colons inserted at 11 and 14. Example: "IC1A2B3C"
        // gives "00:C0:EB:1A2B3C", then "00:C0:EB:1A:2B:3C".
        if (node.name != null && node.name.length() == 8 && node.name.startsWith("IC")) {
            StringBuilder sb = new StringBuilder("00:C0:EB:");
            sb.append(node.name.substring(2));
            sb.insert(11, ":");
            sb.insert(14, ":");
            node.macAddress = sb.toString();
        }
        return node;
    }

    /**
     * Seconds are converted to milliseconds. A deadlineMillis of 0 means nothing was sent, so the
     * result is false.
     */
    public static boolean isTimedOut(InterfaceDiscovery discovery, int seconds) {
        // Example: deadlineMillis 5000 and seconds 3 give true from 8000 ms on.
        if (discovery.deadlineMillis != 0L
                && System.currentTimeMillis() >= discovery.deadlineMillis + seconds * 1000) {
            return true;
        }
        return false;
    }

    public final boolean isActive() {
        return receiverRunning || senderRunning;
    }

    /**
     * Closes every non-null socket and sets sockets to null, so a second call does nothing; thread
     * flags and lists are left as they are.
     */
    public final void reset() {
        MulticastSocket[] sockets = this.sockets;
        if (sockets != null) {
            int len = sockets.length;
            for (int i = 0; i < len; i++) {
                DatagramSocket socket = sockets[i];
                if (socket != null) {
                    socket.close();
                }
            }
            this.sockets = null;
        }
    }
}
