/*
 * Holds the fields of a license renewal request.
 */
package octopus.utils.license;

import java.util.Set;
import java.util.TreeSet;

public class RenewalRequestData {
	
	public String serial;
	public String instance;
	/**
	 * A TreeSet keeps the MAC strings sorted and drops duplicates.
	 */
	public Set<String> mac=new TreeSet<String>();
	public String username;
	public String password;
	public String signature;
	public LicenseVersion version;
	
	@Override
	public String toString() {
		// Serial "A1" with instance "X" gives "A1X", and a null instance gives just "A1".
		return serial+(instance==null?"":instance);
	}

}
