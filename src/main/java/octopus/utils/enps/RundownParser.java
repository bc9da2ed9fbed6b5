/*
 * Shared contract for reading a rundown's scheduled start time and title.
 */
package octopus.utils.enps;

import java.util.Date;

public interface RundownParser
{
	Date getRundownStartTime();
	String getRundownTitle();
}
