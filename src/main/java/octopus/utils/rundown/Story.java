/*
 * Read-only view of a rundown story: id, name, type, and its planned and total durations in
 * frames.
 */
package octopus.utils.rundown;

import octopus.common.StoryType;

public interface Story {
	public Long getStoryId();

	public String getName();

	public StoryType getTypeEnum();

	public Integer getEstimatedFrames();

	public Integer getDurationFrames();
}
