/*
 * Formats field values as display strings according to an ASFieldType and an optional Props of
 * format settings. getFieldInfo is the entry point: it returns null for null values and
 * unsupported types, joins Iterable values by formatting each element recursively, and otherwise
 * picks a formatter by field type. User names come from the UserInfoProvider, dates from the
 * DateConverter, and yes/no labels from the I18NTextProvider, all fixed at construction. The Mode
 * decides whether dates use smart formats (CLIENT only) and whether plain strings are turned into
 * plain text (EXTERNAL) or HTML (CLIENT and PRINT).
 */
package octopus.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import octopus.common.ASFieldFormat;
import octopus.common.ASFieldType;
import octopus.common.I18NTextProvider;
import octopus.common.TimeCodeFormat;

public class ASFieldInfoProvider
{

  /**
   * In formatDate only CLIENT uses the converter's smart patterns; in getFieldInfo only EXTERNAL
   * turns rich text into plain text, so PRINT gets HTML strings but fixed-style dates.
   */
  public enum Mode
  {
    CLIENT,
    PRINT,
    EXTERNAL
  }

  public interface UserInfoProvider
  {
    String getShortName(long id);
    String getLongName(long id);
    String getUserName(long id);
  }

  /**
   * getFieldInfo returns null for these types whatever the value.
   */
  private static Set<ASFieldType> unsupportedFieldTypes = Utils.createSet(ASFieldType.RIGHT_GROUP);

  UserInfoProvider userInfoProvider;
  I18NTextProvider i18NTextProvider;
  DateConverter dc;
  Mode mode;

  public ASFieldInfoProvider(UserInfoProvider userInfoProvider, I18NTextProvider i18tp, DateConverter dc)
  {
    // Defaults to CLIENT mode.
    this(userInfoProvider,i18tp,dc,Mode.CLIENT);
  }

  public ASFieldInfoProvider(UserInfoProvider userInfoProvider, I18NTextProvider i18NTextProvider, DateConverter dc, Mode mode)
  {
    this.userInfoProvider = userInfoProvider;
    this.i18NTextProvider = i18NTextProvider;
    this.dc = dc;
    this.mode = mode;
  }

  /**
   * Returns null for a null value or an unsupported type. It returns "" when the value's class
   * does not fit the field type, such as a Date for a USER field.
   */
  public String getFieldInfo(final ASFieldType fieldType, final Props fieldFormat, Object value)
  {
    if (value == null)
      return null;
    if (unsupportedFieldTypes.contains(fieldType))
      return null;
    // Each element is formatted with the same type and format, so nested iterables are flattened
    // too. For example, a DICTIONARY list of two Options with texts "A" and "B" gives "A, B".
    if (value instanceof Iterable)
      return Utils.joinStrings(new IterUtils.MappingIterator<Object,String>((Iterable)value) {
        @Override
        public String map(Object item) {
          return getFieldInfo(fieldType,fieldFormat,item);
        }
      },", ");
    switch (fieldType)
    {
      case DICTIONARY:
        if (value instanceof Option)
          return ((Option)value).getText();
        if (value instanceof String)
          return ((String)value);
        break;
      case USER:
        // The option's value is cast to Long, so an Option holding a non-Long value throws
        // ClassCastException.
        if (value instanceof Option)
          return getUsername((Long)((Option)value).getValue(),fieldFormat);
        if (value instanceof Long)
          return getUsername((Long)value,fieldFormat);
        break;
      case DURATION:
        if (value instanceof Integer)
          return Global.getTS().getDurationTC((Integer)value,getTimeCodeFormat(fieldFormat));
        break;
      case TIMECODE:
        if (value instanceof Integer)
          return Global.getTS().getTC((Integer)value,getTimeCodeFormat(fieldFormat));
        break;
      case TIMESTAMP:
      case ASSIGNMENT_SCHEDULE_INTERVAL:
        if (value instanceof Date)
          return formatDate((Date) value, dc, fieldFormat);
        break;
      default:
        // Booleans are localized through the "yes" and "no" text keys.
        if (value instanceof Boolean)
          return Boolean.TRUE.equals(value) ? i18NTextProvider.getString("yes") : i18NTextProvider.getString("no");
        if (value instanceof String)
          return Mode.EXTERNAL.equals(mode) ? OctopusRichTextUtils.richTextToText(value.toString()) : OctopusRichTextUtils.richTextToHTML(value.toString(), false, true);
        if (value instanceof Integer || value instanceof Double)
          return value.toString();
        return value.toString();
    }
    // Reached after a break, when no branch matched the value's class.
    return "";
  }

  public String getUsername(long userId, Props fieldFormat)
  {
    // When the Props is null or has no user format set, the default format is used.
    return getUsername(userId,getUserFormat(fieldFormat));
  }

  public String getUsername(long userId, ASFieldFormat.UserFormat userFormat)
  {
    switch(userFormat)
    {
      case USERNAME:
        return userInfoProvider.getUserName(userId);
      case SHORTNAME:
        return userInfoProvider.getShortName(userId);
      case LONGNAME:
        return userInfoProvider.getLongName(userId);
      // Gives "Long Name (username)" when both names are present, otherwise whichever one is
      // non-null, and null when both are missing.
      case COMBINED:
        String longName = userInfoProvider.getLongName(userId);
        String userName = userInfoProvider.getUserName(userId);
        return longName == null ? userName == null ? null : userName : userName == null ? longName : longName+" ("+userName+")";
      default:
        throw new RuntimeException("Unknown format "+userFormat);
    }
  }

  public String formatDate(Date date, DateConverter dc, Props fieldFormat)
  {
    return formatDate(date, dc, getTimestampMode(fieldFormat));
  }

  /**
   * Formats with the dc argument, not the field. In non-CLIENT modes SMART falls back to medium
   * date-time and SMART_HM to short date-time; an unmatched mode gives "".
   */
  public String formatDate(Date date, DateConverter dc, ASFieldFormat.TimestampMode timestampMode)
  {
    switch (timestampMode)
    {
      case DATE:
        return dc.fDate(date, DateFormat.MEDIUM);
      case DATETIME:
        return dc.fDateTime(date, DateFormat.MEDIUM);
      case TIME:
        return dc.fTime(date, DateFormat.MEDIUM);
      case SMART:
        return Mode.CLIENT.equals(mode) ? dc.format(date, DateConverter.SMART_DATETIME) : dc.fDateTime(date, DateFormat.MEDIUM);
      case SMART_HM:
        return Mode.CLIENT.equals(mode) ? dc.format(date, DateConverter.SMART_DATETIME_HM) : dc.fDateTime(date, DateFormat.SHORT);
      case TIME_HM:
        return dc.fTime(date, DateFormat.SHORT);
      default:
        return "";
    }
  }


  private static TimeCodeFormat getTimeCodeFormat(Props fieldFormat)
  {
    // A null Props passes null to parseFormat, which then decides the format.
    return TimeCodeFormat.parseFormat(fieldFormat == null ? null : fieldFormat.getString(ASFieldFormat.TimecodeFormat.getPropertyName()));
  }

  private static ASFieldFormat.UserFormat getUserFormat(Props fieldFormat)
  {
    ASFieldFormat.UserFormat userFormat = fieldFormat != null ? fieldFormat.getEnum(ASFieldFormat.UserFormat.getPropertyName(), ASFieldFormat.UserFormat.class) : null;
    return userFormat != null ? userFormat : ASFieldFormat.UserFormat.getDefault();
  }

  private static ASFieldFormat.TimestampMode getTimestampMode(Props fieldFormat)
  {
    // Falls back to the enum's default when the Props is null or has no timestamp mode set.
    ASFieldFormat.TimestampMode timestampMode = fieldFormat != null ? fieldFormat.getEnum(ASFieldFormat.TimestampMode.getPropertyName(), ASFieldFormat.TimestampMode.class) : null;
    return timestampMode != null ? timestampMode : ASFieldFormat.TimestampMode.getDefault();
  }


}
