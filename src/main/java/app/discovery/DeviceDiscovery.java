/*
 * Holds the shared state and byte-level helpers for a UDP device search: a fixed request payload,
 * the header a reply must start with, and key markers used to pull text fields out of a reply. One
 * instance is shared by a receiving and a sending DeviceWorker, which signal each other through
 * the volatile flags, while the receiver fills seenHosts and devices. extractValue and parseDevice
 * turn a reply's bytes into a DeviceInfo, and isTimedOut compares the clock with deadlineMillis
 * plus an interval. The two address helpers list non-loopback IPv4 addresses, either across all
 * interfaces or on one interface.
 */
package app.discovery;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DeviceDiscovery {

    // =============================================================================================
    // other data members
    // =============================================================================================
    public static final byte[] searchRequest = {
        0x00, 0x0D, (byte)0xAC
        , 0x00, 0x0D, (byte)0xAC
        , 0x00
        , 0x01
        , 0x00, 0x00, 0x00
        , 0x2A, 0x45, 0x4E, 0x44, 0x2A
        , 0x20, 0x3D, 0x20, 0x0D, 0x0A
    };
    
    /**
     * A received packet counts as a reply only if its first responseSignatureLength bytes equal
     * these. They differ from searchRequest at index 6, so an echoed request never passes the
     * check.
     */
    public static final byte[] responseSignature = {
        0x00, 0x0D, (byte)0xAC
        , 0x00, 0x0D, (byte)0xAC
        , (byte)0xFF
        , 0x01
        , 0x00, 0x00, 0x00
    };
    
    /**
     * Also the offset where extractValue starts scanning, so marker bytes inside the header are
     * never matched.
     */
    public static final int responseSignatureLength = responseSignature.length;
    
    public static final byte[] lineTerminator = {0x0D, 0x0A};    // CR LF
    
    /**
     * Each key marker is the exact byte run that comes before one field's value in a reply. That
     * value ends at the next lineTerminator, and matching is byte-for-byte and case-sensitive.
     */
    public static final byte[] deviceKeyMarker = {0x44, 0x45, 0x56, 0x20, 0x3D, 0x20};
    
    public static final byte[] versionKeyMarker = {0x56, 0x45, 0x52, 0x20, 0x3D, 0x20};

    public static final byte[] macKeyMarker = {0x4D, 0x41, 0x43, 0x20, 0x3D, 0x20};

    public static final byte[] ipKeyMarker = {0x49, 0x50, 0x20, 0x3D, 0x20};

    public static final byte[] hostNameKeyMarker = {0x48, 0x4F, 0x53, 0x54, 0x5F, 0x4E, 0x41, 0x4D, 0x45
            , 0x20, 0x3D, 0x20};

    public static final byte[] serialNumberKeyMarker = {0x53, 0x45, 0x52, 0x49, 0x41, 0x4C, 0x5F, 0x4E
            , 0x55, 0x4D, 0x20, 0x3D, 0x20};

    /**
     * Set by the caller to release the receiver from its wait. Either worker clears it in its
     * finally block, so when one worker ends, the other stops too.
     */
    public volatile boolean  receiveEnabled;
    public volatile boolean    sendEnabled;
    /**
     * Pause after each full round of sends over all sockets. The constructor sets it to 1000.
     */
    public int      sendIntervalMillis;
    /**
     * The receiver writes 1 at start, 0 after polling a non-null socket, and 2003 on a socket or
     * IO error.
     */
    public int      receiveStatus;
    /**
     * The sender writes 0 on start and after each send, and 2002 on an interrupt or IO failure.
     */
    public int      sendStatus;
    /**
     * A value of 0 means no timeout. Otherwise isTimedOut turns true intervalSeconds after this
     * instant.
     */
    public long     deadlineMillis;
    /**
     * Source addresses already parsed, so each responder is added to devices only once.
     */
    public ArrayList seenHosts;
    public int      intervalSeconds;
    /**
     * May hold null entries, which both workers skip. The receiver leaves a socket's read loop
     * only when receive times out or yields an empty datagram, so each socket needs a read
     * timeout.
     */
    public MulticastSocket[] sockets;
    public ArrayList devices;
    public Thread          receiverThread;
    public Thread          senderThread;
    /**
     * Only the receiver sets this. The sender keeps sending only while it is true.
     */
    public volatile boolean receiverRunning;
    public volatile boolean  senderRunning;
    /**
     * False while the sender starts, then true after a send and again in the sender's finally
     * block, even after a failure.
     */
    public volatile boolean sent;

    /**
     * Leaves sockets null and deadlineMillis at 0 (no timeout); the caller must set up both before
     * starting the workers.
     */
    public DeviceDiscovery() {
        seenHosts = new ArrayList();
        devices = new ArrayList();
        sendIntervalMillis = 1000;
    }

    // =============================================================================================
    // functions
    // =============================================================================================

    public static String extractValue(byte[] source, byte[] startMarker, byte[] endMarker) {
        // startIndex 0 means the start marker has not been found yet. This works because scanning
        // starts at index 11. Once startMarker matches at i, startIndex points just past it, and
        // each later i is tried as the start of endMarker. Example: a 6-byte marker at index 20
        // gives startIndex 26, and an end match at 30 returns bytes 26..29 trimmed. The method
        // returns null if either marker is never found.
        int startIndex = 0;
        String value = null;
        int j;
        for(int i = responseSignatureLength; i < source.length; i++) {
            if(startIndex == 0) {
                for (j = 0; j < startMarker.length; j++) {
                    // Where the marker would run past the end of source, the inner loop compares
                    // nothing, so the tail is never read out of range.
                    if (i + startMarker.length <= source.length) {
                        if (source[i + j] == startMarker[j]) {
                            if (j == startMarker.length - 1) {
                                startIndex = i + startMarker.length;
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                for (j = 0; j < endMarker.length; j++) {
                    if (i + endMarker.length <= source.length) {
                        if(source[i + j] == endMarker[j]) {
                            if (j == endMarker.length - 1) {
                                // Decodes with the platform default charset. trim drops leading
                                // and trailing spaces and control characters.
                                value = new String(source, startIndex, i - startIndex).trim();
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                // The first end match after the start marker wins, and scanning stops there.
                if(value != null) {
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Walks every interface and address, skips loopback, and keeps an address only if its text
     * form parses back to an Inet4Address. An address whose getByName call throws is dropped. A
     * SocketException while listing interfaces is logged, and whatever was collected so far is
     * returned, possibly an empty array.
     */
    public static String[] getLocalIpv4Addresses() {
        ArrayList<String> _ipv4Addresses = new ArrayList<>();
        try {
            for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces()
                    ; en.hasMoreElements();) {
                for(Enumeration<InetAddress> enAddress = en.nextElement().getInetAddresses()
                        ; enAddress.hasMoreElements();) {
                    InetAddress inetAddress = enAddress.nextElement();
                    if(!inetAddress.isLoopbackAddress()) {
                        String hostAddress = inetAddress.getHostAddress();
                        Exception ex = null;
                        try {
                            if(    !Inet4Address.class.isInstance(
                                    InetAddress.getByName(hostAddress))) {
                                continue;
                            }
                        } catch(Exception e) {
                            ex = e;
                        }
                        if(ex == null) {
                            _ipv4Addresses.add(inetAddress.getHostAddress());
                            inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch(SocketException e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return _ipv4Addresses.toArray(new String[0]);
    }

    /**
     * Applies the same IPv4 filter to one interface. Any exception, including one from a null itf,
     * is logged, and the addresses collected so far are returned.
     */
    public static String[] getInterfaceIpv4Addresses(NetworkInterface itf) {
        ArrayList<String> _ipv4Addresses = new ArrayList<>();
        try {
            for(Enumeration<InetAddress> enAddress = itf.getInetAddresses()
                    ; enAddress.hasMoreElements();) {
                InetAddress inetAddress = enAddress.nextElement();
                if(!inetAddress.isLoopbackAddress()) {
                    String hostAddress = inetAddress.getHostAddress();
                    Exception ex = null;
                    try {
                        if(    !Inet4Address.class.isInstance(
                                InetAddress.getByName(hostAddress))) {
                            continue;
                        }
                    } catch(Exception e) {
                        ex = e;
                    }
                    if(ex == null) {
                        _ipv4Addresses.add(inetAddress.getHostAddress());
                        inetAddress.getHostAddress();
                    }
                }
            }
        } catch(Exception e) {
            Log.e("getLocalIpv4Address", e.getMessage());
        }
        return _ipv4Addresses.toArray(new String[0]);
    }

    /**
     * Example: deadlineMillis 10000 and intervalSeconds 5 give true once the clock reaches 15000.
     * deadlineMillis 0 never times out.
     */
    public static boolean isTimedOut(DeviceDiscovery discovery, int intervalSeconds) {
        return discovery.deadlineMillis != 0
                && System.currentTimeMillis() >= discovery.deadlineMillis + intervalSeconds * 1000;
    }

    /**
     * Fields missing from the reply leave deviceType and version null and macAddress empty.
     */
    public static DeviceInfo parseDevice(String address, byte[] packetData) {
        DeviceInfo device = new DeviceInfo();

        device.address = address;
        device.deviceType = DeviceDiscovery.extractValue(packetData, DeviceDiscovery.deviceKeyMarker
                , DeviceDiscovery.lineTerminator);

        device.version = DeviceDiscovery.extractValue(packetData, DeviceDiscovery.versionKeyMarker
                , DeviceDiscovery.lineTerminator);

        String temp = DeviceDiscovery.extractValue(packetData, DeviceDiscovery.macKeyMarker
                , DeviceDiscovery.lineTerminator);
        // Inserts colons at indexes 2, 5, 8, 11 and 14 while they are inside the text. Example:
        // "001122334455" (12 chars) becomes "00:11:22:33:44:55". A shorter value only gets colons
        // where the index is still less than its length.
        StringBuffer mac = new StringBuffer(temp == null ? "" : temp);
        for(int i=2; i<=15 && i < mac.length(); i+=3) {
            mac.insert(i, ':');
        }
        device.macAddress = mac.toString();

        String ipAddress = DeviceDiscovery.extractValue(packetData, DeviceDiscovery.ipKeyMarker
                , DeviceDiscovery.lineTerminator);

        String hostName = DeviceDiscovery.extractValue(packetData
                , DeviceDiscovery.hostNameKeyMarker, DeviceDiscovery.lineTerminator);

        String serialNumber = DeviceDiscovery.extractValue(packetData
                , DeviceDiscovery.serialNumberKeyMarker, DeviceDiscovery.lineTerminator);

        return device;
    }

    /**
     * True while either worker is still inside run.
     */
    public final boolean isActive() {
        return receiverRunning || senderRunning;
    }
    
}
