/*
 * Follows the same two-mode pattern as DeviceWorker, but for an InterfaceDiscovery and an SLPv1
 * exchange. The sender builds one SrvRqst message, a 16-byte header followed by a service-type
 * string, and sends it from each socket to port 427 every round. The receiver accepts datagrams of
 * at least 20 bytes whose checked header bytes match and whose big-endian length at offsets 18-19
 * fits the received size. It adds an SlpNode per new source address, tagged with the first IPv4
 * address of the receiving socket's interface. The flags behave as in DeviceWorker, but sendStatus
 * starts at 2002.
 */
package app.discovery;

import android.util.Log;

import app.scan.ScanContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class InterfaceWorker implements Runnable {

    /**
     * Shared with the other worker; every status, flag and result list lives there.
     */
    public final InterfaceDiscovery discovery;
    // 0: receive, 1: send
    public int mode;

    public InterfaceWorker(InterfaceDiscovery discovery, int mode) {
        this.mode = mode;
        this.discovery = discovery;
    }

    @Override
    public final void run() {
        switch(mode) {
            // receive
            case 0: {
                // Stays 1 until the first non-null socket has been polled.
                discovery.receiveStatus = 1;
                discovery.receiverRunning = true;

                final int BUFFER_SIZE = 1024;
                // Reused for every packet, so dp.getData returns this same array each time.
                byte[] buffer = new byte[BUFFER_SIZE];
                // busy-wait until receiving is enabled or the interval has elapsed
                while(!discovery.receiveEnabled && !InterfaceDiscovery.isTimedOut(discovery,
                        discovery.intervalSeconds)) {
                }
                try {
                    // receive until disabled or timed out
                    while (discovery.receiveEnabled) {
                        for (MulticastSocket ms : discovery.sockets) {
                            DatagramPacket dp;
                            // Starts at -1 so each socket is read at least once per round.
                            int length = -1;
                            // receive until time-out error occurs
                            while (ms != null && length != 0) {
                                dp = new DatagramPacket(buffer, BUFFER_SIZE);
                                // A read timeout leaves this at 0, which ends this socket's read
                                // loop.
                                length = 0;
                                try {
                                    ms.receive(dp);
                                    length = dp.getLength();
                                } catch(SocketTimeoutException e) {
                                    // do nothing
                                }

                                // 20 bytes covers every fixed offset read below, up to index 19.
                                if(length >= 20) {
                                    byte[] packetData = dp.getData();
                                    // check reply header
                                    if(    packetData[0] != 0x01
                                            || packetData[1] != 0x02
                                            || packetData[12] != 0x00
                                            || packetData[13] != 0x00) {
                                        continue;
                                    }

                                    // Big-endian 16-bit length. Example: bytes 0x01 and 0x2C give
                                    // 300, accepted only if the datagram is at least 320 bytes
                                    // long.
                                    int responseLength = (((packetData[18] & 0xFF) << 8)
                                            | (packetData[19] & 0xFF));
                                    if(responseLength > length - 20) {
                                        continue;
                                    }
                                    byte[] responseData = new byte[responseLength];

                                    // The payload starts right after the 20-byte header.
                                    System.arraycopy(packetData, 20, responseData, 0,
                                            responseLength);

                                    // Decodes with the platform default charset.
                                    String responseString = new String(responseData);
                                    responseString.endsWith(";");

                                    String address = dp.getAddress().getHostAddress();

                                    // add only unique address
                                    if(discovery.seenHosts.isEmpty() ||
                                            !discovery.seenHosts.contains(address)) {
                                        discovery.seenHosts.add(address);
                                        // parseDevice receives the whole 1024-byte buffer, header
                                        // included, not responseData.
                                        SlpNode device
                                                = InterfaceDiscovery.parseDevice(address,
                                                        dp.getData());
                                        String[] ipv4Addresses
                                                = InterfaceDiscovery.getInterfaceIpv4Addresses(
                                                        ms.getNetworkInterface());
                                        if (ipv4Addresses != null && ipv4Addresses.length > 0
                                                && !ipv4Addresses[0].isEmpty()) {
                                            // Set only when the interface reports a non-empty IPv4
                                            // address; otherwise left as parseDevice set it.
                                            device.interfaceAddress = ipv4Addresses[0];
                                        }

                                        discovery.devices.add(device);
                                    }
                                }
                            }
                            // Set after each non-null socket's read loop ends.
                            if(ms != null) {
                                discovery.receiveStatus = 0;
                            }
                        }

                        // Checked once per full round over all sockets, so a round can pass the
                        // deadline by the sum of the socket read timeouts.
                        if(InterfaceDiscovery.isTimedOut(discovery, discovery.intervalSeconds)) {
                            break;
                        }
                    }
                } catch(SocketException e) {
                    // An error on any socket ends receiving for all of them.
                    Log.e("IF1_ES01", "recvUDP SocketException:" + e.getMessage());
                    discovery.receiveStatus = 2003;
                } catch(IOException e) {
                    Log.e("IF1_ES01", "recvUDP IOException:" + e.getMessage());
                    discovery.receiveStatus = 2003;
                } finally {
                    // Clearing sendEnabled stops the sender at its next loop check.
                    discovery.receiveEnabled = false;
                    discovery.sendEnabled = false;
                    discovery.isActive();
                    int buf = discovery.receiveStatus;
                }
                discovery.receiverRunning = false;
                break;
            }
            // send
            default: {
                // Becomes 0 only after a successful send, so a sender that never sends ends with
                // 2002.
                discovery.sendStatus = 2002;
                discovery.senderRunning = true;

                discovery.sent = false;

                // Encoded with the platform default charset. The 18-character string gives len 16
                // + 18 = 34.
                String srvtype = "service:x-sehps://";
                byte srvtype_b[] = srvtype.getBytes();
                int len = 0x10 + srvtype_b.length;
                byte msg[] = new byte[len];

                msg[0] = 0x01; // SLPv1
                msg[1] = 0x01; // function id (SrvRqst)
                // Total message length, header included, stored big-endian in bytes 2-3; for 34
                // that is 0x00 and 0x22.
                msg[2] = (byte)(len >> 8);
                msg[3] = (byte)len;
                msg[4] = 0x00; // flags
                msg[5] = 0x00;
                msg[6] = 0x65; // language code "en"
                msg[7] = 0x6E; // language code "en"
                msg[8] = 0x00;
                msg[9] = 0x00;
                msg[10] = 0x00;
                msg[11] = 0x00;
                msg[12] = 0x00;
                msg[13] = 0x00;
                msg[14] = (byte)(srvtype_b.length >> 8); // length of srvtype
                msg[15] = (byte)srvtype_b.length; // length of srvtype
                // The service type follows the 16-byte header.
                System.arraycopy(srvtype_b, 0, msg, 0x10, srvtype_b.length);

                try {
                    // send until disabled, or until the sockets or the receiver are gone
                    while(discovery.sendEnabled && discovery.sockets != null
                            && discovery.receiverRunning) {
                        for(DatagramSocket datagramSocket : discovery.sockets) {
                            if(datagramSocket != null) {
                                // Port 427 is fixed. The destination string comes from
                                // ScanContext.target, given this multicast address.
                                String multicast_addr[] = {ScanContext.target("224.0.1.22")};

                                InetSocketAddress dstaddr = new InetSocketAddress(
                                        multicast_addr[0], 427);
                                // Sends exactly len bytes, the whole built message.
                                datagramSocket.send(new DatagramPacket(msg, len, dstaddr));
                                discovery.sendStatus = 0;
                                discovery.sent = true;
                            }
                        }
                        // One sleep per round over all sockets. An interrupt ends sending with
                        // status 2002.
                        Thread.sleep(discovery.sendIntervalMillis);
                    }
                } catch(InterruptedException e) {
                    Log.e("IF1_ES01", "sendUDP InterruptedException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } catch(SocketException e) {
                    Log.e("IF1_ES01", "sendUDP SocketException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } catch(IOException e) {
                    Log.e("IF1_ES01", "sendUDP IOException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } finally {
                    // Set even after a failure, so it marks that the sender has finished, not that
                    // a send succeeded.
                    discovery.sent = true;
                    discovery.receiveEnabled = false;
                    discovery.sendEnabled = false;
                    discovery.isActive();
                    int buf = discovery.sendStatus;
                }

                // Cleared only after the finally block has disabled both loops.
                discovery.senderRunning = false;

                break;
            }
        }
    }
}
