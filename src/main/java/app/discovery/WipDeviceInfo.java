package app.discovery;

/**
 * One discovered device built from a reply.
 */
public final class WipDeviceInfo{
	// IP address of the responding device
	public String address;
	
	// colon-separated hex hardware address
	public String hardwareAddress;
	
	/**
	 * Copied into FoundDevice.name by DeviceSearchTask; deviceId is not copied.
	 */
	public String deviceName;
	
	public String deviceId;
}
