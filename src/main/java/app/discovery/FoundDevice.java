/*
 * Serializable record of one found device; every field starts as an empty string.
 */
package app.discovery;

import java.io.Serializable;

public final class FoundDevice implements Serializable {
	
	public String kind = "";
	public String address = "";
	public String name = "";
		
}
