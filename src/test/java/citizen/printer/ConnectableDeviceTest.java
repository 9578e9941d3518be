package citizen.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import device.NetworkStandIn;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectableDeviceTest {

	@Test
	public void reportsOnlineDeliversScanDataAndReportsOffline() throws Exception {
		BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
		BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			ConnectableDevice scanner = new ConnectableDevice();
			scanner.statusListener = statuses::add;
			scanner.listener = data::add;
			assertEquals(0, scanner.connectDevice(0, "127.0.0.1"));
			assertEquals(Integer.valueOf(2001), statuses.poll(5, TimeUnit.SECONDS));
			standIn.scanner.send("4901234567894\r".getBytes());
			byte[] scanned = data.poll(5, TimeUnit.SECONDS);
			assertNotNull(scanned);
			assertArrayEquals("4901234567894\r".getBytes(), scanned);
			standIn.setOffline(true);
			Integer status;
			do {
				status = statuses.poll(5, TimeUnit.SECONDS);
			} while (status != null && status == 2001);
			assertEquals(Integer.valueOf(2002), status);
			assertEquals(0, scanner.close());
		}
	}
}
