package octopus.utils.enps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import octopus.common.StoryElementType;
import octopus.common.StoryType;
import octopus.utils.Global;
import octopus.utils.Pair;
import octopus.utils.TimingStandard;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ParsersJobsTest {

    @BeforeAll
    static void setUp() {
        Global.setTS(TimingStandard.getTS("PAL"));
    }

    static final String ENPS_XML = "<ENPSObject><ENPSTitle>Evening news</ENPSTitle>"
            + "<ENPSText>Hello~C13~~C10~World~C9~!</ENPSText>"
            + "<ENPSObjectProperties><Name>Pizza&#160;place </Name><Type>10</Type><Sequence>a~C16~b~C16~c</Sequence>"
            + "<StartTime>20200101120000</StartTime><RundownDuration>1:30</RundownDuration><Notes>x~C13~~C10~y</Notes>"
            + "</ENPSObjectProperties>"
            + "<ENPSObject><ENPSTitle>Inline</ENPSTitle><ENPSText>&lt;body&gt;Hi&lt;br /&gt;there&#44; you&lt;/body&gt;</ENPSText>"
            + "<ENPSObjectProperties><Name>In</Name></ENPSObjectProperties></ENPSObject>"
            + "</ENPSObject>";

    @Test
    public void readsEnpsXml() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        try {
            EnpsParser p = new EnpsParser(ENPS_XML);
            assertTrue(p.isXmlFormat());
            assertEquals("Evening news", p.getRundownTitle());
            assertEquals("Hello\r\nWorld\t!", p.getText());
            assertEquals("Pizza place", p.getName());
            assertEquals("x\r\ny", p.getFieldText("Notes"));
            assertEquals("Evening news", p.getFields().get("ENPSTitle"));
            assertArrayEquals(new String[] {"a", "b", "c"}, p.getSequence());
            assertTrue(p.isRundown());
            assertTrue(p.isGrid());
            assertFalse(p.isContact());
            assertEquals(2250, p.getRundownDuration());
            // the local reading is shifted by the zone's raw offset, so the text reads as UTC
            assertEquals(Instant.parse("2020-01-01T12:00:00Z"), p.getRundownStartTime().toInstant());
            assertTrue(p.hasInlineStories());
            EnpsParser inline = p.getInlineStories().get(0);
            assertEquals("Inline", inline.getTitle());
            assertEquals("Hi\nthere, you", inline.getText());
            assertFalse(inline.isRundown());
            assertNull(inline.getRundownTitle());
        } finally {
            TimeZone.setDefault(saved);
        }
        assertThrows(EnpsParser.InvalidFormatException.class, () -> new EnpsParser("<ENPSObject/>"));
        assertThrows(EnpsParser.InvalidFormatException.class, () -> new EnpsParser("<ENPSObject>"));
    }

    @Test
    public void readsEnpsBinaryForm() throws Exception {
        String fields = "\u000ezName_Pizza place\u000ezType_11\u000ezSequence_a\u0010b\u000ezGUID_g-z1";
        EnpsParser p = new EnpsParser("Story\n\u0005Body text\u0005" + fields);
        assertFalse(p.isXmlFormat());
        assertEquals("Story", p.getTitle());
        assertEquals("Body text", p.getText());
        assertEquals("Pizza place", p.getName());
        assertEquals("g-z1", p.getGuid());
        assertTrue(p.isContact());
        assertArrayEquals(new String[] {"a", "b"}, p.getSequence());
        assertEquals("Story", p.getFields().get("ENPSTitle"));
        assertFalse(p.hasInlineStories());

        // a compound story holds further stories after each delimiter; the last one loses its
        // final character, the record end
        String compound = "Outer\n\u0005outer\u0005\u000ezName_Outer\u000ezCompoundStorage_1<zDelimCS>"
                + "One\n\u0005t1\u0005\u000ezName_First<zDelimCS>Two\n\u0005t2\u0005\u000ezName_Second\n";
        EnpsParser outer = new EnpsParser(compound);
        assertEquals("Outer", outer.getName());
        assertNull(outer.getField("CompoundStorage"));
        List<EnpsParser> inline = outer.getInlineStories();
        assertEquals(2, inline.size());
        assertEquals("First", inline.get(0).getName());
        assertEquals("t2", inline.get(1).getText());
        assertEquals("Second", inline.get(1).getName());

        assertThrows(EnpsParser.InvalidFormatException.class, () -> new EnpsParser("no markers"));
    }

    static final String NSML = "<nsml version=\"-//AVID//DTD NSML 1.0//EN\">\n<fields>\n<f id=title>Fire downtown</f>\n"
            + "<f id=octopus-skip>1</f>\n<f id=octopus-type>BREAK</f>\n<f id=total-time>90</f>\n"
            + "<f id=modify-date>1600000000</f>\n<f id=Page-Number>A1</f>\n</fields>\n<body>\n"
            + "<p>Intro text &amp; more&#33;</p>\n<p><pi>(CAM 1)</pi></p>\n<p>Anchor reads <b>this</b> line</p>\n"
            + "<p><pi>VO</pi> <a idref=0> voice <a idref=1> text</p>\n<p><cc>closed caption</cc></p>\n"
            + "<p><pi>SOT</pi></p>\n<p><a idref=0>sot words <pi>count not</pi></p>\n</body>\n"
            + "<aeset>\n<ae id=0><mc><ap>CLIP-42</ap></mc></ae>\n<ae id=1><ap>Note asset</ap></ae>\n"
            + "<ae id=x><mc><ap>CLIP-7</ap></mc></ae>\n</aeset>\n</nsml>";

    static NsmlParser.ContentCallback callback(final boolean skipTextBefore, final Long storyObjectId) {
        return new NsmlParser.ContentCallback() {
            @Override
            public boolean isSkipTextBeforeFirstElement() {
                return skipTextBefore;
            }

            @Override
            public Pair<StoryElementType, String> getElementInfo(String name) {
                if (name == null) {
                    return new Pair<>(StoryElementType.STUDIO, "STORY");
                }
                if (name.equals("CAM 1")) {
                    return new Pair<>(StoryElementType.STUDIO, name);
                }
                return name.equals("VO") || name.equals("SOT") ? new Pair<>(StoryElementType.VIDEO, name) : null;
            }

            @Override
            public Long getObjectId(String identifier) {
                return identifier.startsWith("CLIP-") ? Long.valueOf(identifier.substring(5)) : null;
            }

            @Override
            public Long getObjectId() {
                return storyObjectId;
            }
        };
    }

    static String texts(Element element) {
        StringBuilder sb = new StringBuilder();
        for (Element part : element.element("content").elements()) {
            sb.append(part.getName()).append(part.attributeCount() > 0 ? "[" + part.attribute(0).getName() + "]" : "")
                    .append(':').append(part.getText().replace("\n", "|")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void readsNsmlStory() throws Exception {
        NsmlParser p = new NsmlParser(NSML);
        assertEquals("Fire downtown", p.getTitle());
        assertTrue(p.isSkipped());
        assertEquals(StoryType.BREAK, p.getType());
        assertEquals(90000, p.getTotalTime());
        assertEquals(1600000000000L, p.getModifiedDate().getTime());
        assertEquals("A1", p.getPageNo());
        assertEquals(StoryType.STORY, new NsmlParser("<nsml><body></body></nsml>").getType());
        assertThrows(RuntimeException.class, () -> new NsmlParser("<f id=octopus-type>NEWS</f>").getType());

        Document doc = p.getContent(callback(false, 77L));
        Element script = doc.getRootElement();
        assertEquals("6", script.elementText("version"));
        List<Element> elements = script.element("body").elements();
        assertEquals(4, elements.size());
        String[][] expected = {{"studio", "STORY", "1"}, {"studio", "CAM 1", "2"}, {"video", "VO", "3"}, {"video", "SOT", "4"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], elements.get(i).getName());
            assertEquals(expected[i][1], elements.get(i).elementText("label"));
            assertEquals(expected[i][2], elements.get(i).elementText("elid"));
        }
        assertEquals("text:Intro text & more!|", texts(elements.get(0)));
        assertEquals("text:Anchor reads  text[bold]:this text: line|", texts(elements.get(1)));
        // the story's object goes to the first MOS element only
        assertEquals("77", elements.get(2).element("clip").elementText("objectid"));
        assertNull(elements.get(3).element("clip"));
        // machine control assets become MOS commands numbered from 1, others notes; closed
        // captions and producer instructions are marked
        assertEquals("mos: note:Note asset text:  voice  text| text[ignore]:((closed caption)) text:|", texts(elements.get(2)));
        Element mos = elements.get(2).element("content").element("mos");
        assertEquals("1", mos.elementText("cmdid"));
        assertEquals("", mos.element("cmdid").getNamespaceURI());
        assertEquals("42", mos.elementText("objectid"));
        assertEquals("mos: text:sot words  text[dont-count]:<<count not>> text:|", texts(elements.get(3)));
        assertEquals("2", elements.get(3).element("content").element("mos").elementText("cmdid"));

        // skipping the text before the first element: it becomes a note of that element, and a
        // story object not used by any MOS element gets a VIDEO element of its own
        doc = new NsmlParser("<nsml><body><p>Intro</p><p><pi>CAM 1</pi></p><p>Hi</p></body></nsml>")
                .getContent(callback(true, 5L));
        elements = doc.getRootElement().element("body").elements();
        assertEquals(2, elements.size());
        assertEquals("CAM 1", elements.get(0).elementText("label"));
        assertEquals("note:Intro text:Hi|", texts(elements.get(0)));
        assertEquals("VIDEO", elements.get(1).elementText("label"));
        assertEquals("5", elements.get(1).element("clip").elementText("objectid"));
    }

    @Test
    public void readsDeepArchiveShow() throws Exception {
        DeepArchiveParser p = new DeepArchiveParser("<show><showId>5</showId><title> Morning </title>"
                + "<scheduledStart>2020-01-02T06:30:00</scheduledStart>"
                + "<slugs><slug><name>a</name></slug><slug><name>b</name></slug></slugs></show>");
        assertTrue(p.isRundown());
        assertEquals("Morning", p.getRundownTitle());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 06:30"), p.getRundownStartTime());
        assertEquals(List.of("<slug><name>a</name></slug>", "<slug><name>b</name></slug>"), p.getSlugs());

        DeepArchiveParser bare = new DeepArchiveParser("<show><scheduledStart>soon</scheduledStart></show>");
        assertFalse(bare.isRundown());
        assertNull(bare.getRundownTitle());
        assertNull(bare.getRundownStartTime());
        assertTrue(bare.getSlugs().isEmpty());
    }
}
