/*
 * Drives a HugeString with a fixed-seed stream of random appends, deletes, substrings and
 * searches, and compares each result with a StringBuilder doing the same work. It also counts the
 * HugeStringSwap-*.swp files in the working directory to show that parts were written to disk, and
 * that cleanUp removes them again. Swap files are deleted after each test so counts do not carry
 * over between tests.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HugeStringTest {

    /**
     * listFiles returns null if the directory cannot be read, and that case counts as 0.
     */
    private static int swapFiles() {
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("HugeStringSwap-") && name.endsWith(".swp"));
        return files == null ? 0 : files.length;
    }

    @AfterEach
    void deleteSwapFiles() {
        HugeString.deleteSwapFiles();
    }

    @Test
    void editsMatchStringBuilderWhilePartsAreSwappedToDisk() {
        // The fixed seed makes the run repeatable, so an "op N" failure can be reproduced exactly.
        Random random = new Random(4);
        HugeString hs = new HugeString(5, 40);
        StringBuilder sb = new StringBuilder();
        int maxFiles = 0;
        for (int op = 0; op < 3000; op++) {
            int len = sb.length();
            int kind = random.nextInt(4);
            // The test appends until the text reaches 10 characters, so the later bounds such as
            // len - 2 stay positive. Using only the letters a to c makes search hits likely.
            if (kind == 0 || len < 10) {
                StringBuilder add = new StringBuilder();
                for (int i = random.nextInt(8); i > 0; i--) {
                    add.append((char) ('a' + random.nextInt(3)));
                }
                hs.append(add.toString());
                sb.append(add);
            } else if (kind == 1) {
                int start = random.nextInt(len);
                // count runs from 1 to min(12, len - start), so a delete never runs past the end.
                // HugeString takes a count where StringBuilder takes an end index.
                int count = 1 + random.nextInt(Math.min(12, len - start));
                hs.delete(start, count);
                sb.delete(start, start + count);
            } else if (kind == 2) {
                int start = random.nextInt(len);
                // end falls anywhere from start to len, so empty substrings are tested too.
                int end = start + random.nextInt(len - start + 1);
                assertEquals(sb.substring(start, end), hs.substring(start, end), "op " + op);
            } else {
                int from = random.nextInt(len);
                // at is at most len - 3, so a pattern of one or two characters stays inside the
                // text. "abcab" may not occur at all and then must give -1.
                int at = random.nextInt(len - 2);
                String wanted = random.nextBoolean() ? sb.substring(at, at + 1 + random.nextInt(2)) : "abcab";
                assertEquals(sb.indexOf(wanted, from), hs.indexOf(wanted, from), "op " + op + " " + wanted + " from " + from);
            }
            assertEquals(sb.length(), hs.length(), "op " + op);
            maxFiles = Math.max(maxFiles, swapFiles());
        }
        assertEquals(sb.toString(), hs.toString());
        assertEquals(-1, hs.indexOf("x"));
        // More than three swap files existing at once shows that parts really went to disk.
        assertTrue(maxFiles > 3, "parts were swapped: " + maxFiles);
        hs.cleanUp();
        assertEquals(0, swapFiles());
    }

    @Test
    void appendsACharRange() {
        HugeString hs = new HugeString(5, 40);
        // The third argument is an end index: indices 2 to 6 give "cdefg".
        hs.append("abcdefgh".toCharArray(), 2, 7);
        assertEquals("cdefg", hs.toString());
    }

    @Test
    void mainRuns() {
        // Running main with no arguments leaves swap files behind, and the AfterEach method
        // deletes them.
        HugeString.main(new String[0]);
        assertTrue(swapFiles() > 0);
    }
}
