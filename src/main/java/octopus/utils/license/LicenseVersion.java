/*
 * Lists the license format versions that a renewal request can name.
 */
package octopus.utils.license;

public enum LicenseVersion {
	V2,
	V4,
	V5,
	V6;
}
