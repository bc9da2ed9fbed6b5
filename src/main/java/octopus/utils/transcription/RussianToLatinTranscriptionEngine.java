/*
 * Transliterates Cyrillic text to Latin one char at a time through a static char-to-string table,
 * and copies unmapped chars unchanged. Two rules look at the following char: a hard sign is kept
 * only before another Cyrillic-block char, and ц gets an extra z unless the next char maps to a
 * single letter i, e, y or j. main runs the engine on a file.
 */
package octopus.utils.transcription;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import octopus.utils.Utils;

public class RussianToLatinTranscriptionEngine implements Transcription {


   @Override
   public String transcribe(String s) {
      // Null input is returned as null.
      if (s == null) {
         return s;
      }
      StringBuilder sb = new StringBuilder(s.length());
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         char c = chars[i];
         String r = table.get(c);
         if (r == null) {
            sb.append(c);
         } else {
            // The hard sign is dropped at the end of the text or before any char outside
            // U+0400..U+04FF, so "съ " gives "s " while "съе" gives "s\"e".
            if (c == 'Ъ' || c == 'ъ') {
               if (i == chars.length - 1) break;
               char n = chars[i + 1];
               if (n < 0x0400 || n > 0x04ff) continue;
            }

            sb.append(r);
            // After ц, a z is added when the next char maps to one Latin letter other than i, e, y
            // or j: "ца" gives "cza" and "ци" gives "ci". "цы" gives "cy'" because "y'" has two
            // chars. At the end of the text, or before an unmapped char, no z is added.
            if ((c == 'Ц' || c == 'ц') && (i < chars.length - 1)) {
               char n = chars[i + 1];
               String ns = table.get(n);
               if (ns != null && ns.length() == 1) {
                  // Lowering the case lets capital letters such as И suppress the z as well.
                  char x = Character.toLowerCase(ns.charAt(0));
                  if (x != 'i' && x != 'e' && x != 'y' && x != 'j') {
                     sb.append("z");
                  }
               }
            }
         }
      }
      return sb.toString();
   }

   /**
    * Reads russian.txt and prints its transcription; an IOException is only printed.
    */
   public static void main(String[] args) {
      try {
         String s = Utils.readFile("russian.txt", null);
         System.out.println(Transcription.TranscriptionEngine.RUSSIAN_TO_LATIN.getInst().transcribe(s));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Capitals keep their case in the Latin form; the hard and soft signs map to quote marks.
    */
   static Map<Character, String> table = new Hashtable<>();

   static {
      // Keys are exact chars, so lookups are case-sensitive; the table also covers І/і and Ў/ў.
      table.put('А', "A");
      table.put('а', "a");
      table.put('Б', "B");
      table.put('б', "b");
      table.put('В', "V");
      table.put('в', "v");
      table.put('Г', "G");
      table.put('г', "g");
      table.put('Д', "D");
      table.put('д', "d");
      table.put('Е', "E");
      table.put('е', "e");
      table.put('Ё', "Yo");
      table.put('ё', "yo");
      table.put('Ж', "Zh");
      table.put('ж', "zh");
      table.put('З', "Z");
      table.put('з', "z");
      table.put('И', "I");
      table.put('и', "i");
      table.put('Й', "J");
      table.put('й', "j");
      table.put('К', "K");
      table.put('к', "k");
      table.put('Л', "L");
      table.put('л', "l");
      table.put('М', "M");
      table.put('м', "m");
      table.put('Н', "N");
      table.put('н', "n");
      table.put('О', "O");
      table.put('о', "o");
      table.put('П', "P");
      table.put('п', "p");
      table.put('Р', "R");
      table.put('р', "r");
      table.put('С', "S");
      table.put('с', "s");
      table.put('Т', "T");
      table.put('т', "t");
      table.put('У', "U");
      table.put('у', "u");
      table.put('Ф', "F");
      table.put('ф', "f");
      table.put('Х', "Kh");
      table.put('х', "kh");
      // Only the single letter c is mapped here; the z that can follow comes from transcribe.
      table.put('Ц', "C");
      table.put('ц', "c");
      table.put('Ч', "Ch");
      table.put('ч', "ch");
      table.put('Ъ', "\"");
      table.put('ъ', "\"");
      table.put('Ы', "Y'");
      table.put('ы', "y'");
      table.put('Ь', "'");
      table.put('ь', "'");
      table.put('Э', "E'");
      table.put('э', "e'");
      table.put('Ш', "Sh");
      table.put('ш', "sh");
      table.put('Щ', "Shh");
      table.put('щ', "shh");
      table.put('Ю', "Yu");
      table.put('ю', "yu");
      table.put('Я', "Ya");
      table.put('я', "ya");
      table.put('І', "I");
      table.put('і', "i");
      table.put('Ў', "U");
      table.put('ў', "u");
   }
}
