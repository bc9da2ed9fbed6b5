/*
 * Adapts a Props map to the Slug interface by storing each rundown value under a fixed string key,
 * and adds static helpers that read durations straight from Props. Every accessor checks props for
 * null first: getters then return null or false, and setters do nothing. For SEGMENT and OFFAIR
 * slugs, getPlayableDurationFrames reads back the segment total and cume that the setters stored.
 * recalcRundown reads it before writing, so for those slugs it sees the value from the previous
 * run.
 */
package octopus.utils.rundown;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octopus.utils.Props;
import octopus.utils.Propsable;

public class SlugProps extends StoryProps implements Slug {

    public static final String SLUG_ID = "slug.slugId";
    
    public final static String SLUG_SKIP = "slug.skip";
    public final static String SLUG_ON_AIR = "slug.onAir";
    
    public final static String SLUG_POSITION = "slug.position";

    public final static String SLUG_FLASH_NAME = "slug.flash";
    /**
     * Each _NAME constant is a base key, and its partner without the suffix is the same key with a
     * leading underscore; values are stored under the underscored one.
     */
    public final static String SLUG_FLASH = "_" + SLUG_FLASH_NAME;
    
    public final static String SLUG_ESTIMATED_NAME = "slug.durPlan";
    public final static String SLUG_ESTIMATED = "_" + SLUG_ESTIMATED_NAME;
    
    public final static String SLUG_DURATION = "slug.duration";
    public final static String SLUG_REAL_DURATION = "slug.realDur";
    public final static String SLUG_TOTAL_DURATION = "slug.totalDur";

    public static final String SLUG_PLAYABLE_DURATION_NAME = "slug.durHybrid";
    public static final String SLUG_PLAYABLE_DURATION = "_" + SLUG_PLAYABLE_DURATION_NAME;
    
    public static final String SLUG_ESTIMATED_FIELD = "_slug.estimated";
    public static final String SLUG_DURATION_FIELD = "_slug.duration";

    public final static String SLUG_RETIME = "slug.manualStart";
    /**
     * The setters below store their flags and computed values under these underscore-prefixed
     * keys.
     */
    public final static String SLUG_IS_LATEST_RETIME = "_slug.isNewestManualStart";
    public final static String SLUG_ABOVE_ONAIR = "_slug.isAboveOnAir";

    public final static String SLUG_HIT_TIME_NAME = "slug.startManual";
	public final static String SLUG_HIT_TIME = "_" + SLUG_HIT_TIME_NAME;
    public final static String SLUG_BACK_TIME_NAME = "slug.startBack";
	public final static String SLUG_BACK_TIME = "_" + SLUG_BACK_TIME_NAME;
    
    public final static String SLUG_CUME_DURATION = "_slug.cumEstim";
    public final static String SLUG_CUME_ESTIMATED = "_slug.cumPlan";
    public final static String SLUG_SEGMENT_DURATION = "_slug.segEstim";
    public final static String SLUG_SEGMENT_ESTIMATED = "_slug.segPlan";
    public final static String SLUG_BACK_CUME_DURATION = "_slug.cumBack";

    public SlugProps(Props props) {
        super(props);
    }


    /**
     * Builds one wrapper per element, in the same order, from each element's Props; an empty list
     * gives an empty list.
     */
    public static List<SlugProps> createListFromPropsableList(List<Propsable> propsables) {
        final List<SlugProps> slugs = new ArrayList<>(propsables.size());
        for (Propsable propsable: propsables) {
            slugs.add(new SlugProps(propsable.getProps()));
        }
        return slugs;
    }

    @Override
	public Long getSlugId() {
		return props == null ? null : props.getLongObj(SLUG_ID);
	}

    @Override
	public boolean isSkipped() {
		return props == null ? false : props.getBoolean(SLUG_SKIP, false);
	}
    
    @Override
    public Date getRetimeDate() {
    	return props == null ? null : props.getDate(SLUG_RETIME);
    }

    @Override
    public boolean isMosOnAir() {
		// Only a stored value of exactly 1 counts; a missing key defaults to -1 and reads as not
		// on air.
		return props == null ? false : props.getInt(SLUG_ON_AIR, -1) == 1;    	
    }
    
    @Override
    public void setOnAir(boolean onAir) {
    	if (props == null) return;
    	// Stored under the newest-retime key, matching how recalcRundown picks the on-air slug: it
    	// holds the newest retime.
    	props.set(SLUG_IS_LATEST_RETIME, onAir);
    }
    
    @Override
    public void setAired(boolean aired) {
    	if (props == null) return;
    	props.set(SLUG_ABOVE_ONAIR, aired);    	
    }

	@Override
	public Date getHitTimeDate() {
		return props == null ? null : props.getDate(SLUG_HIT_TIME);
	}

	@Override
	public void setHitTimeDate(Date time) {
		if (props == null) return;
		props.set(SLUG_HIT_TIME, time);
	}

	@Override
	public void setBackTimeDate(Date time) {
		if (props == null) return;
		props.set(SLUG_BACK_TIME, time);
	}

	@Override
	public void setCumeDurationFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_CUME_DURATION, frames);
	}

	@Override
	public void setCumeEstimatedFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_CUME_ESTIMATED, frames);
	}

	@Override
	public void setSegmentDurationFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_SEGMENT_DURATION, frames);
	}

	@Override
	public void setSegmentEstimatedFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_SEGMENT_ESTIMATED, frames);
	}

	@Override
	public void setBackCumeDurationFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_BACK_CUME_DURATION, frames);
	}

	@Override
	public void setSlugDurationFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_DURATION, frames);
	}

	@Override
	public Integer getSlugDurationFrames() {
		// Reads the same key that setSlugDurationFrames writes.
		return props == null ? null : props.getIntObj(SLUG_DURATION);
	}

	@Override
	public void setPlayableDurationFrames(Integer frames) {
		if (props == null) return;
		props.set(SLUG_PLAYABLE_DURATION, frames);
	}

	@Override
	public Integer getPlayableDurationFrames() {
		// The value comes from getDuration's fallback chain; setPlayableDurationFrames writes a
		// separate key.
		return props == null ? null : getDuration(props);
	}

    /**
     * Lookup order: for SEGMENT the stored segment duration, for OFFAIR the stored cume duration,
     * then the real duration, then the total duration, then the story's own duration. Example: a
     * story with realDur 250 and totalDur 300 yields 250.
     */
    public static Integer getDuration(Props props) {
        switch (getType(props)) {
            case SEGMENT:
                final Integer durSegmentEstimated = props.getIntObj(SLUG_SEGMENT_DURATION);
                if (durSegmentEstimated != null) {
                    return durSegmentEstimated;
                }
                break;
                
            case OFFAIR:
                final Integer durOffAirEstimated = props.getIntObj(SLUG_CUME_DURATION);
                if (durOffAirEstimated != null) {
                    return durOffAirEstimated;
                }
                break;

            default:
                break;
        }
        final Integer realDur = props.getIntObj(SLUG_REAL_DURATION);
        if (realDur != null) {
            return realDur;
        }
    	final Integer totalDur = props.getIntObj(SLUG_TOTAL_DURATION);
    	if (totalDur != null) {
    		return totalDur;
    	}
        return StoryProps.getDuration(props);
    }

    /**
     * SEGMENT, OFFAIR and SEGMENT_END never report a duration. Other types report one only once a
     * real duration is stored, whatever its value.
     */
    public static boolean isFeedbackDuration(Props props) {
        switch (getType(props)) {
            case SEGMENT:
            case OFFAIR:
            case SEGMENT_END:
                // these types do not report their durations
                return false;
                
            default:
                return props.getIntObj(SLUG_REAL_DURATION) != null;
        }
    }
}
