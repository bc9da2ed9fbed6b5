/*
 * Exposes story fields stored in a Props map under fixed "story.*" keys and implements Story on
 * top of them. The instance getters tolerate a null Props by returning null, while the static
 * duration helpers dereference it directly.
 */
package octopus.utils.rundown;

import octopus.common.StoryType;
import octopus.utils.Props;

public class StoryProps implements Story {
	public static final String STORY_ID = "story.storyId";
	public static final String STORY_TYPE = "story.type";
	public static final String STORY_STATUS_NAME = "story.status";
	public static final String STORY_STATUS = "_story.status";
	public static final String STORY_NAME = "story.name";
	public static final String STORY_ESTIMATED = "story.planDur";
	public static final String STORY_DURATION = "story.totalDur";
	public static final String STORY_REAL_DURATION = "story.realDur";

	/**
	 * May be null; every instance getter checks for that first.
	 */
	protected final Props props;

	public StoryProps(Props props) {
		this.props = props;
	}

	public Long getStoryId() {
		return props == null ? null : props.getLongObj(STORY_ID);
	}

	public String getName() {
		return props == null ? null : props.getString(STORY_NAME);
	}

	public StoryType getTypeEnum() {
		return getType(props);
	}

	public static StoryType getType(Props props) {
		return props == null ? null : props.getEnum(STORY_TYPE, StoryType.class);
	}

	public Integer getEstimatedFrames() {
		return props == null ? null : props.getIntObj(STORY_ESTIMATED);
	}

	public Integer getDurationFrames() {
		return props == null ? null : props.getIntObj(STORY_DURATION);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + props + "]";
	}

	/**
	 * Picks the most settled duration available: the real duration first, then the total, then the
	 * planned one, or null if none is set. For example, with realDur absent, totalDur 250 and
	 * planDur 300, it yields 250.
	 */
	public static Integer getDuration(Props props) {
		Integer realDur = props.getIntObj(StoryProps.STORY_REAL_DURATION);
		if (realDur != null) {
			return realDur;
		}
		Integer totalDur = props.getIntObj(StoryProps.STORY_DURATION);
		if (totalDur != null) {
			return totalDur;
		}
		Integer planDur = props.getIntObj(StoryProps.STORY_ESTIMATED);
		if (planDur != null) {
			return planDur;
		}

		return null;
	}

	/**
	 * True only when a real duration is recorded, which is the value getDuration prefers.
	 */
	public static boolean isCommittedDuration(Props props) {
		return props.getIntObj(StoryProps.STORY_REAL_DURATION) != null;
	}
}
