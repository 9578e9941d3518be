/*
 * Checks SnmpClient.snmpGetInt against a local SnmpAgent: a value the agent holds comes back as an
 * int, while an OID it does not hold and an unknown target both come back as -1.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;

import device.SnmpAgent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnmpClientTest {

	@Test
	public void readsTheIntegerTheAgentHoldsForTheTarget() throws Exception {
		try (SnmpAgent agent = new SnmpAgent(161)) {
			// Target 2 is read from this OID, so the value 2 put here is what the next line
			// expects.
			agent.values.put("1.3.6.1.4.1.33241.2.1.2.1.2.2", 2);
			assertEquals(2, new SnmpClient().snmpGetInt("127.0.0.1", 2, 1000));
			// an OID the agent does not hold, and an unknown target, read as -1
			assertEquals(-1, new SnmpClient().snmpGetInt("127.0.0.1", 3, 1000));
			assertEquals(-1, new SnmpClient().snmpGetInt("127.0.0.1", 9, 1000));
		}
	}
}
