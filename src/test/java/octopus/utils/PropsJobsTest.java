/*
 * Tests Props round trips. Values of many kinds are written with toXml and read back through
 * DynProps.createFromXml, and ClassProps copies fields in and out. The tests also cover a Props
 * that holds itself, prefix stripping in toHashMap, the self-check output of Props.main, and the
 * layout, cycle marking and size limits of PrettyPrinter. Global gets its settings once, before
 * any test of the class runs.
 */
package octopus.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import octopus.common.TimeCodeFormat;

class PropsJobsTest {

    /**
     * Runs once before any test of the class, so the Global settings below are in place for every
     * test.
     */
    @BeforeAll
    static void struct() {
        Global.setPerThread(false);
        Global.setStruct(new Struct());
    }

    /**
     * Field holder that ClassProps reads and fills. The final field keeps its initializer in every
     * instance, and only the other three fields are checked.
     */
    static class Bean {
        String name;
        int count;
        Long parentId;
        final String fixed = "f";
    }

    @Test
    void everyValueTypeSurvivesToXmlAndBack() throws Exception {
        // Holds a Long and a double, so numbers inside a nested Props are compared after the round
        // trip too.
        Props nested = DynProps.createFromValues("inner", 5L, "d", 1.5);
        // The keys cover strings with '<', '&' and ']]>', which XML text and CDATA must escape,
        // plus a Date, two enum constants, a list with a null element, a set, a nested Props, an
        // Option, a BigDecimal and a null value.
        Props p = DynProps.createFromValues(
                "str", "a < b & c ]]> d",
                "plain", "x]]>y",
                "int", 42,
                "bool", true,
                "date", new Date(123456789L),
                "enum", TimeCodeFormat.SMART,
                "enumBody", DateInterval.YESTERDAY,
                "list", Arrays.asList("a", 1, null),
                "set", new HashSet<>(Arrays.asList("s1", "s2")),
                "props", nested,
                "propsable", new Option<>("v", "text"),
                "object", new BigDecimal("3.25"),
                "null", null);
        String xml = p.toXml();
        Props back = DynProps.createFromXml(xml);
        // The written XML is the failure message, so a mismatch shows the document that was read
        // back.
        assertEquals(p, back, xml);
        assertEquals("a < b & c ]]> d", back.getString("str"));
        assertEquals(DateInterval.YESTERDAY, back.get("enumBody"));
        // A key whose value is null is still present after reading, not dropped.
        assertTrue(back.has("null"));
    }

    @Test
    void classPropsWritesFieldsAndCopiesThemBack() throws Exception {
        Bean bean = new Bean();
        bean.name = "n";
        bean.count = 3;
        bean.parentId = 9L;
        // The XML written from the bean's fields is read as a generic DynProps, so each field name
        // becomes a plain key.
        Props read = DynProps.createFromXml(new ClassProps(bean).toXml());
        assertEquals("n", read.getString("name"));
        assertEquals(3, read.getInt("count"));
        Bean copy = new Bean();
        // The string "7" must be converted into the int field by copyTo, as the check on
        // copy.count shows.
        read.set("count", "7");
        read.copyTo(new ClassProps(copy));
        assertEquals("n", copy.name);
        assertEquals(7, copy.count);
        // parentId was not touched in read, so its Long 9 must reach the Long field unchanged.
        assertEquals(Long.valueOf(9), copy.parentId);
    }

    @Test
    void mainPrintsCorrectForEveryCase() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The finally restores System.out even if main throws, so later tests print normally.
        System.setOut(new PrintStream(buf, true));
        try {
            Props.main(new String[0]);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            System.setOut(out);
        }
        // "\\R" matches any line break, so the count of 5 holds whatever separator main prints.
        String[] lines = buf.toString().trim().split("\\R");
        assertEquals(5, lines.length);
        for (String line : lines) {
            assertTrue(line.startsWith("correct=true"), line);
        }
    }

    @Test
    void propsHoldingItselfIsWrittenOnceAndPrefixIsPlainText() throws Exception {
        Props p = DynProps.createFromValues("a", 1);
        p.set("self", p);
        Props back = DynProps.createFromXml(p.toXml());
        assertEquals(1, back.getInt("a"));
        assertEquals(1, back.getProps("self").getInt("a"));
        // The inner copy has no "self" key: the self reference is written once and its inner
        // occurrence is cut off, so reading ends.
        assertNull(back.getProps("self").get("self"));

        Props q = DynProps.createFromValues("x+y", 1, "xxy", 2, "z", 3);
        // The prefix is literal. "x+y" loses "x+" and becomes "y", while "xxy" keeps its key; a
        // regex x+ would have matched "xx".
        Map<String, Object> map = q.toHashMap("x+", true);
        assertEquals(1, map.get("y"));
        assertEquals(2, map.get("xxy"));
        assertEquals(3, map.get("z"));
        assertEquals(3, map.size());
    }

    /**
     * Has an array, a list, a map, an enum and a field of its own type, so one print covers each
     * rendering.
     */
    static class Node {
        String name;
        int[] nums = { 1, 2 };
        List<Object> items = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap<>();
        TimeCodeFormat fmt = TimeCodeFormat.FULL;
        Node next;
    }

    @Test
    void prettyPrinterShowsFieldsStringsAndBreaksCycles() {
        Node a = new Node();
        a.name = "a";
        a.items.add("s");
        a.map.put("k", 5L);
        // The cycle makes the second visit of a print as "...=<cycle>" instead of recursing.
        a.next = a;
        String out = new PrettyPrinter().print(a);
        assertEquals("[Node name=\"a\", nums=[int[] [0]=\"1\", [1]=\"2\"], items=[ArrayList [0]=\"s\"], "
                + "map=[LinkedHashMap k=\"5\"], fmt=[TimeCodeFormat value=FULL], next=[Node ...=<cycle>]]", out);
        assertEquals("String[abc]", new PrettyPrinter().print("abc"));
        assertEquals("null", new PrettyPrinter().print(null));

        // A wide object breaks into indented lines, and the size limit stops expanding.
        a.name = "a very long name that does not fit on one line together with all the other fields of the node";
        String wide = new PrettyPrinter().print(a);
        // A line too wide for one row puts the class name first, then CRLF and two spaces before
        // each field.
        assertTrue(wide.startsWith("Node\r\n  name=\"a very"), wide);
        PrettyPrinter small = new PrettyPrinter();
        // With a limit of one object, the nested values are replaced by the "<too many objects>"
        // marker.
        small.setMaxTreeSize(1);
        assertTrue(small.print(a).contains("<too many objects>"));
        Node deep = new Node();
        // The chain holds 13 Nodes, deep enough that the printer stops a branch with "<branch is
        // too long>".
        for (int i = 0; i < 12; i++) {
            Node n = new Node();
            n.next = deep;
            deep = n;
        }
        assertTrue(new PrettyPrinter().print(deep).contains("<branch is too long>"));
    }
}
