/*
 * Provides static text helpers: hashtag extraction through the Twitter text Extractor, and
 * character replacement driven by an XML table. applyTranslationTable parses the table, then for
 * each code element turns its hex uc attribute into one char and its ascii attribute into a
 * replacement string. The replacements are applied in table order to the running result.
 */
package octopus.utils.text;

import com.twitter.Extractor;

import java.util.LinkedHashSet;
import java.util.Set;

import octopus.utils.Utils;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TextUtils {

    static Extractor extractor = new Extractor();

    public static Set<String> getHashTags(String text) {
        Set<String> tags = new LinkedHashSet<>();
        for (String tag : extractor.extractHashtags(text)) {
            // A "#" is prepended to each extracted tag; the LinkedHashSet keeps first-seen order
            // and drops repeats.
            tags.add("#" + tag);
        }
        return tags;
    }


    public static String applyTranslationTable(String str, String table) {
        Element codes;
        try {
            codes = DocumentHelper.parseText(table).getRootElement();
        } catch (DocumentException e) {
            // A table that fails to parse leaves the input unchanged instead of throwing.
            return str;
        }
        char[] chars = new char[1];
        for (Element code : codes.elements("code")) {
            int ucCode = TextUtils.parseUcCode(code.attributeValue("uc"));
            // The char cast keeps only the low 16 bits, so a code above 0xFFFF wraps rather than
            // becoming a surrogate pair.
            chars[0] = (char) ucCode;
            String uc = new String(chars);
            // Each replace runs on the already updated string, so later entries also see text
            // produced by earlier ones.
            String ascii = TextUtils.getAsciiChars(TextUtils.parseAsciiCodes(code.attributeValue("ascii")));
            // Both the character and its replacement are taken literally.
            str = str.replace(uc, ascii);
        }
        return str;
    }

    /*
     *Converts String of hexadecimal digits into UC code
     */
    public static int parseUcCode(String code) throws NumberFormatException {
        return Utils.parseHex(code);
    }

    /*
     *Converts String of semi-colon separated codes into array of ascii codes
     */
    public static int[] parseAsciiCodes(String asciiCodes) throws NumberFormatException {
        // A missing or blank attribute gives an empty array, so that character is simply deleted.
        if (asciiCodes == null) return new int[0];
        asciiCodes = asciiCodes.trim();
        if (asciiCodes.isEmpty()) return new int[0];
        String codes[] = asciiCodes.split(";", 0);
        int asciiChars[] = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Each part must be a decimal integer, so "65;66" gives {65, 66}; split drops trailing
            // empties, so "65;" gives {65}, while "65;;66" throws NumberFormatException.
            asciiChars[i] = (char) Integer.valueOf(codes[i]).intValue();
        }
        return asciiChars;
    }

    public static String getAsciiChars(int[] asciiCodes) {
        char[] chars = new char[asciiCodes.length];
        for (int i = 0; i < asciiCodes.length; i++) {
            chars[i] = (char) asciiCodes[i];
        }
        return new String(chars);
    }
}
