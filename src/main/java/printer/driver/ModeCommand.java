/*
 * Builds a nine-byte command: a three-byte lead-in, a function byte chosen by mode, a '0', two
 * ASCII digits taken from the command number, and the characters '4' and '1'.
 */
package printer.driver;

import printer.common.BinaryWriter;

import java.io.ByteArrayOutputStream;

public final class ModeCommand {

    public byte function;
    public byte[] payload = null;


    public ModeCommand(int command, boolean mode) {
        byte[] dataStartLocator = new byte[]{29, 68, 48};
        // Only the last two decimal digits are used, so 47 and 147 both give '4' and '7'.
        byte keyTens = (byte)((byte)(command%100)/10 + 48);
        byte keyUnits = (byte)((byte)(command%10) + 48);
        this.function = (byte)67;
        if (mode) this.function = (byte)67; else this.function = (byte)83;
        if(keyTens < (byte)32 || keyTens > (byte)126) keyTens = (byte)48;
        if(keyUnits < (byte)32 || keyUnits > (byte)126) keyUnits = (byte)48;
        BinaryWriter bw = new BinaryWriter(23);
        bw.write(dataStartLocator, 0, 3);
        bw.writeInt(this.function,1);
        bw.writeInt('0',1);
        bw.writeInt(keyTens,1);
        bw.writeInt(keyUnits,1);
        bw.writeInt('4',1);
        bw.writeInt('1',1);

        this.payload = new byte[bw.size()];
        System.arraycopy(((ByteArrayOutputStream) bw.stream).toByteArray(), 0,
                this.payload, 0, bw.size());
    }
}
