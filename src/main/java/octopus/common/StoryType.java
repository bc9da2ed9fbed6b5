package octopus.common;

/**
 * The kinds of story in a rundown. STORY, JINGLE, BREAK and INSERT are played items with a
 * duration; SEGMENT opens a segment and SEGMENT_END closes one, and their durations are computed
 * by the rundown; TEXT is a line of text without timing; OFFAIR marks the end of the show and
 * carries the cumulative duration.
 */
public enum StoryType {
    /**
     * Flags in order: retime, duration, durationRequired, segment. Only STORY, JINGLE and BREAK
     * require a duration; INSERT counts one without requiring it. SEGMENT_END and TEXT take no
     * retime, and OFFAIR counts no duration of its own.
     */
    STORY(true, true, true, false),
    JINGLE(true, true, true, false),
    BREAK(true, true, true, false),
    INSERT(true, true, false, false),
    SEGMENT(true, false, false, true),
    SEGMENT_END(false, false, false, true),
    TEXT(false, false, false, false),
    OFFAIR(true, false, false, false);

    private final boolean retime;
    private final boolean duration;
    private final boolean durationRequired;
    private final boolean segment;

    StoryType(boolean retime, boolean duration, boolean durationRequired, boolean segment) {
        this.retime = retime;
        this.duration = duration;
        this.durationRequired = durationRequired;
        this.segment = segment;
    }

    /** True when a slug of this kind may carry a retime (a manual start). */
    public boolean supportsRetime() {
        return retime;
    }

    /** True when the slug's own duration counts in the rundown sums. */
    public boolean supportsDuration() {
        return duration;
    }

    /** True when a missing duration is an error worth logging. */
    public boolean requiresDuration() {
        return durationRequired;
    }

    /** True for the segment boundaries, SEGMENT and SEGMENT_END. */
    public boolean isSegment() {
        return segment;
    }
}
