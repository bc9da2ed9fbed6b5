/*
 * Computes rundown timing for a list of slugs, and formats frame counts and millisecond spans as
 * display strings. recalcRundown first walks the slugs forward. On that pass it sums durations,
 * chains hit times from the rundown start (a retime overrides the chained value), closes segments
 * at SEGMENT, SEGMENT_END and OFFAIR slugs, and records the first off-air position. From those
 * sums it sets the rundown's start, duration and end fields. A second pass counts the total down
 * to backtime each slug and pick the on-air one, and a last pass flags the slugs above it as
 * aired. All conversions use the frame length of the global timing standard.
 */
package octopus.utils.rundown;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import octopus.common.StoryType;
import octopus.common.TimeCodeFormat;
import octopus.utils.Global;
import octopus.utils.TimingStandard;
import octopus.utils.Utils;
import octopus.utils.config.Config;
import octopus.utils.config.ConfigStore;
import octopus.utils.logger2.LogTopic;
import octopus.utils.logger2.Logger;

public class RundownUtils {

	/**
	 * Shared two-digit formatter used by showTime for hours, minutes and seconds, so 5 renders as
	 * "05".
	 */
	private final static NumberFormat nf = new DecimalFormat("00");
	protected static final TimingStandard ts = Global.getTS();
	// frame length in ms
	protected static final double f2ms = ts.getFrameLen();	

	/**
	 * Writes into both the slugs and rundownInfo. It reads hitTimeIgnoringRetimes, usesRetimes,
	 * isNamed, estimated and scheduled from rundownInfo, so those must be set before the call. The
	 * list is walked three times in the same order, and the indices stored in rundownInfo are
	 * positions in it.
	 */
	public static void recalcRundown(final RundownInfo rundownInfo, List<? extends Slug> slugs, ConfigStore config) {
		
		boolean segmentSlugCountsBelow = true;
		
		boolean showSkippedDurations = Config.Core.Rundown.showDurationsOfSkippedSlugs.get(config);
		boolean slugDurationIsAlwaysPlanDur = Config.Core.Rundown.slugDurationIsAlwaysPlanDur.get(config);
		
		// Cleared so a previous run's values cannot carry over; -1 in offAirIndex means no OFFAIR
		// slug has been seen yet.
		rundownInfo.offAirIndex = -1;
		rundownInfo.retimeOfFirstSlug = null;
		rundownInfo.retimeLast = null;
		rundownInfo.retimeNewest = null;
		rundownInfo.retimeNewestIndex = null;
		rundownInfo.retimeNewestSlugId = null;
		rundownInfo.retimePrevNewest = null;
		rundownInfo.retimePrevNewestIndex = null;
		rundownInfo.retimeOfOffAirSlug = null;
		
		int rundownUsedEstimated = 0;
		int segmentUsedEstimated = 0;
		int rundownUsedDuration = 0;
		int segmentUsedDuration = 0;
		int remainsUsedDuration = 0;
		int rundownSlugTotalDuration = 0;
		Date firstSegmentSlugRetime = null;
		Date lastSegmentSlugRetime = null;
		Slug prevSegmentSlug = null;
		Slug segmentSlug = null;
		
		Slug offAirSlug = null;
				
		//calculated time
		Date previousSlugHitTime = rundownInfo.hitTimeIgnoringRetimes;
		// Zero, so the first slug's calculated hit time equals hitTimeIgnoringRetimes.
		int previousSlugUsedDuration = 0;
		
		boolean firstRetimeWasSet = false;
		boolean firstSegmentRetimeWasSet = false;
		int i = 0;
		for (Slug slug : slugs) {
			

			StoryType storyType = slug.getTypeEnum();
			
			Integer storyEstimated = slug.getEstimatedFrames();
			Integer storyUsedDuration = slug.getPlayableDurationFrames();
			
			boolean slugSkipped = slug.isSkipped();
			
			// retime
			Date slugRetime = storyType.supportsRetime() ? slug.getRetimeDate() : null;

			int slugUsedDuration = 0;
			int slugDuration = 0;
			int slugUsedEstimated = 0;
			Date slugHitTime = null;
			
			if (storyType.supportsDuration()) {
				// After both null checks slugDuration holds the playable duration, or zero when
				// that is null; the estimate only reaches slugUsedEstimated. A missing value is
				// logged only for types that require a duration.
				if (storyEstimated == null) {
					if (storyType.requiresDuration()) {
						Logger.getLogger(LogTopic.Rundown.CALC).error("A slug has null estimated duration, assumed zero for rundown counting, continuing", "slug", slug);
					}
					slugDuration = 0;
				} else {
					slugDuration = storyEstimated;
				}
				if (storyUsedDuration == null) {
					if (storyType.requiresDuration()) {
						Logger.getLogger(LogTopic.Rundown.CALC).error("A slug has null duration, assumed zero for rundown counting, continuing", "slug", slug);
					}
					slugDuration = 0;
				} else {
					slugDuration = storyUsedDuration;
				}
				slugUsedEstimated = Utils.deNull(storyEstimated, 0);
				// This is the value summed into cumes and chained into hit times: the plan
				// duration when the config asks for it, otherwise the playable one.
				slugUsedDuration = slugDurationIsAlwaysPlanDur ? slugUsedEstimated : slugDuration;
			}
			
			slug.setSlugDurationFrames(slugDuration);
			
			// offAirIndex is set during the OFFAIR slug's own iteration, after this check. So the
			// OFFAIR slug itself is still timed, and only the slugs after it are blanked like
			// skipped ones.
			if (rundownInfo.offAirIndex != -1 || slugSkipped) {
				// skipped or after offAir

				slug.setHitTimeDate(null);

				slug.setPlayableDurationFrames(showSkippedDurations ? storyUsedDuration : null);
				slug.setCumeEstimatedFrames(null);
				slug.setCumeDurationFrames(null);
				slug.setSegmentEstimatedFrames(null);
				slug.setSegmentDurationFrames(null);
				
			} else {
				if (storyType.supportsRetime()) {
					// first retime (for retimeOfFirstSlug), segments excluded
					if (!firstRetimeWasSet && storyType != StoryType.SEGMENT) {
						rundownInfo.retimeOfFirstSlug = slugRetime;
						firstRetimeWasSet = true;
					}
					// check if segment retimes
					if (rundownInfo.usesRetimes && segmentSlug != null && slugRetime != null) {
						if (firstSegmentSlugRetime == null) {
							firstSegmentSlugRetime = slugRetime;
						} 
						lastSegmentSlugRetime = slugRetime;
						
						if (lastSegmentSlugRetime.after(firstSegmentSlugRetime)) {
							segmentUsedDuration = 0;
						}
					}
				}

				if (slugRetime != null && !storyType.isSegment()) {

					// Cleared before this slug's own duration is added, so at the end it holds the
					// durations from the last retimed slug to the end of the rundown.
					remainsUsedDuration = 0;
					rundownInfo.retimeLast = slugRetime;

					// track the newest retime and the previous newest one
					if (rundownInfo.retimeNewest == null || !rundownInfo.retimeNewest.after(slugRetime)) {
						rundownInfo.retimePrevNewest = rundownInfo.retimeNewest;
						rundownInfo.retimePrevNewestIndex = rundownInfo.retimeNewestIndex;
						rundownInfo.retimeNewest = slugRetime;
						rundownInfo.retimeNewestIndex = i;
						rundownInfo.retimeNewestSlugId = slug.getSlugId();
					}
				}

				// The first and last segment retimes are only set when usesRetimes, so this adds
				// only then. Example with a 40 ms frame: retimes of 10:00:00 and 10:02:00 add
				// 120000 / 40 = 3000 frames.
				if (((rundownInfo.usesRetimes && storyType == StoryType.SEGMENT) || storyType == StoryType.SEGMENT_END || storyType == StoryType.OFFAIR)
						&& firstSegmentSlugRetime != null && lastSegmentSlugRetime != null && lastSegmentSlugRetime.after(firstSegmentSlugRetime)) {
					segmentUsedDuration += (lastSegmentSlugRetime.getTime() - firstSegmentSlugRetime.getTime()) / f2ms;
				}
				switch (storyType) {
					case SEGMENT:
					case SEGMENT_END:
						/* fall-through */
					case OFFAIR:
						// The open segment's totals are written before this slug's own duration is
						// summed, so the closing slug is not counted in the segment it closes.
						if (segmentSlug != null) {
							segmentSlug.setSegmentEstimatedFrames(segmentUsedEstimated);
							segmentSlug.setSegmentDurationFrames(segmentUsedDuration);
							if (storyType == StoryType.OFFAIR) {
								segmentSlug = null;
							}
						}
						
						switch (storyType) {
							case OFFAIR:
								// Records where the rundown goes off air and the off-air retime.
								// offAirSlug later receives the retime-based rundown duration as
								// its cume.
								if (rundownInfo.offAirIndex == -1) {
									rundownInfo.offAirIndex = i;
									rundownInfo.retimeOfOffAirSlug = slugRetime;
								}
								offAirSlug = slug;
								break;
							default:
								// nothing to do
								break;
						}
						if (segmentSlug != null) {
							prevSegmentSlug = segmentSlug;
						}
						// Only a SEGMENT opens a new segment; after SEGMENT_END or OFFAIR none is
						// open until the next SEGMENT.
						segmentSlug = storyType == StoryType.SEGMENT ? slug : null;
						break;
					default: 
						// ignore
				}

				// CALCULATE HITTIME
				Date calculatedSlugHitTime = getTimePlusFrames(previousSlugHitTime, previousSlugUsedDuration);
				slugHitTime = slugRetime == null ? calculatedSlugHitTime : slugRetime;

				// A SEGMENT header without a retime does not advance the chain, so the slug after
				// it gets the same calculated hit time as the header.
				if (slug.getTypeEnum() != StoryType.SEGMENT || slugRetime != null) {
					previousSlugHitTime = slugHitTime;
					previousSlugUsedDuration = slugUsedDuration;
				}

				// SUMMATION
				rundownUsedEstimated += slugUsedEstimated;
				segmentUsedEstimated += slugUsedEstimated;
				rundownUsedDuration += slugUsedDuration;
				segmentUsedDuration += slugUsedDuration;
				remainsUsedDuration += slugUsedDuration;
				rundownSlugTotalDuration += slugDuration;

				// Runs at most once per segment, because the flag is set whether or not a retime
				// was found; it is cleared at each segment-type slug. On the header's own
				// iteration, segmentSlug already points to the header.
				if (rundownInfo.usesRetimes && segmentSlug != null && !firstSegmentRetimeWasSet) {
					if (slugRetime != null) {
						Date segmentHitTime = segmentSlug.getHitTimeDate();
						if (segmentHitTime instanceof ManualStart) {
							ManualStart segmentManualStart = (ManualStart) segmentHitTime;
							segmentSlug.setHitTimeDate(new ManualStart(slugRetime, calculatedSlugHitTime, segmentManualStart.getManual()));
						} else {
							segmentSlug.setHitTimeDate (calculatedSlugHitTime);
						}
					}
					firstSegmentRetimeWasSet = true;
				}
				
				// A slug ends up with no hit time only when the chain is null and the slug has no
				// retime.
				Date manualStart = slugHitTime != null ? new ManualStart(slugHitTime, calculatedSlugHitTime, slugRetime) : null;

				slug.setHitTimeDate(manualStart);
				slug.setPlayableDurationFrames(storyUsedDuration);
				slug.setCumeEstimatedFrames(rundownUsedEstimated);
				slug.setCumeDurationFrames(rundownUsedDuration);

				slug.setSegmentEstimatedFrames(segmentUsedEstimated);
				slug.setSegmentDurationFrames(segmentUsedDuration);
			} 

			// Segment counters restart after every segment-type slug, including skipped ones and
			// those after off-air.
			if (storyType == StoryType.SEGMENT || storyType == StoryType.SEGMENT_END || storyType == StoryType.OFFAIR) {
				segmentUsedEstimated = 0;
				segmentUsedDuration = 0;
				firstSegmentSlugRetime = null;
				lastSegmentSlugRetime = null;
				firstSegmentRetimeWasSet = false;
			}
			i++;
		}
		
		// Closes a segment left open when the list does not end with SEGMENT_END or OFFAIR.
		if (segmentSlug != null) {
			// close the last open segment
			segmentSlug.setSegmentEstimatedFrames(segmentUsedEstimated);
			segmentSlug.setSegmentDurationFrames(segmentUsedDuration); 		
			segmentSlug = null;
		}
		
		boolean slugHitTimeAffectsShowExtent = Config.Core.Rundown.slugHitTimeAffectsShowExtent.get(config);

		// DURATIONS set
		rundownInfo.hitTime = rundownInfo.hitTimeIgnoringRetimes;
		// The start comes from the first slug's retime only when retimes are used, that retime
		// exists, and the config lets slug hit times move the show extent. Otherwise the plain
		// start is kept, except that a named rundown with no first retime gets no start.
		if (!rundownInfo.usesRetimes || rundownInfo.retimeOfFirstSlug == null || !slugHitTimeAffectsShowExtent) {
			if (rundownInfo.isNamed && rundownInfo.retimeOfFirstSlug == null) {
				rundownInfo.hitTime = null;
			}
		} else {
			// the show starts at the retime of the first slug
			rundownInfo.hitTime = rundownInfo.retimeOfFirstSlug;
		}

		rundownInfo.durationIgnoringRetimes = rundownUsedDuration;
		rundownInfo.duration = rundownUsedDuration;
		// With retimes, the duration is the span from the start to the last retime plus what
		// follows it. Example with 40 ms frames: start 10:00:00, last retime 10:05:00 and 500
		// frames after it give 7500 + 500 = 8000. A negative span marks the duration invalid and
		// leaves the summed value.
		if (!rundownInfo.usesRetimes || rundownInfo.hitTime == null || rundownInfo.retimeLast == null || !slugHitTimeAffectsShowExtent) {
			rundownInfo.durationIsValid = true;
		} else {
			long mdiff = (long) ((rundownInfo.retimeLast.getTime() - rundownInfo.hitTime.getTime()) / f2ms);
			rundownInfo.durationIsValid = mdiff >= 0;
			if (rundownInfo.durationIsValid) {
				rundownInfo.duration = (int) mdiff + remainsUsedDuration;
				if (offAirSlug != null) {
					offAirSlug.setCumeDurationFrames(rundownInfo.duration);
				}
			}
		}

		rundownInfo.sumStoryPlanDur = rundownUsedEstimated;
		rundownInfo.sumSlugDur = rundownSlugTotalDuration;

		rundownInfo.durationDifference = rundownInfo.duration - rundownInfo.estimated;
		rundownInfo.planDurationDifference = rundownInfo.sumStoryPlanDur - rundownInfo.estimated;

		rundownInfo.endTime = rundownInfo.retimeOfOffAirSlug == null ? getTimePlusFrames(rundownInfo.hitTime, rundownInfo.duration) : rundownInfo.retimeOfOffAirSlug;
		// backEndTime is the scheduled start plus the estimated frames. backHitTime is where the
		// show must start to meet that end with the summed duration.
		rundownInfo.backEndTime =  getTimePlusFrames(rundownInfo.scheduled, rundownInfo.estimated);
		rundownInfo.backHitTime =  getTimePlusFrames(rundownInfo.backEndTime, -rundownUsedDuration);
		// Counted in frames, positive when the computed end runs past the planned one; zero when
		// either end is missing.
		rundownInfo.planEndDifference = rundownInfo.endTime != null  && rundownInfo.backEndTime != null ? ms2frames(rundownInfo.endTime.getTime() - rundownInfo.backEndTime.getTime()) : 0;

		prevSegmentSlug = null;
		segmentSlug = null;

		// BACKTIMING
		i = 0;
		Slug onAirSlug = null;
		for (Slug slug : slugs) {

			// onAirSlug ends as the last slug in list order that either reports MOS on-air or
			// holds the newest retime.
			if (slug.isMosOnAir()) {
				onAirSlug = slug;
			}

			StoryType type = slug.getTypeEnum();
			if (type != StoryType.SEGMENT && type != StoryType.SEGMENT_END) {
				// the slug holding the newest retime is the on-air one
				boolean onAir = rundownInfo.retimeNewestIndex != null && rundownInfo.retimeNewestIndex.equals(i);
				slug.setOnAir(onAir);
				if (onAir) {
					onAirSlug = slug;
				}
			}
			slug.setBackCumeDurationFrames(rundownUsedDuration);
			// The OFFAIR slug itself is still backtimed. Only the slugs after it, and skipped
			// ones, get no back time and do not reduce the countdown.
			if ((i > rundownInfo.offAirIndex && rundownInfo.offAirIndex != -1) || slug.isSkipped()) {
				slug.setBackTimeDate(null);
			} else {	
				// A back time is given only when retimes are used, since a null base yields null.
				slug.setBackTimeDate(getTimePlusFrames(rundownInfo.usesRetimes ? rundownInfo.backEndTime : null, -rundownUsedDuration));
				if (slug.getTypeEnum().supportsDuration()) {
					Integer slugUsedDuration = slugDurationIsAlwaysPlanDur ? slug.getEstimatedFrames() : slug.getPlayableDurationFrames();
					if (slugUsedDuration != null) {
						rundownUsedDuration -= slugUsedDuration;
					}
				}
				
			}

			// Gaps are measured header to header. SEGMENT_END and OFFAIR clear segmentSlug but not
			// prevSegmentSlug, so the next SEGMENT still compares against the earlier header.
			if (rundownInfo.usesRetimes && (type == StoryType.SEGMENT || type == StoryType.SEGMENT_END || type == StoryType.OFFAIR)) {
				if (segmentSlug != null) {
					prevSegmentSlug = segmentSlug;
				}
				segmentSlug = type == StoryType.SEGMENT ? slug : null;
				if (segmentSlug != null && prevSegmentSlug != null) {
					Date segmentStart = getCalculatedHitTime(segmentSlug); 
					Date prevSegmentStart = prevSegmentSlug.getHitTimeDate(); 
					if (segmentStart != null && prevSegmentStart != null && segmentStart.after(prevSegmentStart)) {
						// Segment durations are recomputed as the gap from the shown start of the
						// previous segment, which its first retime sets, to the calculated start
						// of this one, which replaces the summed value from the first pass.
						prevSegmentSlug.setSegmentDurationFrames((int) ((segmentStart.getTime() - prevSegmentStart.getTime()) / f2ms));
					}
				}
			}

			i++;
		}

		// Slugs before onAirSlug are flagged aired and the rest are not; with no on-air slug, none
		// are.
		boolean aired = onAirSlug != null;
		for (Slug slug : slugs) {
			if (slug == onAirSlug) {
				aired = false;
			}
			slug.setAired(aired);
		}
		
	}

	/**
	 * Unwraps a ManualStart to its calculated time, so the gap ignores any retime shown; a plain
	 * Date is returned unchanged.
	 */
	private static Date getCalculatedHitTime(Slug segment) {
		Date segmentHitTime = segment.getHitTimeDate();
		if (segmentHitTime instanceof ManualStart) {
			return ((ManualStart)segmentHitTime).getCalculated();
		} else {
			return segmentHitTime;
		}
	}

	/**
	 * A null time gives null, and zero frames returns the same Date object. Otherwise a new Date
	 * is built from the frames converted to ms and rounded. Example with 40 ms frames: 25 frames
	 * add 1000 ms and -25 subtract it.
	 */
	public static Date getTimePlusFrames(final Date time, final long frames) {
		if (time == null) {
			return null;
		}
		if (frames == 0) {
			return time;
		} else {
			return new Date(time.getTime() + Math.round(f2ms * frames));
		}
	}
	
	public static Object emptyString(Object num) {
		return num == null ? "" : num;
	}

	public static String emptyTC(Integer frames) {
		return frames == null ? "" : ts.getSmartTC(frames);
	}

	/**
	 * Truncates toward zero; ms2frames also truncates, so 1999 ms at 40 ms per frame gives 49
	 * frames.
	 */
	public static long frames2ms(int frames) {
		return (long) (frames * f2ms);
	}

	public static int ms2frames(long ms) {
		return (int) (ms / f2ms);
	}

	/**
	 * Placeholder shown for null durations and for times outside the range showTime accepts.
	 */
	private static String EMPTY_DUR = "-- --";

	public static String showSmartDur(Integer frames) {
		return showDur(frames, TimeCodeFormat.SMART);
	}	
	
	public static String showDur(Integer frames) {
		return showDur(frames, TimeCodeFormat.FULL);
	}

	public static String showDur(Integer frames, TimeCodeFormat fmt) {
		return frames == null ? EMPTY_DUR : ts.getDurationTC(frames, fmt);
	}

	public static String showSmartDiff(Integer frames) {
		return showDiff(frames, TimeCodeFormat.SMART);
	}	

	public static String showDiff(Integer frames) {
		return showDiff(frames, TimeCodeFormat.FULL);
	}	
	
	/**
	 * Outside FULL format, a difference shows as zero when twice its magnitude is below the fourth
	 * timing bound. The plus sign appears only for positive values, and the range check allows up
	 * to a day either way.
	 */
	public static String showDiff(Integer frames, TimeCodeFormat fmt) {
		if (frames == null) {
			return EMPTY_DUR;
		}
		if (fmt != TimeCodeFormat.FULL && Math.abs(2 * frames) < ts.getBounds()[3]) {
			frames = 0;
		}
		return showTime((long) (frames * ts.getFrameLen()), frames > 0, true, true);
	}	

        
        /**
         * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up, and drops the
         * milliseconds. Values beyond a day either side give the placeholder. So do values past
         * one hour when overDay is false for positive values, or underDay is false for negative
         * ones.
         */
        public static String showTime(Long time, boolean plus, boolean underDay, boolean overDay) {
        	long max = 60 * 60 * 1000 - 1;
		long min = -(60 * 60 - 1) * 1000;
		long oday =     24 * 3600 * 1000-1; //one day
		long uday = -((24 * 3600 - 1) * 1000);

		if (time == null || time > oday || time < uday || (time > max && !overDay) || (time < min && !underDay)) {
                    return EMPTY_DUR;
		}

		StringBuilder ret = new StringBuilder();		
		if (time < 0) {
                    ret.append('-');
                    // Taking 999 minus the negative value makes it positive and rounds its
                    // magnitude up to the next whole second: -1 gives 1000 and "-00:01", and -1500
                    // gives 2499 and "-00:02".
                    time = 999 - time;
		} else {
                    if (plus) {
                    	ret.append('+');
                    }
		}

		int hours   = (int) (time / (3600 * 1000));
		time -= hours * 3600 * 1000;
		int minutes = (int) (time /   (60 * 1000));
		time -= minutes * 60 * 1000;
		int seconds = (int) (time /         1000);
		time -= seconds * 1000;

		if (hours > 0) {
                    ret.append(nf.format(hours)).append(":");
		}
		
		ret.append(nf.format(minutes)).append(":").append(nf.format(seconds));
		return ret.toString();
        }
}
