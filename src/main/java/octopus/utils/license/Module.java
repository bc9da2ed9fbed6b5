/*
 * Names each licensable module, with a flag for whether its license carries a count and a display
 * name. Constants declared without a name get one built from the constant name. The flag is false
 * unless a constructor is given it.
 */
package octopus.utils.license;

import java.util.Locale;

public enum Module {
	SERVER(true),
	MOS(false,"MOS"),
	WIRES,
	FAX,
	EMAIL,
	MULTISITE,
	INJECT,
	SMS(false,"SMS"),
	RSS(false,"RSS"),
	COMMERCIAL,
	NLE_PLUGIN(true,"NLE Plugin"),
	CG_CONTROL(false,"CG Control"),
	MOBILE_CLIENT(true,"Mobile Client"),
	TABLET_CLIENT(true,"Tablet Client"),
	NEW_MEDIA(false,"New Media"),
	REPORTS,
	USERS(true),
	API(false,"API");
	
	private final boolean hasLicensedCount;
	private final String humanName;
	
	Module() {
		this.hasLicensedCount=false;
		this.humanName=toHumanName();
	}
	Module(boolean hasLicensedCount) {
		this.hasLicensedCount=hasLicensedCount;
		this.humanName=toHumanName();
	}
	Module(boolean hasLicensedCount, String humanName) {
		this.hasLicensedCount=hasLicensedCount;
		this.humanName=humanName;
	}
	
	public boolean isHasLicensedCount() {
		return hasLicensedCount;
	}
	
	private String toHumanName() {
		String name=this.name();
		// For example, MULTISITE becomes "Multisite". name() is already set when an enum
		// constructor body runs, so calling this from the constructors works.
		return name.substring(0,1).toUpperCase(Locale.ENGLISH)+name.substring(1).toLowerCase(Locale.ENGLISH);
	}
	
	public String humanName() {
		return humanName;
	}
	
}
