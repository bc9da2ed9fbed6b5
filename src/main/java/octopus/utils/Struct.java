/*
 * Converts a value of any type to a requested class: String, Date, boolean, char or a numeric
 * wrapper or primitive. convertValue first tries a direct match and the special cases, then
 * numeric narrowing through convertNumberToNumber, then parsing the value's string form.
 * convertToNumber supplies epoch milliseconds for Date targets, and fail throws a RuntimeException
 * when no rule applies.
 */
package octopus.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Struct
{
    @SuppressWarnings("unchecked")
    public <T> T convertValue(Object value, Class<T> targetClass)
    {
        // Null converts to null for every target, primitive classes included. A value that is
        // already of the target class is returned as it is.
        if (value == null)
            return null;
        if (targetClass.isInstance(value))
            return (T)value;
        if (targetClass == String.class)
        {
            return (T)value.toString();
        }
        else if (targetClass == Date.class)
        {
            // A Date target accepts anything convertToNumber can read as epoch milliseconds. A
            // non-numeric string that also fails to parse as a timestamp ends in fail.
            Number number = convertToNumber(value);
            if (number == null)
                fail(value, targetClass);
            return (T)new Date(number.longValue());
        }
        else if (targetClass == boolean.class || targetClass == Boolean.class)
        {
            if (value instanceof Number)
                return (T)new Boolean(((Number)value).intValue() != 0);
            // A string gives true only for exactly "true" or "1". Any other text, such as "yes" or
            // "TRUE", gives false rather than failing.
            String str = value.toString();
            return (T)Boolean.valueOf(str.equals("true") || str.equals("1"));
        }
        else if (targetClass == char.class || targetClass == Character.class)
        {
            if (value instanceof Number)
                return (T)new Character((char)((Number)value).intValue());
            String str = value.toString();
            // A string of any other length falls through to the general rules below. None of them
            // handles char, so it reaches fail.
            if (str.length() == 1)
                return (T)new Character(str.charAt(0));
        }
        // Numbers, and Dates taken as epoch milliseconds, are narrowed with the Number accessors,
        // so 300 converted to byte gives 44. Other values are parsed from their toString, and a
        // bad format throws NumberFormatException.
        if (value instanceof Number)
            return convertNumberToNumber((Number)value, targetClass);
        else if (value instanceof Date)
            return convertNumberToNumber(new Long(((Date)value).getTime()), targetClass);
        else if (targetClass == byte.class || targetClass == Byte.class)
            return (T)(Byte.valueOf(value.toString()));
        else if (targetClass == double.class || targetClass == Double.class)
            return (T)Double.valueOf(value.toString());
        else if (targetClass == float.class || targetClass == Float.class)
            return (T)Float.valueOf(value.toString());
        else if (targetClass == int.class || targetClass == Integer.class)
        {
            if (value.getClass() == boolean.class || value.getClass() == Boolean.class)
                return (T)Integer.valueOf(((Boolean)value) ? 1 : 0);
            return (T)Integer.valueOf(value.toString());
        }
        else if (targetClass == long.class || targetClass == Long.class)
            return (T)Long.valueOf(value.toString());
        else if (targetClass == short.class || targetClass == Short.class)
            return (T)Short.valueOf(value.toString());
        fail(value, targetClass);
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T convertNumberToNumber(Number number, Class<T> targetClass)
    {
        if (targetClass == byte.class || targetClass == Byte.class)
            return (T)(new Byte(number.byteValue()));
        else if (targetClass == double.class || targetClass == Double.class)
            return (T)(new Double(number.doubleValue()));
        else if (targetClass == float.class || targetClass == Float.class)
            return (T)(new Float(number.floatValue()));
        else if (targetClass == int.class || targetClass == Integer.class)
            return (T)(new Integer(number.intValue()));
        else if (targetClass == long.class || targetClass == Long.class)
            return (T)(new Long(number.longValue()));
        else if (targetClass == short.class || targetClass == Short.class)
            return (T)(new Short(number.shortValue()));
        fail(number, targetClass);
        return null;
    }

    private Number convertToNumber(Object value)
    {
        // Characters map through Character.getNumericValue, so '7' gives 7. Other values go
        // through Double.valueOf on their string form. As a fallback, a String in
        // JSON_TIMESTAMP_FORMAT is parsed to epoch milliseconds in the default time zone. A null
        // result means neither worked.
        if (value instanceof Date)
            return ((Date)value).getTime();
        else if (value.getClass() == boolean.class || value.getClass() == Boolean.class)
            return ((Boolean)value) ? 1 : 0;
        else if (value.getClass() == char.class || value.getClass() == Character.class)
            return Character.getNumericValue(((Character)value));
        else if (value instanceof Number)
            return (Number)value;
        else
        {
            try
            {
                return Double.valueOf(value.toString());
            }
            catch (NumberFormatException e)
            {
                // Let's try to convert a string with a date
                try
                {
                    if (value instanceof String)
                    {
                        return new SimpleDateFormat(JSON_TIMESTAMP_FORMAT)
                            .parse((String)value).getTime();
                    }
                }
                catch (ParseException ex)
                {
                    return null;
                }
            }
        }
        return null;
    }

    private void fail(Object value, Class targetClass)
    {
        throw new RuntimeException("convertValue: failed to convert " + value.toString() +
            " (" + value.getClass().getName() + ") to " + targetClass.getName());
    }

    public static final String JSON_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
}
