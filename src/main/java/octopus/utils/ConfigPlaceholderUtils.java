/*
 * Finds and substitutes ${name} placeholders in strings. Single-name methods compile a pattern
 * from the given name. getPlaceholders lists the names found. replacePatternByProps fills each
 * match from a Props, using group 1 as the key.
 */
package octopus.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class ConfigPlaceholderUtils {
	/**
	 * Matches ${name}; group 1 is the name, which is given as a pattern fragment in the
	 * single-name methods. The name is matched reluctantly, so it ends at the first '}'.
	 */
	private static final String dollarBracketStart = "\\$\\{(";
	private static final String dollarBracketEnd = ")\\}";
	private static final Pattern dollarBracketPattern = Pattern.compile(dollarBracketStart+"(\\S)+?"+dollarBracketEnd);
	
	public static boolean hasPlaceholder(String val) {
		return dollarBracketPattern.matcher(val).find();
	}
	
	/**
	 * placeholderName is put into the regex unescaped, so metacharacters act as pattern syntax.
	 * For example, "a.b" also matches ${axb}.
	 */
	public static boolean hasPlaceholder(String val, String placeholderName) {
		return getMatcher(val, placeholderName).find();
	}

  public static List<String> getPlaceholders(String val)
  {
    Matcher m = getMatcher(val);
    int start = 0;
    List<String> retVal = new LinkedList<>();
    // Each search starts at the previous match's end, so matches never overlap. For example,
    // "${A}-${B}" gives [A, B].
    while (m.find(start))
    {
      retVal.add(m.group(1));
      start = m.end();
    }
    return retVal;
  }
	
	/**
	 * Returns val unchanged when the placeholder is absent. The replacement is quoted, so '$' and
	 * backslashes in it stay literal.
	 */
	public static String replaceProperty(String val, String placeholderName, String replaceWith) {
		String retVal = val;
		if (hasPlaceholder(val, placeholderName)) {
			Matcher matcher =  getMatcher(val, placeholderName);
			retVal = matcher.replaceAll(Matcher.quoteReplacement(replaceWith));
		}
		return retVal;
	}

  public static String replacePatternByProps(String template, Props values)
  {
    return replacePatternByProps(template,values,dollarBracketPattern);
  }

  /**
   * Returns null if any argument is null. A custom pattern must capture the key in group 1.
   */
  public static String replacePatternByProps(String template, Props values, Pattern pattern)
  {
    if (template == null || values == null || pattern == null)
      return null;

    Matcher m = pattern.matcher(template);
    StringBuffer s = new StringBuffer();
    while (m.find())
    {
      // Null props values become the text "null". The value is quoted so appendReplacement
      // copies backslashes and '$' literally.
      m.appendReplacement(s,Matcher.quoteReplacement(String.valueOf(values.get(m.group(1)))));
    }
    return m.appendTail(s).toString();

  }
	
	private static Matcher getMatcher(String val, String placeholderName) {
		return Pattern.compile(dollarBracketStart+placeholderName+dollarBracketEnd).matcher(val);
	}
	
	private static Matcher getMatcher(String val) {
		return dollarBracketPattern.matcher(val);
	}

  /**
   * Sets up Global with a Struct, then prints one substitution whose value contains backslashes.
   */
  public static void main(String[] args)
  {
    Global.setPerThread(false);
    Global.setStruct(new Struct());
    System.out.println(replacePatternByProps("${ONE}",DynProps.createFromValues("ONE","c:\\octopus\\video")));
  }
}
