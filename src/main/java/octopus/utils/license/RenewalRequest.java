/*
 * Carries a renewal request as a data string paired with a check string.
 */
package octopus.utils.license;

public class RenewalRequest {
	
	public String check;
	
	public String data;
	

}
