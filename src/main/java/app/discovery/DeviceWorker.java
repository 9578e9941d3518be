/*
 * Runs one side of the search on a shared DeviceDiscovery, chosen by mode. The sender sends
 * searchRequest from every non-null socket to port 22093, then sleeps, for as long as sendEnabled
 * is set, sockets exist and the receiver is running. So the receiver must already be running when
 * the sender first checks its loop. The receiver waits for receiveEnabled, then polls each socket
 * until a read times out, keeping replies of at least 188 bytes that start with responseSignature,
 * one DeviceInfo per new source address. Each worker clears both enable flags when it stops, so
 * the end of one ends the other.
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

public final class DeviceWorker implements Runnable {

    /**
     * Shared with the other worker; all coordination goes through its fields.
     */
    public final DeviceDiscovery discovery;
    // 0: receive, 1: send
    public int mode;

    public DeviceWorker(DeviceDiscovery discovery, int mode) {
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
                // Every DatagramPacket reuses this buffer, so dp.getData contents are only valid
                // until the next receive. Longer datagrams are cut to 1024 bytes.
                byte[] buffer = new byte[BUFFER_SIZE];
                // busy-wait until receiving is enabled or the interval has elapsed
                while(!discovery.receiveEnabled && !DeviceDiscovery.isTimedOut(discovery,
                        discovery.intervalSeconds)) {
                }
                // If the wait ended by timeout with receiveEnabled still false, the loop below
                // never runs.
                try {
                    // receive until disabled or timed out
                    while (discovery.receiveEnabled) {
                        for (MulticastSocket ms : discovery.sockets) {
                            DatagramPacket dp;
                            // Starts at -1 so the read loop runs at least once per socket.
                            int length = -1;
                            // receive until time-out error occurs
                            while (ms != null && length != 0) {
                                dp = new DatagramPacket(buffer, BUFFER_SIZE);
                                // Reset before receive so that a timeout, which leaves it 0, ends
                                // this socket's read loop.
                                length = 0;
                                try {
                                    ms.receive(dp);
                                    length = dp.getLength();
                                } catch(SocketTimeoutException e) {
                                    // do nothing
                                }

                                // Shorter datagrams are ignored, and reading goes on from the same
                                // socket.
                                if (length >= 188) {
                                    byte[] packetData = dp.getData();
                                    if (packetData.length < 188) {
                                        continue;
                                    }

                                    // Stops at the first mismatched byte. A packet is accepted
                                    // only when the last signature byte also matches.
                                    for(int i = 0; i< DeviceDiscovery.responseSignatureLength; i++) {
                                        if(DeviceDiscovery.responseSignature[i] == packetData[i]) {
                                            if (i == DeviceDiscovery.responseSignatureLength -1) {
                                                String address = dp.getAddress().getHostAddress();

                                                // add only unique address
                                                if(discovery.seenHosts.isEmpty() ||
                                                        !discovery.seenHosts.contains(address)) {
                                                    // The address is recorded before parsing, so later
                                                    // replies from the same host are skipped.
                                                    discovery.seenHosts.add(address);
                                                    DeviceInfo device = DeviceDiscovery.parseDevice(address,
                                                            dp.getData());
                                                    String[] ipv4Addresses = DeviceDiscovery.getInterfaceIpv4Addresses(
                                                            ms.getNetworkInterface());
                                                    if (ipv4Addresses != null && ipv4Addresses.length > 0
                                                            && !ipv4Addresses[0].isEmpty()) {
                                                        String interfaceAddress = ipv4Addresses[0];
                                                    }

                                                    discovery.devices.add(device);
                                                }
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                            // Set after each non-null socket's read loop ends, not per packet.
                            if(ms != null) {
                                discovery.receiveStatus = 0;
                            }
                        }

                        // Checked once per full round over all sockets, so a round can overrun the
                        // deadline by the sum of the socket timeouts.
                        if(DeviceDiscovery.isTimedOut(discovery, discovery.intervalSeconds)) {
                            break;
                        }
                    }
                } catch(SocketException e) {
                    // An error on any socket ends receiving for all of them.
                    Log.e("IF1_ET01", "recvUDP SocketException:" + e.getMessage());
                    discovery.receiveStatus = 2003;
                } catch(IOException e) {
                    Log.e("IF1_ET01", "recvUDP IOException:" + e.getMessage());
                    discovery.receiveStatus = 2003;
                } finally {
                    // Clearing sendEnabled here makes the sender leave its loop on its next check.
                    discovery.receiveEnabled = false;
                    discovery.sendEnabled = false;
                }
                discovery.receiverRunning = false;
                break;
            }
            // send
            default: {
                // Becomes 2002 if the loop below fails.
                discovery.sendStatus = 0;
                discovery.senderRunning = true;

                discovery.sent = false;

                byte[] msg = DeviceDiscovery.searchRequest;

                try {
                    // send until disabled, or until the sockets or the receiver are gone
                    while(discovery.sendEnabled && discovery.sockets != null
                            && discovery.receiverRunning) {
                        for(DatagramSocket datagramSocket : discovery.sockets) {
                            if(datagramSocket != null) {
                                // The destination string comes from ScanContext.target, given the
                                // limited-broadcast address.
                                String multicast_addr[] = {ScanContext.target("255.255.255.255")};

                                InetSocketAddress dstaddr = new InetSocketAddress(
                                        multicast_addr[0], 22093);
                                datagramSocket.send(new DatagramPacket(msg, msg.length, dstaddr));
                                discovery.sendStatus = 0;
                                discovery.sent = true;
                            }
                        }
                        // Sleeps once per round over all sockets. An interrupt ends the sender
                        // with status 2002.
                        Thread.sleep(discovery.sendIntervalMillis);
                    }
                } catch(InterruptedException e) {
                    Log.e("IF1_ET01", "sendUDP InterruptedException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } catch(SocketException e) {
                    Log.e("IF1_ET01", "sendUDP SocketException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } catch(IOException e) {
                    Log.e("IF1_ET01", "sendUDP IOException:" + e.getMessage());
                    discovery.sendStatus = 2002;
                } finally {
                    // Set even on failure, so it marks that the sender has finished, not that a
                    // send succeeded.
                    discovery.sent = true;
                    discovery.receiveEnabled = false;
                    discovery.sendEnabled = false;
                }

                discovery.senderRunning = false;

                break;
            }
        }
    }
}
