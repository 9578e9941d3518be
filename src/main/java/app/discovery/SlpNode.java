package app.discovery;

/**
 * One device that answered the SLP search, as InterfaceDiscovery.parseDevice reads it.
 */
public final class SlpNode {
	/**
	 * IP address of the replying device; convert copies it into FoundDevice.kind.
	 */
	public String address;
	public String macAddress;
	public String product;
	public String name;
	public String mode;
	public String version;
	public String netType;
	public String model;
	public String extra;
	// local IPv4 address of the interface the reply came in on
	public String interfaceAddress;
}
