/*
 * Runs one of four background loops on its own thread, chosen by the run mode given at
 * construction. Mode 0 forwards queued data packets to the data listener, mode 1 reads the port
 * and handshakes periodically, mode 2 checks printer readiness over SNMP, and any other value
 * forwards queued status codes. Each loop repeats while its flag on the shared PrinterThreads
 * stays true, so clearing that flag ends the thread after its current pass. The loops reach the
 * port through the PrinterPort held by that PrinterThreads and post event 2001 on a successful
 * handshake or ready reply, 2002 on failure or not ready.
 */
package printer.driver;

import android.util.Log;

import printer.ConnectionListener;
import printer.PrinterThreads;
import errors.PrinterException;
import port.ConnectionType;
import port.PrinterPort;
import printer.port.StatusEvent;
import app.diagnostics.SnmpClient;

/** Background worker thread — dispatches events, scans status, and polls SNMP. */
public final class ConnectionWorker
        extends Thread {

    /**
     * Selects the loop that run() executes; it is fixed for the thread's life.
     */
    public final int mode;

    public final PrinterThreads connection;


    public ConnectionWorker(PrinterThreads aConn, int aRunMode) {
        this.mode = aRunMode;
        this.connection = aConn;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2:
                runSnmpPoll();
                break;
            case 0:
                dispatchEvents();
                break;
            case 1:
                runScanner();
                break;
            default:
                drainStatusEvents();
                 break;
        }
    }

    /** Drains the data-event queue and forwards entries to the data listener. */
    private final void dispatchEvents() {
        byte[] event;
        // The flag is checked before each pass, so clearing dataRunning stops the loop after at
        // most one more 100 ms wait.
        while (connection.dataRunning) {
            try {
                PrinterPort port = (PrinterPort) connection.port;
                // The queue is locked only for the removal, so the listener runs without holding
                // the queue lock.
                synchronized (port.dataQueue) {
                    if (port.dataQueue.size() > 0) {
                        event = (byte[]) port.dataQueue.remove(0);
                    } else {
                        event = new byte[0];
                    }
                }
                // An empty array stands for an empty queue, so a queued empty array is likewise
                // dropped.
                if (event.length > 0) {
                    ConnectionListener listener = connection.dataEvents;
                    if (listener != null) {
                        listener.onDataEvent(event);
                    }
                }
            } catch (Exception ex) {
                // Any failure in one pass is logged and the next pass still runs.
                Log.e("Event", ex.toString());
            }
            try {
                if (connection.dataRunning) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
            }
        }
    }

    /** Scanner loop - reads from the port and periodically reports the connection state. */
    private final void runScanner() {
        byte[] reply = new byte[512];
        boolean needReset = false;
        int  idleCount = 0;

        while (connection.readerRunning) {
            // Each pass holds the port's ioLock, so a handshake or read here does not interleave
            // with other code locking the same object.
            synchronized (((PrinterPort) connection.port).ioLock) {
                try {
                    if (needReset) {
                        try {
                            resetScanner();
                        } catch (Exception ex) {
                            // a failed reset is retried on the next pass
                            PrinterThreads.pauseBeforeRead(connection);
                            // The pause above runs while ioLock is still held, and continue skips
                            // the pause at the end of the loop, so exactly one pause follows a
                            // pass either way.
                            continue;
                        }
                        needReset = false;
                        // Setting 4 makes this pass read once and the next pass handshake, so
                        // status is reported right after a reset.
                        idleCount = 4;
                    }
                    // Starting from 0, the counter reaches 5 on the sixth pass, so one pass in six
                    // handshakes and posts 2001 or 2002. The others read up to 512 bytes and
                    // discard them.
                    if (idleCount++ >= 5) {
                        idleCount = 0;
                        if (PrinterThreads.handshake(connection)) {
                            ((PrinterPort) connection.port).notifyEvent(2001);
                        } else {
                            ((PrinterPort) connection.port).notifyEvent(2002);
                        }
                    } else {
                        ((PrinterPort) connection.port).read(reply, reply.length);
                    }
                } catch (Exception ex) {
                    Log.e("Scanner", ex.toString());
                    ((PrinterPort) connection.port).notifyEvent(2002);
                    // Any failure posts 2002 and makes the next pass reset the port before doing
                    // anything else.
                    needReset = true;
                }
            }
            PrinterThreads.pauseBeforeRead(connection);
        }
    }

    /** Resets the port and, when commands are wrapped, sends the scanner command again. */
    private void resetScanner()
            throws Exception {
        PrinterPort port = (PrinterPort) connection.port;
        port.reset();
        // In extended mode the reset is followed by commandHeader and five fixed bytes, written as
        // one array.
        if (port.extendedMode) {
            ByteWriter command = new ByteWriter();
            command.writeArray(ConnectionType.commandHeader);
            command.writeBytes(new byte[]{0, 1, 'S', 'P', '1'}, 5);
            port.write(command.toByteArray());
        }
    }

    /** SNMP poll loop - reads printer status from the SNMP peer. */
    private final void runSnmpPoll() {
        byte[] scratch = new byte[256];
        int timeoutStep = 0;
        int missedPolls = 0;
        boolean needHandshake = false;
        // Starts as if the link were up and the printer ready, so the first five passes just read
        // and the sixth polls SNMP.
        boolean linkUp = true;
        boolean printerReady = true;

        while (connection.readerRunning) {
            try {
                // A pending handshake resets the port only once the link is known to be up.
                // Setting missedPolls to 4 makes the next pass poll SNMP.
                if (needHandshake && linkUp) {
                    ((PrinterPort) connection.port).reset();
                    missedPolls = 4;
                    needHandshake = false;
                }
                if (missedPolls++ >= 5) {
                    missedPolls = 0;
                    PrinterThreads conn = connection;
                    String addr = ((PrinterPort) conn.port).address;
                    // connectionType is passed to snmpGetInt as the port argument.
                    int port = conn.connectionType;
                    SnmpClient client = new SnmpClient();

                    // All attempts share a one-second budget; a result of -1 from snmpGetInt
                    // counts as no answer and triggers another try.
                    long deadline = System.currentTimeMillis() + 1000;
                    int result = -1;

                    while (true) {
                        long timeout = deadline - System.currentTimeMillis();
                        if (0 >= timeout) {
                            break;
                        }
                        // From step 3 on no cap applies, and timeout is whatever remains of the budget.
                        switch (timeoutStep) {
                            // The first three tries wait at most 200, 500 and 1000 ms, never more
                            // than the time left in the budget.
                            case 0:
                                if (timeout > 200) {
                                    timeout = 200;
                                }
                                break;
                            case 1:
                                if (timeout > 500) {
                                    timeout = 500;
                                }
                                break;
                            case 2:
                                if (timeout > 1000) {
                                    timeout = 1000;
                                }
                                break;
                        }
                        result = client.snmpGetInt(addr, port, (int) timeout);
                        if (result != -1) {
                            break;
                        }
                        timeoutStep++;
                    }

                    // Result 0 marks the printer not ready, posts 2002 and schedules a port reset
                    // for the next pass. Result 2 marks it ready and posts 2001.
                    if (result == 0) {
                        printerReady = false;
                        ((PrinterPort) connection.port).notifyEvent(2002);
                        needHandshake = true;
                        linkUp = true;
                        missedPolls = 0;
                    } else if (result == 2) {
                        printerReady = true;
                        ((PrinterPort) connection.port).notifyEvent(2001);
                        linkUp = true;
                        missedPolls = 0;
                    } else {
                        // Any other value, including -1 once the budget runs out, becomes an
                        // exception, so the catch below posts 2002 and marks the link down.
                        throw new PrinterException(108);
                    }
                }

                if (linkUp && printerReady) {
                    // Reached with a pending handshake when an SNMP poll reports ready after a
                    // failure. One zero byte is written, then up to ten paused reads wait for any
                    // reply; if none arrives, the flag stays set and the next pass resets the
                    // port.
                    if (needHandshake) {
                        ((PrinterPort) connection.port).write(new byte[1]);
                        int attempts = 0;
                        while (attempts < 10 && connection.readerRunning) {
                            PrinterThreads.pauseBeforeRead(connection);
                            if (((PrinterPort) connection.port).read(scratch, scratch.length) > 0) {
                                needHandshake = false;
                                break;
                            }
                            attempts++;
                        }
                    } else {
                        ((PrinterPort) connection.port).read(scratch, scratch.length);
                    }
                }
            } catch (Exception ex) {
                ((PrinterPort) connection.port).notifyEvent(2002);
                // A failure leaves linkUp false, which blocks the port reset and all reads until
                // an SNMP poll answers again.
                needHandshake = true;
                linkUp = false;
            }
            PrinterThreads.pauseBeforeRead(connection);
            // Restarts the timeout ladder for the next SNMP poll.
            timeoutStep = 0;
        }
    }

    /** Drains the status-event queue and forwards entries to the status listener. */
    private final void drainStatusEvents() {
        // Uses the same 100 ms polling pattern as the data loop, driven by statusRunning.
        while (connection.statusRunning) {
            try {
                int result = 0;
                PrinterPort port = (PrinterPort) connection.port;
                synchronized (port.statusQueue) {
                    if (port.statusQueue.size() > 0) {
                        result = ((StatusEvent) port.statusQueue.remove(0)).status;
                    }
                }
                // A status of 0 counts as no event, so a queued status 0 is removed and never
                // forwarded.
                if (result != 0) {
                    ConnectionListener listener = connection.statusEvents;
                    if (listener != null) {
                        listener.onStatusUpdateEvent(result);
                    }
                }
            } catch (Exception ex) {
                Log.e("Event", ex.toString());
            }
            try {
                if (connection.statusRunning) {
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
            }
        }
    }
}
