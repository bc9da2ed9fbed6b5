package octopus.utils.legacy;

import octopus.utils.MissingCGTemplateException;
import octopus.utils.MissingMOSDeviceException;

/**
 * Defines the set of callbacks and features needed in converting legacy APi
 * classes to new in a generic way.
 */
public interface ConversionSupport {

	/**
	 * Options and lookups a converter uses to map legacy objects to new IDs; lookups may return
	 * null when nothing is found.
	 */
	public boolean useLegacyVideo();

	public boolean changeLiveToStudio();

	public boolean ignoreMissingMosObjects();

	public boolean cgDurIsOutPoint();

	public String getCGDeviceId();

	public Long getMosObjectId(String deviceName, String objId);

	/**
	 * Throws when the named MOS device is unknown rather than returning null.
	 */
	public Long saveMosObject(String xml, Long storyId) throws MissingMOSDeviceException;

	public Long getCGTemplateObjectId(String templateName) throws MissingCGTemplateException;

	public Long getUserId(String userName);

}
