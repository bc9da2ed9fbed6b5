/*
 * Lists the kinds of license a holder can be issued.
 */
package octopus.utils.license;

public enum LicenseType {
	CUSTOMER,
	DEALER,
	PARTNER,
	DEMO,
	DEVELOPER;
}
