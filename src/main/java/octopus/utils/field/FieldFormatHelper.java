/*
 * Reads field-format settings out of a Props bag and turns them into typed values, with a fixed
 * fallback for each setting. The enum and rounding getters each read one property, keyed by the
 * property name that the type itself supplies. getStoryContentFormat and
 * getStoryContentFormatProps convert a StoryContentFormat to and from Props under the same seven
 * keys, so a format can be written out and read back.
 */
package octopus.utils.field;

import java.util.HashMap;
import java.util.TreeSet;

import octopus.common.ASFieldFormat.HorizontalAlign;
import octopus.common.ASFieldFormat.StoryContentFormat;
import octopus.common.ASFieldFormat.TextOverflow;
import octopus.common.ASFieldFormat.TimeRounding;
import octopus.common.ASFieldFormat.TimecodeFormat;
import octopus.common.ASFieldFormat.TimecodeMode;
import octopus.common.ASFieldFormat.TimestampMode;
import octopus.utils.DynProps;
import octopus.utils.Props;

public class FieldFormatHelper {

	/**
	 * Each enum getter starts from the type's default and replaces it only if valueOf succeeds. A
	 * null props, a missing value (valueOf on null) or a stored name matching no constant all
	 * throw, and the catch keeps the default.
	 */
	public static HorizontalAlign getHAlign(Props props) {
		HorizontalAlign retVal = HorizontalAlign.getDefault();
		try {
			retVal = HorizontalAlign.valueOf(props.getString(HorizontalAlign.getPropertyName()));
		} catch (Exception e) {}
		return retVal;
	}
	
	public static TextOverflow getTextOverflow(Props props) {
		TextOverflow retVal = TextOverflow.getDefault();
		try {
			retVal = TextOverflow.valueOf(props.getString(TextOverflow.getPropertyName()));
		} catch (Exception e) {}
		return retVal;
	}

	public static TimecodeFormat getTimecodeFormat(Props props) {
		TimecodeFormat retVal = TimecodeFormat.getDefault();
		try {
			retVal = TimecodeFormat.valueOf(props.getString(TimecodeFormat.getPropertyName()));
		} catch (Exception e) {}
		return retVal;
	}
	
	public static TimecodeMode getTimecodeMode(Props props) {
		TimecodeMode retVal = TimecodeMode.getDefault();
		try {
			retVal = TimecodeMode.valueOf(props.getString(TimecodeMode.getPropertyName()));
		} catch (Exception e) {}
		return retVal;
	}

	public static TimestampMode getTimestampMode(Props props) {
		TimestampMode retVal = TimestampMode.getDefault();
		try {
			retVal = TimestampMode.valueOf(props.getString(TimestampMode.getPropertyName()));
		} catch (Exception e) {}
		return retVal;
	}
	
	/**
	 * The default goes to getInt as its fallback for a missing key, and is also kept if reading
	 * throws.
	 */
	public static int getTimeRounding(Props props) {
		int retVal = TimeRounding.getDefault();
		try {
			retVal = props.getInt(TimeRounding.getPropertyName(), retVal);
		} catch (Exception e) {}
		return retVal;
	}

	public static StoryContentFormat getStoryContentFormat(Props props) {
		
		// With null props the format is returned exactly as its constructor builds it, without the
		// collection and flag filling below.
		if(props == null) {
			return new StoryContentFormat();
		}
		
		StoryContentFormat retVal = new StoryContentFormat();
		
		// Missing or null collections are replaced with empty ones, so callers of a props-built
		// format always get non-null maps and a non-null set.
		retVal.mosDeviceFormIds = props.getMap("mosDeviceFormIds", Long.class, Long.class);
		if(retVal.mosDeviceFormIds == null) {
			retVal.mosDeviceFormIds = new HashMap<>();
		}

		retVal.cgDeviceFormIds = props.getMap("cgDeviceFormIds", Long.class, Long.class);
		if(retVal.cgDeviceFormIds == null) {
			retVal.cgDeviceFormIds = new HashMap<>();
		}

		retVal.ruleGroupNames = props.getSet("ruleGroupNames", String.class);
		if(retVal.ruleGroupNames == null) {
			retVal.ruleGroupNames = new TreeSet<>();
		}

		// Absent keys fall back to these values: CG, element names and cue words shown, tapes
		// hidden.
		retVal.showCG = props.getBoolean("showCG", true);
		retVal.showTapes = props.getBoolean("showTapes", false);
		retVal.showElemName = props.getBoolean("showElemName", true);
		retVal.showCueWords = props.getBoolean("showCueWords", true);
		
		return retVal;
	}

	/**
	 * The keys here must match those read in getStoryContentFormat, or values will not survive a
	 * round trip. format is dereferenced directly, so it must not be null.
	 */
	public static Props getStoryContentFormatProps(StoryContentFormat format) {
		return DynProps.createFromValues(
				"mosDeviceFormIds", format.mosDeviceFormIds, 
				"cgDeviceFormIds", format.cgDeviceFormIds, 
				"ruleGroupNames", format.ruleGroupNames,
				"showCG", format.showCG,
				"showTapes", format.showTapes,
				"showElemName", format.showElemName,
				"showCueWords", format.showCueWords
				);
	}

}
