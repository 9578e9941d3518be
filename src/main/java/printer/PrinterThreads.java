/*
 * Runs the background workers for one printer connection. The constructor copies the port and
 * connection type from the connector, starts a reader, a data and a status ConnectionWorker, and
 * then raises port event 2001. stopThreads clears each volatile run flag and joins its worker
 * before it closes the port. The static helpers act on a given instance: pauseBeforeRead waits
 * while the reader runs, and handshake sends a fixed request and scans the reply for a marker to
 * decide readiness.
 */
package printer;

import app.diagnostics.FileLogger;
import common.BaseConnection;
import errors.PrinterException;
import port.ConnectionType;
import port.PrinterPort;
import printer.driver.ConnectionWorker;

import java.util.Vector;

public final class PrinterThreads extends BaseConnection {
    public int connectionType;
    /**
     * Volatile because these run flags are written here and read from the worker threads.
     */
    public volatile boolean readerRunning;
    public ConnectionListener statusEvents;
    public volatile boolean statusRunning;
    public ConnectionListener dataEvents;
    public ConnectionWorker readerThread;
    public ConnectionWorker statusThread;
    public volatile boolean dataRunning;
    public ConnectionWorker dataThread;

    public PrinterThreads(PrinterConnector connector) {
        this.connectionType = 0;
        new FileLogger("");
        this.readerRunning = false;
        this.dataEvents = null;
        this.statusEvents = null;
        this.port = connector.printerPort;
        this.connectionType = connector.connectionType;
        this.startThreads();
        ((PrinterPort) this.port).notifyEvent(2001);
    }

    public final void startThreads() {
        this.readerRunning = true;
        // USB ports get reader worker kind 1 and other ports kind 2; the data worker is kind 0 and
        // the status worker kind 3.
        if (((PrinterPort) this.port).useUsb) {
            this.readerThread = new ConnectionWorker(this, 1);
        } else {
            this.readerThread = new ConnectionWorker(this, 2);
        }

        this.readerThread.start();
        this.dataRunning = true;
        this.dataThread = new ConnectionWorker(this, 0);
        this.dataThread.start();
        this.statusRunning = true;
        this.statusThread = new ConnectionWorker(this, 3);
        this.statusThread.start();
    }

    /**
     * Each worker gets up to 1 s to finish, in the order reader, data, status, so a stop can take
     * up to about 3 s.
     */
    public final void stopThreads() {
        try {
            this.readerRunning = false;
            this.readerThread.join(1000L);
            this.dataRunning = false;
            this.dataThread.join(1000L);
            this.statusRunning = false;
            this.statusThread.join(1000L);
        } catch (Exception e) {
        }

        if (this.port != null) {
            try {
                if (((PrinterPort) this.port).isOpen()) {
                    ((PrinterPort) this.port).close((byte) 16);
                }
            } catch (Exception e) {
            }

            // The field is cleared only when the port reports itself closed, so a failed close
            // keeps the reference.
            if (!((PrinterPort) this.port).isOpen()) {
                this.port = null;
            }

        }
    }

    /**
     * Sleeps 200 ms only while the reader flag is set; otherwise it returns at once.
     */
    public static void pauseBeforeRead(PrinterThreads connection) {
        try {
            if (connection.readerRunning) {
                Thread.sleep(200L);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns true when the reply flags readiness and false when replies come without a ready
     * marker. A failed write, or no reply within 500 ms, throws error 108.
     */
    public static boolean handshake(PrinterThreads connection) throws PrinterException {
        connection.getClass();
        Vector parts = new Vector();
        parts.addElement(ConnectionType.commandHeader);
        byte[] tail = new byte[4];
        tail[2] = 71;
        tail[3] = 85;
        parts.addElement(tail);
        boolean ready = false;

        try {
            PrinterPort printerPort = (PrinterPort) connection.port;
            // The header and the 4-byte tail must fit in 12 bytes; a longer header overflows and
            // is reported as error 108.
            byte[] request = new byte[12];
            int offset = 0;

            for (int index = 0; index < parts.size(); ++index) {
                byte[] part = (byte[]) parts.elementAt(index);

                for (int position = 0; position < part.length; ++position) {
                    request[offset++] = part[position];
                }
            }

            printerPort.write(request);
        } catch (Exception e) {
            throw new PrinterException(108);
        }

        BaseConnection.pause(60L);
        boolean gotResponse = false;
        byte[] response = new byte[512];
        long deadline = System.currentTimeMillis() + 500L;

        while (System.currentTimeMillis() < deadline) {
            int count = 0;

            try {
                count = ((PrinterPort) connection.port).read(response, 512);
            } catch (Exception e) {
            }

            if (count > 0) {
                int index = 0;

                // After the 3-byte marker, the byte five positions past its start is tested: any
                // of its low two bits set means ready. If that byte lies beyond the data read,
                // scanning continues.
                while (index < count - 3) {
                    if (response[index] == 127 && response[index + 1] == 71 && response[index + 2] == 85) {
                        index += 5;
                        if (index < count) {
                            if ((response[index] & 3) != 0) {
                                ready = true;
                                return ready;
                            }

                            return ready;
                        }
                    }

                    ++index;
                }

                gotResponse = true;
            }

            BaseConnection.pause(60L);
        }

        if (!gotResponse) {
            throw new PrinterException(108);
        } else {
            return ready;
        }
    }
}
