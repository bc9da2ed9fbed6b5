/*
 * Tests two XML jobs. InitDataCleaner is expected to reorder every list in the system init data
 * and print it indented with tabs, both through its static method and through its main, which
 * works on files in the working folder. XmlUtils.filter is expected to strip from one tree what a
 * second tree already holds. XmlUtils.merge is expected to copy texts into a destination tree,
 * either from a source directly or as the change between a before and an after tree. Each test
 * parses its inputs fresh because filter and merge change the elements passed to them.
 */
package octopus.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import octopus.utils.XmlUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class XmlJobsTest {

    /**
     * Every list here is in the opposite order to the one CLEANED expects, all on one line with no
     * whitespace; under ASFields the field with no entityName comes last.
     */
    static final String INIT_DATA = "<SystemInitData>"
            + "<MainMenuItemTypes><item><name>b</name></item><item><name>a</name></item></MainMenuItemTypes>"
            + "<ASForms><form><name>F2</name><ASFormFields><f><label>z</label></f><f><name>m</name></f></ASFormFields></form>"
            + "<form><name>F1</name><ASFormFields/></form></ASForms>"
            + "<ASSources><s><name>S2</name><ASSourceFields><f><name>y</name></f><f><name>x</name></f></ASSourceFields></s>"
            + "<s><name>S1</name><ASSourceFields/></s></ASSources>"
            + "<ASSourceTypes><t><asClassName>B</asClassName></t><t><asClassName>A</asClassName></t></ASSourceTypes>"
            + "<ASFields><f><entityName>story</entityName><name>b</name></f><f><entityName>story</entityName><name>a</name></f>"
            + "<f><name>z</name></f></ASFields></SystemInitData>";

    /**
     * The expected output starts with a newline, indents one tab per level and ends with a
     * newline. The lists come out as items a, b; forms F1, F2; sources S1, S2; source types A, B;
     * and the name-less ASFields entry z before the two story fields a and b.
     */
    static final String CLEANED = "\n<SystemInitData>\n"
            + "\t<MainMenuItemTypes>\n\t\t<item>\n\t\t\t<name>a</name>\n\t\t</item>\n\t\t<item>\n\t\t\t<name>b</name>\n\t\t</item>\n\t</MainMenuItemTypes>\n"
            + "\t<ASForms>\n\t\t<form>\n\t\t\t<name>F1</name>\n\t\t\t<ASFormFields/>\n\t\t</form>\n"
            + "\t\t<form>\n\t\t\t<name>F2</name>\n\t\t\t<ASFormFields>\n\t\t\t\t<f>\n\t\t\t\t\t<name>m</name>\n\t\t\t\t</f>\n"
            + "\t\t\t\t<f>\n\t\t\t\t\t<label>z</label>\n\t\t\t\t</f>\n\t\t\t</ASFormFields>\n\t\t</form>\n\t</ASForms>\n"
            + "\t<ASSources>\n\t\t<s>\n\t\t\t<name>S1</name>\n\t\t\t<ASSourceFields/>\n\t\t</s>\n"
            + "\t\t<s>\n\t\t\t<name>S2</name>\n\t\t\t<ASSourceFields>\n\t\t\t\t<f>\n\t\t\t\t\t<name>x</name>\n\t\t\t\t</f>\n"
            + "\t\t\t\t<f>\n\t\t\t\t\t<name>y</name>\n\t\t\t\t</f>\n\t\t\t</ASSourceFields>\n\t\t</s>\n\t</ASSources>\n"
            + "\t<ASSourceTypes>\n\t\t<t>\n\t\t\t<asClassName>A</asClassName>\n\t\t</t>\n\t\t<t>\n\t\t\t<asClassName>B</asClassName>\n\t\t</t>\n\t</ASSourceTypes>\n"
            + "\t<ASFields>\n\t\t<f>\n\t\t\t<name>z</name>\n\t\t</f>\n"
            + "\t\t<f>\n\t\t\t<entityName>story</entityName>\n\t\t\t<name>a</name>\n\t\t</f>\n"
            + "\t\t<f>\n\t\t\t<entityName>story</entityName>\n\t\t\t<name>b</name>\n\t\t</f>\n\t</ASFields>\n"
            + "</SystemInitData>\n";

    @Test
    public void cleansInitData(@TempDir Path dir) throws Exception {
        // The static method must give exactly the same text that main later writes to the file.
        assertEquals(CLEANED, InitDataCleaner.cleanInitDataXml(INIT_DATA));
        // main works on the files in the working folder
        Files.write(dir.resolve("SystemInitData.xml"), INIT_DATA.getBytes(StandardCharsets.UTF_8));
        // The child JVM reuses this JVM's java binary and class path. Its working directory is the
        // temp folder, where main finds SystemInitData.xml, and its stderr is merged into stdout
        // so failures show in the assertion message.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), InitDataCleaner.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child can't stall on a full pipe
        // while the test waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        // main leaves its result beside the input, in a file with "-fixed" appended to the name.
        assertEquals(CLEANED, new String(Files.readAllBytes(dir.resolve("SystemInitData.xml-fixed")), StandardCharsets.UTF_8));
    }

    /**
     * Gives the root element, so a test can compare it with asXML.
     */
    static Element parse(String xml) throws Exception {
        return DocumentHelper.parseText(xml).getRootElement();
    }

    @Test
    public void mergesAndFilters() throws Exception {
        // filter drops from "after" what "before" already holds, and tells whether all matched
        Element before = parse("<cg><line>1</line><line>1</line><x><y>22</y></x></cg>");
        // The first line of each tree and x/y 22 match; the second line (1 against 2) and the new
        // z do not.
        Element after = parse("<cg><line>1</line><line>2</line><x><y>22</y><z>1</z></x></cg>");
        // The result is false because something in after had no match. The matched nodes are
        // removed from after, and before is left as it was.
        assertFalse(XmlUtils.filter(before, after));
        assertEquals("<cg><line>1</line><line>2</line><x><z>1</z></x></cg>", after.asXML());
        assertEquals("<cg><line>1</line><line>1</line><x><y>22</y></x></cg>", before.asXML());
        Element same = parse("<cg><line>1</line><line>1</line><x><y>22</y></x></cg>");
        // When every node matches, filter returns true and leaves the after element with no
        // content.
        assertTrue(XmlUtils.filter(parse("<cg><line>1</line><line>1</line><x><y>22</y></x></cg>"), same));
        assertFalse(same.hasContent());
        // an element with neither text nor child elements counts as a difference and stays
        Element pi = parse("<cg><a><?p x?></a></cg>");
        // An element holding only a processing instruction is neither matched nor removed.
        assertFalse(XmlUtils.filter(parse("<cg><a><?p x?></a></cg>"), pi));
        assertEquals("<cg><a><?p x?></a></cg>", pi.asXML());

        // merge writes the source's texts into the destination, creating missing paths
        Element dest = parse("<studio><label>GGG</label><clip><in>5</in></clip></studio>");
        // in is overwritten (5 becomes 1) and stays where it was, the missing objectid and out are
        // appended after it, and label, which the source lacks, is kept.
        XmlUtils.merge(parse("<studio><clip><objectid/><in>1</in><out>2</out></clip></studio>"), dest);
        assertEquals("<studio><label>GGG</label><clip><in>1</in><objectid/><out>2</out></clip></studio>", dest.asXML());

        // three-way merge: only what changed from before to after reaches dest, so dest's own
        // change of y stays
        dest = parse("<cg><line>1</line><x><y>99</y></x><k>keep</k></cg>");
        Element afterEdit = parse("<cg><line>2</line><x><y>22</y></x></cg>");
        // line changed from 1 to 2, so dest gets 2. y stayed at 22 from before to after, so dest
        // keeps its own 99, and k, found only in dest, also stays. afterEdit itself is not
        // modified.
        XmlUtils.merge(parse("<cg><line>1</line><x><y>22</y></x></cg>"), afterEdit, dest);
        assertEquals("<cg><line>2</line><x><y>99</y></x><k>keep</k></cg>", dest.asXML());
        assertEquals("<cg><line>2</line><x><y>22</y></x></cg>", afterEdit.asXML());
        XmlUtils.merge(parse("<cg><line>1</line></cg>"), parse("<cg><line>1</line></cg>"), dest);
        assertEquals("<cg><line>2</line><x><y>99</y></x><k>keep</k></cg>", dest.asXML());
        // nothing changed in indented XML: dest stays as it is
        dest = parse("<cg>\n <line>2</line>\n <k/>\n</cg>");
        // Whitespace-only text between elements is not treated as a change.
        XmlUtils.merge(parse("<cg>\n <line>1</line>\n</cg>"), parse("<cg>\n <line>1</line>\n</cg>"), dest);
        assertEquals("<cg>\n <line>2</line>\n <k/>\n</cg>", dest.asXML());

        // a text-only root takes the source's text
        dest = parse("<cg>old</cg>");
        XmlUtils.merge(parse("<cg>new</cg>"), dest);
        assertEquals("<cg>new</cg>", dest.asXML());

        // repeated siblings are replaced as a group
        dest = parse("<cg><line>a</line><line>b</line><line>c</line><k/></cg>");
        // The three line elements are replaced by the source's two, in the place they held, ahead
        // of k.
        XmlUtils.merge(parse("<cg><line>x</line><line>y</line></cg>"), dest);
        assertEquals("<cg><line>x</line><line>y</line><k/></cg>", dest.asXML());
    }

    @Test
    public void xmlUtilsMainPrintsExample() {
        // System.out is swapped for a buffer so main's printing can be checked. The finally block
        // puts it back even when main throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            XmlUtils.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        String text = out.toString();
        // Only these two fragments are checked, so the rest of what main prints is not fixed by
        // the test.
        assertTrue(text.contains("AFTER: <cg><line>1</line><line>2</line><x><z>1</z></x></cg>"), text);
        assertTrue(text.contains("TARGET: <studio><label>GGG</label><elid>16</elid><objectid>308370445</objectid><content/>"
                + "<clip><objectid/><in>1</in><out>2</out></clip></studio>"), text);
    }
}
