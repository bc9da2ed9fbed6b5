/*
 * Carries a renewed license string together with its checksum.
 */
package octopus.utils.license;

public class RenewalResponseData {

	public String checksum;

	public String license;

}
