/*
 * Sends one command over the port, first wrapping it in a header when the port is in extended
 * mode, and converts port failures into printer error codes.
 */
package printer.driver;

import common.BaseConnection;
import errors.PrinterException;
import port.ConnectionType;
import port.PortException;
import port.PrinterPort;

import java.util.Vector;

public abstract class PacketSender
        extends BaseConnection {
    public String name;

    public final void sendPacket(byte[] aCmd) throws PrinterException {
        Vector cmdVec = null;
        try {
            cmdVec = new Vector();
            int cmdSize = 0;
            if (((PrinterPort) this.port).extendedMode) {
                cmdVec.addElement(ConnectionType.commandHeader);
                byte[] header = new byte[4];
                // The command length, high byte first.
                header[0] = (byte) (aCmd.length / 256);
                header[1] = (byte) aCmd.length;
                header[2] = 68;
                header[3] = 48;
                cmdVec.addElement(header);
                // 12 covers commandHeader plus the four-byte header, so the packet fits only when
                // commandHeader holds 8 bytes. A 300-byte command gets length bytes 1 and 44 and a
                // 312-byte packet.
                cmdSize = 12;
            }
            cmdVec.addElement(aCmd);
            cmdSize += aCmd.length;
            PrinterPort port = (PrinterPort) this.port;
            byte[] packet = new byte[cmdSize];
            int pos = 0;
            for (int i = 0; i < cmdVec.size(); i++) {
                byte[] chunk = (byte[]) cmdVec.elementAt(i);
                for (int j = 0; j < chunk.length; j++) {
                    packet[pos++] = chunk[j];
                }
            }
            port.write(packet);
        } catch (PortException e) {
            // Codes 1009 and 1010 map to 108 and 112, and any other port code maps to 111.
            // Exceptions other than PortException pass through unchanged.
            if (e.code == 1009) {
                throw new PrinterException(108);
            } else if (e.code == 1010) {
                throw new PrinterException(112);
            } else {
                throw new PrinterException(111);
            }
        }
    }
}
