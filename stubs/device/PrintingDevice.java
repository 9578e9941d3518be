// Stand-in: the printing side of the stand-in receipt printer (see README): a Device that also takes
// the GS ( z frames (10-byte name, 4-byte length) whole and can leave GS ( H process-ID requests
// unanswered, so that a completion wait runs into its timeout.
package device;

import java.io.IOException;
import java.io.OutputStream;

public class PrintingDevice extends Device {
	/** False leaves GS ( H process-ID requests unanswered. */
	public volatile boolean answerProcessId = true;

	@Override
	protected int answer(byte[] data, int pos, OutputStream out) throws IOException {
		int left = data.length - pos;
		if (left >= 3 && data[pos] == 0x1D && data[pos + 1] == 0x28 && data[pos + 2] == 0x7A) {
			if (left < 17) {
				return 0;
			}
			int length = (data[pos + 13] & 0xff) | (data[pos + 14] & 0xff) << 8 | (data[pos + 15] & 0xff) << 16
					| (data[pos + 16] & 0xff) << 24;
			return left < 17 + length ? 0 : 17 + length;
		}
		return super.answer(data, pos, out);
	}

	@Override
	protected void processId(byte[] body, OutputStream out) throws IOException {
		if (answerProcessId) {
			super.processId(body, out);
		}
	}
}
