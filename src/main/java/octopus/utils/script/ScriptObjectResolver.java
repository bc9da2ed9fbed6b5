/*
 * Resolves ids referenced in a script into presenter names and reading speeds, CG template and
 * device names, and MOS objects, and turns frame counts into timecode text.
 */
package octopus.utils.script;

import octopus.utils.mos.MosObjXml;

public interface ScriptObjectResolver {
	Long getOverrideStoryPresenterId();

	String getPresenterUserName(Long id);

	String getPresenterLongName(Long id);

	double getPresenterReadingSpeed(Long id);

	String getCGTemplateName(Long id);

	String getCGDeviceName(Long id);

	String getQuickCGDeviceName(Long id);

	MosObjXml getMosObject(Long id);

	String formatTimecode(Integer frames);
}
