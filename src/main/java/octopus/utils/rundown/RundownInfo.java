/*
 * Holds the header state of one rundown, either a regular show or a show template, read from a
 * Props map and compared field by field on each reload. load decides between template keys (when a
 * template id is present) and show keys, fills the public fields, and returns the set of Changed
 * groups whose values differ from the previous load. It also resets hitTime and duration to their
 * raw values; the other timing and retime fields are public and load leaves them untouched. The
 * title methods, getHitIme and getContext read the state that the last valid load left behind.
 */
package octopus.utils.rundown;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import octopus.common.ShowOnAirType;
import octopus.common.ShowType;
import octopus.utils.DateConverter;
import octopus.utils.Props;
import octopus.utils.Utils;
import octopus.utils.rights.ChannelShowRightContext;
import octopus.utils.rights.RightContext;

public class RundownInfo {
    /**
     * Each constant names a group of fields reported by load. CHANNEL and TYPE each cover both an
     * id and a name, SHOW_TYPE covers both the template flag and showType, and VALID is only
     * reported through EVERYTHING_CHANGED.
     */
    public enum Changed {VALID, ID, SHOW_TYPE, NAME, NAME_IS_MANUAL, START, SCHEDULED, ESTIMATED, DURATION,
        PRESENTER, SCRIPT_ALTERNATIVE, ON_AIR_TYPE, READY_TO_AIR, CONNECTED, LOCKED, ARCHIVED, CHANNEL, TYPE}
    /**
     * Reported when validity flips, so callers see every group, including VALID, after a rundown
     * appears or disappears.
     */
    private static final List<Changed> EVERYTHING_CHANGED = Arrays.asList(Changed.values());

    /**
     * Keys read from the Props map. The show keys serve regular shows; the showTemp keys replace
     * id, name, plan duration and duration for templates.
     */
    public static final String SHOW_ID =             "show.showId";
    public static final String SHOW_NAME =           "show.name";
    public static final String SHOW_NAME_IS_MANUAL = "show.nameIsManual";
    public static final String SHOW_START =          "show.start";
    public static final String SHOW_SCHEDULED =      "show.scheduledStart";
    public static final String SHOW_ESTIMATED =      "show.planDur";
    public static final String SHOW_DURATION =       "show.duration";
    public static final String SHOW_PRESENTER_ID =   "show.defaultPresenterId";
    public static final String SHOW_SCRIPT_ALTERNATIVE_ID = "show.defaultScriptAlternativeId";
    public static final String SHOW_ON_AIR_TYPE =    "show.onair";
    public static final String SHOW_READY_TO_AIR =   "show.readyToAir";
    public static final String SHOW_CONNECTED =      "show.connected";
    public static final String SHOW_LOCKED =         "show.locked";
    public static final String SHOW_ARCHIVED =       "show.archived";

    public static final String CHANNEL_ID =          "channel.channelId";
    public static final String CHANNEL_NAME =        "channel.name";

    public static final String TYPE_ID =             "showType.typeId";
    public static final String TYPE_NAME =           "showType.name";

    public static final String TEMPLATE_ID =         "showTemp.showId";
    public static final String TEMPLATE_NAME =       "showTemp.name";
    public static final String TEMPLATE_ESTIMATED =  "showTemp.planDur";
    public static final String TEMPLATE_DURATION =   "showTemp.duration";

    /**
     * When a load fails, this becomes false but every other field keeps the value from the last
     * valid load.
     */
    public boolean valid = false;

    public Long     showId;
    public String   showName;
    public boolean  nameIsManual;

    public Long     channelId;
    public String   channelName;

    public Long     typeId;
    public String   typeName;

    public ShowType showType;
    public ShowOnAirType onAirType;

    public Long     defaultPresenterId;
    public Long     defaultScriptAlternativeId;

    public boolean  isTemplate;
    public boolean  isScheduled;
    public boolean  isNamed;

    public boolean  isConnected;
    public boolean  isLocked;
    public boolean  isArchived;
    public boolean  isReadyToAir;

    public boolean usesRetimes;

    public int estimated;
    public int duration;
    public int durationIgnoringRetimes;
    public boolean durationIsValid;
    public int durationDifference;
    public int planDurationDifference;
    public int sumStoryPlanDur;
    public int sumSlugDur;
    public int planEndDifference;

    public Date scheduled;
    public Date hitTime;
    public Date hitTimeIgnoringRetimes;
    public Date backHitTime;
    public Date endTime;
    public Date backEndTime;

    public Date retimeOfFirstSlug;
    public Date retimeOfOffAirSlug;
    public Date retimeLast;
    public Date retimeNewest;
    public Date retimePrevNewest;
    public Integer retimeNewestIndex;
    public Long retimeNewestSlugId;
    public Integer retimePrevNewestIndex;

    public int           offAirIndex;

    /**
     * Shared by the title methods that take no locale; the locale overloads build a fresh
     * converter per call.
     */
    private DateConverter defaultDateConv = new DateConverter();

    public Set<Changed> load(Props rundownInfo) {
        Set<Changed> changed = new HashSet<Changed>();

        boolean newValid = false;
        boolean newTemplate = false;

        // A null map, or a map with neither id key, leaves the rundown invalid.
        if (rundownInfo != null) {
            if (rundownInfo.has(TEMPLATE_ID)) {
                newTemplate = true;
                newValid = true;
            } else {
                newValid = rundownInfo.has(SHOW_ID);
            }
        }

        if (newValid) {
            // Each changed call passes the old field value first and assigns the new one in the
            // second argument, relying on Java's left-to-right argument evaluation. A present key
            // whose value is null still makes the rundown invalid.
            changed(showId, (showId = rundownInfo.getLongObj(newTemplate ? TEMPLATE_ID : SHOW_ID)), Changed.ID, changed);
            if (showId == null) {
                newValid = false;
            }
        }

        // Reporting everything on a flip means the first valid load announces all groups. The
        // per-field comparisons below may add the same constants again, which the set absorbs.
        if (valid != newValid) {
            valid = newValid;
            changed.addAll(EVERYTHING_CHANGED);
        }
        if (!valid) {
            return changed;
        }

        // A local copy of the old flag is needed because the field itself is reassigned inside the
        // call that compares the two.
        boolean isTemplate = this.isTemplate;
        changed(isTemplate, (isTemplate = this.isTemplate = newTemplate), Changed.SHOW_TYPE, changed);

        // The manual-name flag, presenter and script alternative are read from show keys even for
        // templates.
        changed(nameIsManual,     (nameIsManual = rundownInfo.getBoolean(SHOW_NAME_IS_MANUAL, true)),  Changed.NAME_IS_MANUAL, changed);
        changed(showName,         (showName = rundownInfo.getString(this.isTemplate ? TEMPLATE_NAME : SHOW_NAME)), Changed.NAME, changed);

        changed(estimated,         (estimated = rundownInfo.getInt(this.isTemplate ? TEMPLATE_ESTIMATED : SHOW_ESTIMATED)), Changed.ESTIMATED, changed);

        changed(durationIgnoringRetimes, (durationIgnoringRetimes = rundownInfo.getInt(this.isTemplate ? TEMPLATE_DURATION : SHOW_DURATION)), Changed.DURATION, changed);

        changed(defaultPresenterId,         (defaultPresenterId = rundownInfo.getLongObj(SHOW_PRESENTER_ID)),          Changed.PRESENTER, changed);
        changed(defaultScriptAlternativeId, (defaultScriptAlternativeId = rundownInfo.getLongObj(SHOW_SCRIPT_ALTERNATIVE_ID)), Changed.SCRIPT_ALTERNATIVE, changed);

        // For templates, start, scheduled, on-air type, channel and type are forced to null and
        // the flags below to false, so these groups change when a show becomes a template.
        changed(hitTimeIgnoringRetimes,    (hitTimeIgnoringRetimes = this.isTemplate ? null : rundownInfo.getDate(SHOW_START)),               Changed.START, changed);
        changed(scheduled,        (scheduled = this.isTemplate ? null : rundownInfo.getDate(SHOW_SCHEDULED)),           Changed.SCHEDULED, changed);

        changed(onAirType,        (onAirType = this.isTemplate ? null : (ShowOnAirType)rundownInfo.get(SHOW_ON_AIR_TYPE)), Changed.ON_AIR_TYPE, changed);
        
        // CHANNEL is reported if either the id or the name differs; the same applies to TYPE
        // below.
        changed(channelId,        (channelId = this.isTemplate ? null : rundownInfo.getLongObj(CHANNEL_ID)),        Changed.CHANNEL, changed);
        changed(channelName,      (channelName = this.isTemplate ? null : rundownInfo.getString(CHANNEL_NAME)),         Changed.CHANNEL, changed);

        changed(typeId,           (typeId = this.isTemplate ? null : rundownInfo.getLongObj(TYPE_ID)),          Changed.TYPE, changed);
        changed(typeName,         (typeName = this.isTemplate ? null : rundownInfo.getString(TYPE_NAME)),           Changed.TYPE, changed);

        // TIMED requires both a start and a scheduled time. For example, a show with a start but
        // no scheduled time becomes NAMED.
        changed(showType,         (showType = this.isTemplate
                                       ? ShowType.TEMPLATE
                                       : hitTimeIgnoringRetimes != null && rundownInfo.getDate(SHOW_SCHEDULED) != null
                                          ? ShowType.TIMED
                                          : ShowType.NAMED),                Changed.SHOW_TYPE, changed);

        changed(isReadyToAir,     (isReadyToAir = this.isTemplate ? false : rundownInfo.getBoolean(SHOW_READY_TO_AIR)),   Changed.READY_TO_AIR, changed);
        changed(isConnected,      (isConnected = this.isTemplate ? false : rundownInfo.getBoolean(SHOW_CONNECTED)),      Changed.CONNECTED, changed);
        changed(isLocked,         (isLocked = this.isTemplate ? false : rundownInfo.getBoolean(SHOW_LOCKED)),         Changed.LOCKED, changed);
        changed(isArchived,       (isArchived = this.isTemplate ? false : rundownInfo.getBoolean(SHOW_ARCHIVED)),       Changed.ARCHIVED, changed);

        // These follow showType and are covered by the SHOW_TYPE report rather than having groups
        // of their own.
        isScheduled  = showType == ShowType.TIMED;
        isNamed      = showType == ShowType.NAMED;

        usesRetimes = !this.isTemplate;

        // Any adjusted hit time or duration assigned since the last load is replaced by the raw
        // value here. No separate group is reported, because START and DURATION already track the
        // raw fields.
        hitTime = hitTimeIgnoringRetimes;
        duration = durationIgnoringRetimes;

        return changed;
    }

    /**
     * The overloads keep primitive comparisons on != and send Longs, Strings, Dates and enums
     * through Utils.nullEquals, adding the group only when the values differ.
     */
    private static void changed(boolean v1, boolean v2, Changed e, Set<Changed> s) {
        if (v1 != v2) {
            s.add(e);
        }
    }

    private static void changed(int v1, int v2, Changed e, Set<Changed> s) {
        if (v1 != v2) {
            s.add(e);
        }
    }

    private static void changed(Object v1, Object v2, Changed e, Set<Changed> s) {
        if (!Utils.nullEquals(v1, v2)) {
            s.add(e);
        }
    }

    /**
     * The number passed with the converter is the format code given to DateConverter.format. It
     * only affects TIMED titles, where the start time is printed.
     */
    public String getTitle() {
        return getTitle(defaultDateConv, 1002);
    }

    public String getTitle(Locale locale) {
        return getTitle(new DateConverter(locale), 1002);
    }

    public String getCompleteTitle() {
        return getTitle(defaultDateConv, 1004);
    }

    public String getCompleteTitle(Locale locale) {
        return getTitle(new DateConverter(locale), 1005);
    }

    @Deprecated()
    private String getTitle(DateConverter dc, int format) {
        // An invalid rundown or a missing showType gives an empty title rather than an exception.
        if (!valid || showType == null) {
            return "";
        }
        // A TIMED show with a manual name gives "channel - name"; otherwise it gives "channel -
        // type - formatted start". The title uses the raw start, not hitTime. A template's title
        // is its name alone.
        switch (showType) {
        case TIMED:
            return channelName + " - " + (nameIsManual ? showName : (typeName + " - " + dc.format(hitTimeIgnoringRetimes, format)));
        case NAMED:
            return channelName + " - " + showName;
        case TEMPLATE:
            return showName;
        default:
            return "";
        }
    }

    /**
     * Falls back from hitTime to the raw start, then to the scheduled time, and returns null when
     * all three are null, as for any template. Right after load, hitTime equals the raw start, so
     * the first fallback only matters once hitTime has been set to null elsewhere.
     */
    public Date getHitIme() {
        return hitTime == null
             ? hitTimeIgnoringRetimes == null
               ? scheduled
               : hitTimeIgnoringRetimes
             : hitTime;
    }

    /**
     * Templates are checked against their own show id; regular shows against their channel and
     * type, either of which may be null.
     */
    public RightContext getContext() {
        return isTemplate
             ? new ChannelShowRightContext(showId, false)
             : new ChannelShowRightContext(channelId, typeId);
    }

    @Override
    public String toString() {
        // An invalid rundown prints as RundownInfo[invalid], with no field values.
        StringBuilder sb = new StringBuilder("RundownInfo[");
        if (valid) {
            sb.append("valid");
            sb.append(", showId=");
            sb.append(showId);
            sb.append(", showName=");
            sb.append(showName);
            sb.append(", channelId=");
            sb.append(channelId);
            sb.append(", channelName=");
            sb.append(channelName);
            sb.append(", typeId=");
            sb.append(typeId);
            sb.append(", typeName=");
            sb.append(typeName);
            sb.append(", showType=");
            sb.append(showType);
            sb.append(", onAirType=");
            sb.append(onAirType);
            sb.append(", offAirIndex=");
            sb.append(offAirIndex);
            // Flags print as letters in a fixed order: A archived, C connected, L locked, M uses
            // retimes, N named, R ready to air, S scheduled, T template.
            sb.append(", flags=");
            if (isArchived)    sb.append('A');
            if (isConnected)   sb.append('C');
            if (isLocked)      sb.append('L');
            if (usesRetimes)   sb.append('M');
            if (isNamed)       sb.append('N');
            if (isReadyToAir)  sb.append('R');
            if (isScheduled)   sb.append('S');
            if (isTemplate)    sb.append('T');
            sb.append(", estimated=");
            sb.append(estimated);
            sb.append(", duration=");
            sb.append(duration);
            sb.append(", durationIgnoringRetimes=");
            sb.append(durationIgnoringRetimes);
            sb.append(", durationDifference=");
            sb.append(durationDifference);
            sb.append(", durationIsValid=");
            sb.append(durationIsValid);
            sb.append(", scheduled=");
            sb.append(scheduled);
            sb.append(", hitTime=");
            sb.append(hitTime);
            sb.append(", hitTimeIgnoringRetimes=");
            sb.append(hitTimeIgnoringRetimes);
            sb.append(", backHitTime=");
            sb.append(backHitTime);
            sb.append(", endTime=");
            sb.append(endTime);
            sb.append(", backEndTime=");
            sb.append(backEndTime);
            sb.append(", endTime=");
            sb.append(endTime);
            sb.append(", retimeOfFirstSlug=");
            sb.append(retimeOfFirstSlug);
            sb.append(", retimeOfOffAirSlug=");
            sb.append(retimeOfOffAirSlug);
            sb.append(", retimeLast=");
            sb.append(retimeLast);
            sb.append(", retimeNewest=");
            sb.append(retimeNewest);
            sb.append(", retimeNewestIndex=");
            sb.append(retimeNewestIndex);
            sb.append(", retimePrevNewest=");
            sb.append(retimePrevNewest);
            sb.append(", retimePrevNewestIndex=");
            sb.append(retimePrevNewestIndex);
            sb.append(", retimeNewestIndex=");
            sb.append(retimeNewestIndex);
            sb.append(", retimeNewestIndex=");
            sb.append(retimeNewestIndex);
        } else {
            sb.append("invalid");
        }
        sb.append(']');
        return sb.toString();
    }
}
