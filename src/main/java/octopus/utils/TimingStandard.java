/*
 * Converts between frame counts and timecode strings for three timing standards: PAL at 25 frames
 * per second, and NTSC and NTSCD at 30 frame numbers per second, with NTSCD using drop-frame
 * numbering. Parsing goes through parseTC into an h/m/s/f array, which is bounds-checked and then
 * turned into frames by each subclass's parts2Frames. Formatting runs the other way, through
 * frames2parts and getTCInternal. For NTSC and NTSCD, durations are written in milliseconds
 * instead of frames, while PAL durations stay in frames. The standards are shared singletons, and
 * some static helpers read the currently selected one from Global.getTS().
 */
package octopus.utils;

import octopus.common.TimeCodeFormat;

public abstract class TimingStandard {

    /**
     * There is one shared instance per standard. Each subclass overrides equals to compare by
     * class, and isDurationMilliseconds tests against PAL that way.
     */
    private static final TimingStandard PAL = new PAL();
    private static final TimingStandard NTSC = new NTSC();
    private static final TimingStandard NTSCD = new NTSCD();
    /**
     * parseTC returns this when the input gives a field count other than one to four. It is
     * shared, so callers must not write into a parsed result.
     */
    private static final int[] EMPTY_PARTS = {0, 0, 0, 0};

    /**
     * Thrown for unparsable or out-of-range timecodes. The polish methods fill suggested with the
     * input reformatted in the requested format, so a caller can show a corrected form; the other
     * throw sites leave it null.
     */
    public static class InvalidFormatException extends Exception {
        private final String suggested;

        private InvalidFormatException() {
            this(null, null);
        }

        private InvalidFormatException(Throwable cause) {
            this(cause, null);
        }

        private InvalidFormatException(String suggested) {
            this(null, suggested);
        }

        private InvalidFormatException(Throwable cause, String suggested) {
            super(cause);
            this.suggested = suggested;
        }

        public String getSuggested() { return suggested; }
    }

    /**
     * Looks up a shared instance by exact, case-sensitive name, so any other name, such as "pal",
     * raises a RuntimeException.
     */
    public static TimingStandard getTS(String name) {
        if (name.equals("PAL")) {
            return PAL;
        }
        if (name.equals("NTSC")) {
            return NTSC;
        }
        if (name.equals("NTSCD")) {
            return NTSCD;
        }
        throw new RuntimeException("Unknown timing standard: " + name);
    }

    /**
     * Maps a frame rate to a standard by exact double comparison. Both 59.94 and 60.0 give NTSC
     * when the global standard is NTSC and NTSCD otherwise, so with PAL selected globally, 60.0
     * yields NTSCD. Any other rate returns null.
     */
    public static TimingStandard getTS(double timeBase) {
        if (timeBase == 50.0) {
            return PAL;
        }
        else if (timeBase == 59.94 || timeBase == 60.0) {
            return (Global.getTS().getName().equals("NTSC") ? NTSC : NTSCD);
        }
        else {
            return null;
        }
    }

    /**
     * Gives the rate for the global standard: PAL 50, NTSC 60 and NTSCD 59.94, with 0.0 for a name
     * outside these three.
     */
    public static double getTimeBase() {
        if (Global.getTS().getName().equals("PAL")) {
            return 50.0;
        }
        else if (Global.getTS().getName().equals("NTSC")) {
            return 60.0;
        }
        else if (Global.getTS().getName().equals("NTSCD")) {
            return 59.94;
        }
        else {
            return 0.0;
        }
    }

    public abstract String getName();

    public char getSeparator() {
        return ':';
    }

    public String getZeroTC(TimeCodeFormat fmt) {
        switch (TimeCodeFormat.get(fmt)) {
            case FULL:
                return getZeroTC();
            case SMART:
                return getSmartZeroTC();
            default:
                return null;
        }
    }

    public String getDurationZeroTC(TimeCodeFormat fmt) {
        switch (TimeCodeFormat.get(fmt)) {
            case FULL:
                return getDurationZeroTC();
            case SMART:
                return getSmartZeroTC();
            default:
                return null;
        }
    }

    public String getZeroTC() {
        return "00:00:00:00";
    }

    public String getDurationZeroTC() {
        // Non-PAL durations end in a three-digit millisecond field after a dot, so NTSC gives
        // "00:00:00.000" and PAL gives "00:00:00:00".
        return "00:00:00" + (isDurationMilliseconds(true) ? ".000":":00");
    }

    public String getSmartZeroTC() {
        return "00:00:00";
    }

    public abstract int[] getBounds();

    /**
     * Keeps the hour, minute and second limits of getBounds and caps the last field at 999 when it
     * holds milliseconds. A new array is built, so the subclass's BOUNDS stays untouched.
     */
    public int[] getDurationBounds() {
        int[] bounds = getBounds();
        return new int[] { bounds[0], bounds[1], bounds[2],
                isDurationMilliseconds(true) ? 999 : bounds[3]};
    }

    public boolean checkBounds(int[] parts) {
        return checkBoundsInternal(parts, getBounds());
    }

    public boolean checkDurationBounds(int[] parts) {
        return checkBoundsInternal(parts, getDurationBounds());
    }

    /**
     * Reads exactly four entries, so parts and bounds must each have at least four. Each value
     * must lie between zero and its bound, inclusive.
     */
    private boolean checkBoundsInternal(int[] parts, int[] bounds) {
        for (int i = 0; i < 4; ++i) {
            if (parts[i] < 0 || parts[i] > bounds[i]) {
                return false;
            }
        }
        return true;
    }

    public abstract double getFrameLen();

    /**
     * Besides the three rates that getTS(double) knows, 0.0 and 1.0 are also accepted.
     */
    public static boolean isValidTimeBase(double timeBase) {
        return timeBase == 0.0 || timeBase == 1.0 || TimingStandard.getTS(timeBase) != null;
    }

    /**
     * Returns the first frame number that exists at the given time; parseTC fills it in when the
     * input has no frame field. Only NTSCD returns a nonzero value.
     */
    protected int zeroFrames(int h, int m, int s) {
        return 0;
    }

    protected abstract int parts2Frames(int[] parts);

    protected int duration2Frames(int[] parts) {
        // Durations in milliseconds are stored in the parts as h/m/s/ms and converted to frames by
        // dividing by the frame length in ms. The cast truncates, so for example 1000 ms at 33.37
        // ms per frame gives 29 frames; the half millisecond added first undoes the rounding in
        // getDurationTC, so 1001 ms, written for 30 frames, reads back as 30. PAL durations are in
        // frames like timecodes.
        if (!isDurationMilliseconds(true)) {
            return parts2Frames(parts);
        }
        return (int)((parts2Frames(parts, 3600000, 60000, 1000) + 0.5) / getFrameLen());
    }

    protected int parts2Frames(int[] parts, int perHour, int perMinute, int perSecond) {
        return parts[0]*perHour + parts[1]*perMinute + parts[2]*perSecond + parts[3];
    }

    /**
     * Counts whole ten-minute blocks at perTenMinutes and each remaining minute at perMinute. For
     * NTSCD, 00:01:00;02 gives 1*1798 + 2 = 1800, the frame right after the 1800 unbroken frames
     * (0 to 1799) of minute zero.
     */
    protected int parts2Frames(int[] parts, int perHour, int perTenMinutes,
            int perMinute, int perSecond) {
        return parts[0] * perHour + parts[1]/10 * perTenMinutes +
                parts[1]%10 * perMinute + parts[2] * perSecond + parts[3];
    }

    public int getFrames(String tc) throws InvalidFormatException {
        return getFrames(parseTC(tc, true));
    }

    public int getDurationFrames(String dur) throws InvalidFormatException {
        return getDurationFrames(parseTC(dur, false));
    }

    public int getFrames(int[] parts) throws InvalidFormatException {
        if (!checkBounds(parts)) {
            throw new InvalidFormatException();
        }
        return parts2Frames(parts);
    }

    public int getDurationFrames(int[] parts) throws InvalidFormatException {
        if (!checkDurationBounds(parts)) {
            throw new InvalidFormatException();
        }
        return duration2Frames(parts);
    }

    /**
     * Splits the input with DateConverter.parseParts, which the switch below reads with the last
     * field in parts[0], then reorders it into h, m, s, f in the same array. useZeroFrames is true
     * for timecodes and false for durations, so a duration without frames keeps zero frames.
     */
    private int[] parseTC(String tc, boolean useZeroFrames)
            throws InvalidFormatException {
        int[] parts = new int[4];
        int fields;
        try {
            fields = DateConverter.parseParts(parts, tc);
        } catch (DateConverter.InvalidFormatException e) {
            throw new InvalidFormatException(e);
        }
        int h = 0, m = 0, s = 0, f = 0;
        boolean framesMissing = true;
        // Fields are taken from the right: four fields are h:m:s:f, three are h:m:s, two are m:s
        // and one is s.
        switch (fields) {
            case 4:
                h = parts[3];
                m = parts[2];
                s = parts[1];
                f = parts[0];
                framesMissing = false;
                break;
            // There is no break here or after case 2, so each case falls through and fills the
            // smaller fields too; "5:30" sets m=5 and s=30.
            case 3:
                h = parts[2];
            case 2:
                m = parts[1];
            case 1:
                s = parts[0];
                break;
            // A field count other than one to four yields zero time instead of an exception.
            default:
                return EMPTY_PARTS;
        }
        // Without a frame field, NTSCD starts at the first valid frame, so "1:00" parses to
        // 00:01:00;02 rather than the dropped ;00.
        if (framesMissing && useZeroFrames) {
            f = zeroFrames(h, m, s);
        }
        parts[0] = h;
        parts[1] = m;
        parts[2] = s;
        parts[3] = f;
        return parts;
    }

    public boolean isValidTC(String tc) {
        try {
            return checkBounds(parseTC(tc, true));
        } catch (InvalidFormatException e) {
            return false;
        }
    }

    protected abstract int[] frames2parts(int frames);

    protected int[] frames2parts(int frames, int perHour, int perMinute, int perSecond) {
        int[] parts = new int[4];
        parts[0] = frames / perHour;
        frames %= perHour;
        parts[1] = frames / perMinute;
        frames %= perMinute;
        parts[2] = frames / perSecond;
        frames %= perSecond;
        parts[3] = frames;
        return parts;
    }

    // Drop-frame conversion: every minute except each tenth one skips its first two frame numbers.
    protected int[] frames2parts(int frames, int perHour, int perTenMinutes,
            int perMinute, int perSecond) {
        int[] parts = new int[4];
        parts[0] = frames / perHour;
        int m10 = (frames % perHour) / perTenMinutes;
        frames %= perTenMinutes;

        // The first two frames of a ten-minute block belong to its minute zero, which has 1800
        // frames, while later minutes hold 1798 each. Tracing 1800: mr = 1798/1798 = 1 and frames
        // becomes 0 + 2, giving 00:01:00;02. Tracing 1799 gives mr 0, so it stays 00:00:59;29.
        int mr = frames < 2 ? 0 : (frames - 2) / perMinute;
        frames = mr == 0 ? frames : (frames - 2) % perMinute + 2;
        parts[1] = m10 * 10 + mr;
        parts[2] = frames / perSecond;
        parts[3] = frames % perSecond;
        return parts;
    }

    public String getTC(int[] parts, TimeCodeFormat fmt) {
        return getTC(parts, fmt, false);
    }

    public String getTC(int[] parts, TimeCodeFormat fmt, boolean duration) {
        // Durations in milliseconds round by the millisecond bounds, not the frame bounds.
        return getTCInternal(parts, duration ? getDurationBounds() : getBounds(), fmt, duration);
    }

    public String getTCInternal(int[] parts, int[] bounds, TimeCodeFormat fmt,
            boolean duration) {
        int h = parts[0], m = parts[1], s = parts[2], f = parts[3];
        // Millisecond durations always use ':' between h, m and s, even for NTSCD, whose timecodes
        // use ';'.
        char separator = isDurationMilliseconds(duration) ? ':' : getSeparator();
        switch (TimeCodeFormat.get(fmt)) {
            case FULL:
                return String.format("%02d" + separator + "%02d" + separator + "%02d" +
                        (isDurationMilliseconds(duration) ? ".%03d" : separator + "%02d"),
                        h, m, s, f);

            case SMART:
                // SMART rounds to the nearest second. The frame field counts as half a second from
                // (bounds[3]+1)/2, which is 12 for PAL, 15 for NTSC and 500 for milliseconds.
                // Carries run into minutes and hours, and hours are not capped.
                if (f >= (bounds[3]+1)/2) {
                    if (++s > bounds[2]) {
                        s = 0;
                        if (++m > bounds[1]) {
                            m = 0;
                            ++h;
                        }
                    }
                }
                // Hours are left out when zero and the leading field is unpadded, so 75 seconds
                // prints as "1:15".
                if (h == 0) {
                    return String.format("%d" + separator + "%02d", m, s);
                }
                else {
                    return String.format("%d" + separator + "%02d" + separator + "%02d",
                            h, m, s);
                }

            default:
                return null;
        }
    }

    public String getTC(int frames, TimeCodeFormat fmt) {
        // The sign is written separately and only the magnitude is converted, so -25 frames in PAL
        // gives "-00:00:01:00".
        return (frames < 0 ? "-" : "") + getTC(frames2parts(frames < 0 ? -frames : frames), fmt);
    }

    public String getDurationTC(int frames, TimeCodeFormat fmt) {
        if (isDurationMilliseconds(true)) {
            // Frames become whole milliseconds by rounding; 30 NTSC frames are 1001.0 ms and print
            // as "00:00:01.001". The sign comes from frames and the magnitude from ms.
            int ms = (int)Math.round(frames * getFrameLen());
            return (frames < 0 ? "-" : "") + getTC(frames2parts(ms < 0 ? -ms : ms,
                    3600000, 60000, 1000), fmt, true);
        }
        else {
            return getTC(frames, fmt);
        }
    }

    public String getTC(int frames) {
        return getTC(frames, TimeCodeFormat.FULL);
    }

    public String getDurationTC(int frames) {
        return getDurationTC(frames, TimeCodeFormat.FULL);
    }

    public String getSmartTC(int frames) {
        return getTC(frames, TimeCodeFormat.SMART);
    }

    public String getSmartDurationTC(int frames) {
        return getDurationTC(frames, TimeCodeFormat.SMART);
    }

    public String getDiffTC(int frames, TimeCodeFormat fmt) {
        // Positive differences get "+", negatives keep the "-" from getDurationTC, and zero is
        // unsigned.
        return (frames > 0 ? "+" : "") + getDurationTC(frames, fmt);
    }

    public String getDiffTC(int frames) {
        return getDiffTC(frames, TimeCodeFormat.FULL);
    }

    public String getSmartDiffTC(int frames) {
        return getDiffTC(frames, TimeCodeFormat.SMART);
    }

    public String polishTC(String tc, TimeCodeFormat fmt) throws InvalidFormatException {
        return polishTCInternal(tc, getBounds(), fmt);
    }

    /**
     * Blank input gives an empty string. The parsed value is formatted before the bounds check, so
     * an out-of-range entry still yields a suggested string in the exception.
     */
    private String polishTCInternal(String tc, int[] bounds, TimeCodeFormat fmt)
            throws InvalidFormatException {
        if (tc.trim().isEmpty()) {
            return "";
        }
        int[] parts = parseTC(tc, true);
        String tcStr = getTC(parts, fmt);
        if (checkBoundsInternal(parts, bounds)) {
            return tcStr;
        }
        throw new InvalidFormatException(tcStr);
    }

    public String polishDurationTC(String tc, TimeCodeFormat fmt) throws InvalidFormatException {
        return polishDurationTCInternal(tc, getDurationBounds(), fmt);
    }

    private String polishDurationTCInternal(String tc, int[] bounds, TimeCodeFormat fmt)
            throws InvalidFormatException {
        if (tc.trim().isEmpty()) {
            return "";
        }
        // Durations parse without zeroFrames, and formatting uses the duration bounds, so SMART
        // rounds milliseconds at 500.
        int[] parts = parseTC(tc, false);
        String tcStr = getTCInternal(parts, getDurationBounds(), fmt, true);
        if (checkBoundsInternal(parts, bounds)) {
            return tcStr;
        }
        throw new InvalidFormatException(tcStr);
    }

    public String polishTC(String tc) throws InvalidFormatException {
        return polishTC(tc, TimeCodeFormat.FULL);
    }

    public String polishSmartTC(String tc) throws InvalidFormatException {
        return polishTC(tc, TimeCodeFormat.SMART);
    }

    /**
     * True only for durations in a non-PAL standard; PAL durations use frames, like timecodes.
     */
    private boolean isDurationMilliseconds(boolean duration) {
        return duration && !this.equals(PAL);
    }


    public static class PAL extends TimingStandard {

        private static final int FRAMES_PER_SECOND = 25;
        private static final int FRAMES_PER_MINUTE = 25 * 60;
        private static final int FRAMES_PER_HOUR = 25 * 60 * 60;
        /**
         * These are the largest values of each field: 23 hours, 59 minutes, 59 seconds and 24
         * frames.
         */
        private static final int[] BOUNDS = { 23, 59, 59, 24 };

        @Override
        public boolean equals(Object other) {
            return other != null && other.getClass() == PAL.class;
        }

        @Override
        public String getName() {
            return "PAL";
        }

        @Override
        public int[] getBounds() {
            return BOUNDS;
        }

        @Override
        public double getFrameLen() {
            return 1000.0 / FRAMES_PER_SECOND;
        }

        @Override
        protected int parts2Frames(int[] parts) {
            return parts2Frames(parts, FRAMES_PER_HOUR, FRAMES_PER_MINUTE,
                    FRAMES_PER_SECOND);
        }

        @Override
        protected int[] frames2parts(int frames) {
            return frames2parts(frames, FRAMES_PER_HOUR, FRAMES_PER_MINUTE,
                    FRAMES_PER_SECOND);
        }
    }


    public static class NTSC extends TimingStandard {

        private static final int FRAMES_PER_SECOND = 30;
        private static final int FRAMES_PER_MINUTE = 30 * 60;
        private static final int FRAMES_PER_HOUR = 30 * 60 * 60;
        private static final int[] BOUNDS = { 23, 59, 59, 29 };

        @Override
        public boolean equals(Object other) {
            return other != null && other.getClass() == NTSC.class;
        }

        @Override
        public String getName() {
            return "NTSC";
        }

        @Override
        public int[] getBounds() {
            return BOUNDS;
        }

        @Override
        public double getFrameLen() {
            // NTSC and NTSCD share this frame length of about 33.37 ms, which converts duration
            // milliseconds to frames and back.
            return 33.366670897371456;
        }

        @Override
        protected int parts2Frames(int[] parts) {
            return parts2Frames(parts, FRAMES_PER_HOUR, FRAMES_PER_MINUTE,
                    FRAMES_PER_SECOND);
        }

        @Override
        protected int[] frames2parts(int frames) {
            return frames2parts(frames, FRAMES_PER_HOUR, FRAMES_PER_MINUTE,
                    FRAMES_PER_SECOND);
        }
    }


    public static class NTSCD extends TimingStandard {

        private static final int FRAMES_PER_SECOND = 30;
        private static final int FRAMES_PER_MINUTE = 30 * 60 - 2;
        /**
         * A ten-minute block is one minute of 1800 frames plus nine of 1798, giving 17982; an hour
         * is six blocks, or 107892.
         */
        private static final int FRAMES_PER_TEN_MINUTES = (FRAMES_PER_MINUTE*10)+2;
        private static final int FRAMES_PER_HOUR = FRAMES_PER_TEN_MINUTES * 6;
        private static final int[] BOUNDS = { 23, 59, 59, 29 };

        @Override
        public boolean equals(Object other) {
            return other != null && other.getClass() == NTSCD.class;
        }

        @Override
        public String getName() {
            return "NTSCD";
        }

        @Override
        public char getSeparator() {
            return ';';
        }

        @Override
        public int[] getBounds() {
            return BOUNDS;
        }

        /**
         * Also rejects the frame numbers that drop-frame skips, such as ;00 and ;01 at 00:01:00,
         * by requiring the frame to be at least zeroFrames.
         */
        @Override
        public boolean checkBounds(int[] parts) {
            return super.checkBounds(parts) &&
                    parts[3] >= zeroFrames(parts[0], parts[1], parts[2]);
        }

        @Override
        public double getFrameLen() {
            return 33.366670897371456;
        }

        /**
         * Frames 0 and 1 are skipped at second zero of each minute whose number is not a multiple
         * of ten.
         */
        @Override
        protected int zeroFrames(int h, int m, int s) {
            return s == 0 && (m%10)!=0 ? 2 : 0;
        }

        @Override
        protected int parts2Frames(int[] parts) {
            return parts2Frames(parts, FRAMES_PER_HOUR, FRAMES_PER_TEN_MINUTES,
                    FRAMES_PER_MINUTE, FRAMES_PER_SECOND);
        }

        @Override
        protected int[] frames2parts(int frames) {
            return frames2parts(frames, FRAMES_PER_HOUR, FRAMES_PER_TEN_MINUTES,
                    FRAMES_PER_MINUTE, FRAMES_PER_SECOND);
        }
    }

    /**
     * Prints sample duration conversions for each of the three standards.
     */
    public static void main(String[] args) {
        try {
            System.out.println(NTSCD.polishDurationTC("1,0", TimeCodeFormat.FULL));
            System.out.println(NTSC.polishDurationTC("1,0", TimeCodeFormat.FULL));
            System.out.println(PAL.polishDurationTC("1,0", TimeCodeFormat.FULL));
            System.out.println(NTSCD.getDurationTC(1500, TimeCodeFormat.FULL));
            System.out.println(NTSC.getDurationTC(1500, TimeCodeFormat.FULL));
            System.out.println(PAL.getDurationTC(1500, TimeCodeFormat.FULL));
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        }
    }
}
