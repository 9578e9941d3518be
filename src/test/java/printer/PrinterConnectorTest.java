package printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import device.NetworkStandIn;
import errors.PrinterException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectorTest {

	@Test
	public void identifiesTheModelAndRefusesAnOfflineOrUnknownPrinter() throws Exception {
		try (NetworkStandIn standIn = NetworkStandIn.start()) {
			PrinterConnector connector = new PrinterConnector((byte) 1);
			assertEquals(0, connector.connectTcp(9100, "127.0.0.1", 2000));
			assertEquals(5001, connector.modelCode);
			assertEquals(1, connector.protocolType);
			connector.closeConnection();

			standIn.printer.coverOpen = true;
			assertEquals(60003, subCodeOfConnect());
			standIn.printer.coverOpen = false;
			// A model name that is not in the connector's table.
			standIn.printer.model = "XY-100";
			// no model of the table, and no maker reply
			assertEquals(60001, subCodeOfConnect());
		}
	}

	/**
	 * Expects connectTcp to throw. After the failure printerPort must be null, and the exception's
	 * sub code is returned. A successful connection fails the test.
	 */
	private static int subCodeOfConnect() {
		PrinterConnector connector = new PrinterConnector((byte) 1);
		try {
			connector.connectTcp(9100, "127.0.0.1", 2000);
		} catch (Exception ex) {
			assertEquals(null, connector.printerPort);
			return ((PrinterException) ex).subCode;
		}
		fail("connected");
		return 0;
	}
}
