package com.norvazo.app.pdemo;

import device.NetworkStandIn;
import device.PrintingDevice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Base of the tests against the stand-in printer on 127.0.0.1: it runs for the whole test class. */
public abstract class WithStandInPrinter extends WithFreshSession {
	protected static PrintingDevice device;
	private static NetworkStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// These are static: one printer and one set of fixed ports for the whole class.
		device = new PrintingDevice();
		standIn = new NetworkStandIn(device);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.close();
	}

	/** Each test starts with the printer ready, answering, and nothing received or stored. */
	@Before
	public void resetPrinter() {
		device.coverOpen = device.paperEnd = device.offline = false;
		device.answerProcessId = true;
		device.clearReceived();
		device.nvGraphics.clear();
	}
}
