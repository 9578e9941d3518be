/*
 * Holds one responder's details, filled by parseDevice; each field may be null or empty if the
 * reply lacks it.
 */
package app.discovery;

public final class DeviceInfo {

    // =============================================================================================
    // other data members
    // =============================================================================================
    public String   address;
    public String   macAddress;
    public String   deviceType;
    public String   version;

}
