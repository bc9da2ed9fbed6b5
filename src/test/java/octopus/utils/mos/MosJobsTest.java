/*
 * Exercises MOS object parsing and the Mosart template helpers against fixed XML strings and
 * device property sets built by dev(). Each test builds a MosObjXml from XML or TEMPLATE_XML with
 * an object id, device properties and an optional logger. It then checks the parsed values,
 * extracted text, durations, the lowres list, the save and fill scripts, or the MosUtils value
 * parsers. The Global struct and PAL timing standard are set once and shared by all tests; the one
 * test that swaps Global.scriptingEngine restores it in a finally block. Log output is read
 * through Collected, which polls because records arrive on the log writer thread.
 */
package octopus.utils.mos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.LogRecord;

import octopus.utils.DynProps;
import octopus.utils.Global;
import octopus.utils.Props;
import octopus.utils.Struct;
import octopus.utils.TimingStandard;
import octopus.utils.logger2.LogAppender;
import octopus.utils.logger2.LogFormatter;
import octopus.utils.logger2.Logger;
import octopus.utils.mos.MosartUtils.MosartTemplate;
import octopus.utils.mos.MosartUtils.MosartTemplates;
import octopus.utils.mos.MosartUtils.MosartTransition;
import octopus.utils.mos.MosartUtils.MosartVariant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class MosJobsTest {

    /**
     * Two external metadata blocks that are appended to XML. The EXTRA payload supplies in and out
     * addresses, device, primary flag, crit2, author and warranty. The EBEP payload supplies named
     * values, one of them with an apostrophe in its name. durationRules strips this whole string
     * out to get an object with no in or out address.
     */
    static final String EXTRA = "<mosExternalMetadata><mosSchema>octopus://OBJECT/EXTRA</mosSchema><mosPayload>"
            + "<octext_payloadObjectExtra><objInAddr>100</objInAddr><objOutAddr>301</objOutAddr><objDevice>AIR1</objDevice>"
            + "<objIsPrimary>1</objIsPrimary><objCrit2><critSysName>sport</critSysName></objCrit2>"
            + "<objAuthor><userLongName>Jane Doe</userLongName></objAuthor><objWarranty>2021-01-01T00:00:00Z</objWarranty>"
            + "</octext_payloadObjectExtra></mosPayload></mosExternalMetadata>"
            + "<mosExternalMetadata><mosSchema>octopus://OBJECT/EBEP</mosSchema><mosPayload><octext_payloadObjectEbEP>"
            + "<ebepDescr><ebepName>a'b</ebepName><ebepValue>1</ebepValue></ebepDescr>"
            + "<ebepDescr><ebepName>rating</ebepName><ebepValue>PG</ebepValue></ebepDescr>"
            + "</octext_payloadObjectEbEP></mosPayload></mosExternalMetadata>";

    /**
     * Full MOS object used by most tests. Besides the core fields it holds a path and two proxy
     * paths, one of them with an unknown tech description. It also has a custom field obj.col7, a
     * LOWRES block, and an ext payload. That payload has a Title object whose text carries escaped
     * CR/LF entities and a tag list in which Hello appears twice.
     */
    static final String XML = "<mos><mosID>vid.mos</mosID><mosObj>"
            + "<objID>OBJ1</objID><objSlug>Pizza</objSlug><objGroup>NEWS</objGroup><objType>VIDEO</objType>"
            + "<objTB>25</objTB><objDur>500</objDur><objAir>NOT READY</objAir><octext_JobID>J7</octext_JobID>"
            + "<changed>2020-05-01T10:00:00Z</changed>"
            + "<objPaths><objPath techDescription=\"HR\">clips/a.mov</objPath>"
            + "<objProxyPath techDescription=\"SM_JPG 320x180\">a.jpg</objProxyPath>"
            + "<objProxyPath techDescription=\"UNKNOWN\">x.bin</objProxyPath></objPaths>"
            + EXTRA
            + "<mosExternalMetadata><mosSchema>octopus://OBJECT/CustomFields</mosSchema><mosPayload>"
            + "<field name=\"obj.col7\">seven</field></mosPayload></mosExternalMetadata>"
            + "<mosExternalMetadata><mosSchema>octopus://OBJECT/LOWRES</mosSchema><mosPayload><octext_payloadObjectLowres>"
            + "<lowresDescr><lrFile>k.wmv</lrFile><lrType>VIDEO</lrType><lrFormat>WMV</lrFormat><lrAddr>21</lrAddr></lowresDescr>"
            + "</octext_payloadObjectLowres></mosPayload></mosExternalMetadata>"
            + "<mosExternalMetadata><mosSchema>ext</mosSchema><mosPayload>"
            + "<objects><o><name>Title</name><properties><property name=\"Text\"><value>Line1&amp;#13;&amp;#10;Line2</value>"
            + "</property></properties></o></objects>"
            + "<tags><tag><type>TEXT</type><data>Hello</data></tag><tag><type>TEXT</type><data>Hello</data></tag>"
            + "<tag><type>TEXT</type><data>World</data></tag></tags></mosPayload></mosExternalMetadata>"
            + "</mosObj></mos>";

    /**
     * Mosart template object in the TEMPLATES group. Its CAMERA type has two variants whose fields
     * partly overlap: cam is in both, old and new are each in one. Only the first variant has
     * transitions, two of them. CAMERA also has a cams key list, and there is an empty VO type.
     */
    static final String TEMPLATE_XML = "<mos><mosID>mosart</mosID><mosObj><objID>T1</objID><objSlug>CAM</objSlug>"
            + "<objGroup>TEMPLATES</objGroup><mosExternalMetadata><mosPayload><mosarttemplate>"
            + "<type name=\"CAMERA\" category=\"studio\"><variants>"
            + "<variant name=\"1\"><fields><field name=\"cam\" value=\"1\" fieldtype=\"LIST\"/><field name=\"old\" value=\"x\"/></fields>"
            + "<transitions><transition name=\"cut\"><field name=\"rate\" value=\"0\"/></transition>"
            + "<transition name=\"mix\"><field name=\"rate\" value=\"12\"/></transition></transitions></variant>"
            + "<variant name=\"2\"><fields><field name=\"cam\" value=\"2\" keylist=\"cams\"/><field name=\"new\" value=\"n\"/></fields></variant>"
            + "</variants><keys name=\"cams\"><k>1</k><k>2</k></keys></type>"
            + "<type name=\"VO\"/></mosarttemplate></mosPayload></mosExternalMetadata></mosObj></mos>";

    @BeforeAll
    static void setUp() {
        // BeforeAll runs once, so every test in the class shares this Struct and the PAL timing
        // standard.
        Global.setStruct(new Struct());
        Global.setTS(TimingStandard.getTS("PAL"));
    }

    /**
     * Builds device properties with fixed defaults: durations not in frames, exclusive out point,
     * no default objAir, JPG as lowres pattern and JOB_ID as readable id. It then applies extra as
     * name/value pairs, so a pair can override a default, as durationRules does with
     * outIsInclusive.
     */
    static Props dev(Object... extra) {
        Props dev = DynProps.createFromValues("durIsInFrames", false, "outIsInclusive", false, "defaultObjAir", false,
                "JPGLowresPatterns", "JPG", "mosObjectReadableId", "JOB_ID");
        // Steps by two, so an odd count of extra arguments reads one past the end and throws
        // ArrayIndexOutOfBoundsException; a non-String name throws ClassCastException.
        for (int i = 0; i < extra.length; i += 2) {
            dev.set((String) extra[i], extra[i + 1]);
        }
        return dev;
    }

    /** A logger whose records are collected; the log writer thread delivers them a little later. */
    static class Collected implements LogAppender {
        /**
         * A synchronized list, because publish runs on the log writer thread while the test thread
         * reads. Iterating it still needs the explicit lock taken in waitFor.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        final Logger logger;

        /**
         * Registers itself on the named logger, so each test passes its own logger name to keep
         * its records apart from those of other tests.
         */
        Collected(String name) {
            logger = Logger.getLogger(name);
            logger.addApender(this);
        }

        /**
         * Polls up to 100 times with 50 ms sleeps, about five seconds. It returns true as soon as
         * any collected message contains text, and false if none ever does. The lock is released
         * before each sleep so publish can add records meanwhile.
         */
        boolean waitFor(String text) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                synchronized (messages) {
                    for (String msg : messages) {
                        if (msg.contains(text)) {
                            return true;
                        }
                    }
                }
                Thread.sleep(50);
            }
            return false;
        }

        @Override
        public void publish(LogRecord rec) {
            // Appends the thrown exception's toString after the message, so tests can search for
            // an exception class name such as NullPointerException as well as for message text.
            messages.add(rec.getMessage() + " " + (rec.getThrown() == null ? "" : rec.getThrown().toString()));
        }

        @Override
        public void setFormatter(LogFormatter formatter) {
        }

        @Override
        public String getCurrentLogFilename() {
            // No file stands behind this appender, so there is no name to report.
            return null;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws IOException {
        }
    }

    @Test
    public void readsMosObject() {
        // automaticKeyframePattern adds a keyframe lowres with ${objId} replaced by OBJ1, and
        // ROSS_XPRESSION selects how getExtracted reads the ext payload.
        MosObjXml obj = new MosObjXml(XML, 5L, dev("automaticKeyframePattern", "http://k/${objId}.jpg", "extractedType",
                "ROSS_XPRESSION"), null);
        assertEquals("vid.mos", obj.getMosId());
        assertEquals("OBJ1", obj.getObjId());
        assertEquals("Pizza", obj.getSlug());
        assertEquals("NEWS", obj.getObjGroup());
        // J7 comes from octext_JobID because dev sets mosObjectReadableId to JOB_ID.
        assertEquals("J7", obj.getReadableId());
        assertEquals(Instant.parse("2020-05-01T10:00:00Z"), obj.getChanged().toInstant());
        assertEquals(25.0, obj.getObjTB());
        // With durIsInFrames false the values are halved. objDur 500 gives 250 and in address 100
        // reads as 50. The span from in 100 to the exclusive out 301 gives a real duration of 100.
        assertEquals(250, obj.getObjDur());
        assertEquals(100, obj.getRealDur());
        assertEquals(MosObjXml.ObjAir.NOT_READY, obj.getObjAirReady());
        assertEquals("clips/a.mov", obj.getObjPath());
        assertEquals("seven", obj.getCol7());
        assertNull(obj.getCol8());
        assertEquals("seven", obj.getFieldValue("obj.col7"));
        assertEquals("Pizza", obj.getFieldValue("obj.objSlug"));
        // obj.objectId is the id passed to the constructor, not a value taken from the XML.
        assertEquals(5L, obj.getFieldValue("obj.objectId"));
        assertEquals(50, obj.getFieldValue("obj.objInAddr"));
        assertNull(obj.getFieldValue("obj.nothing"));
        // The escaped CR/LF entities in the Text property come back as one newline, and the object
        // name is put in front as a Title: prefix.
        assertEquals("Title: Line1\nLine2 ", obj.getExtracted());
        assertEquals("AIR1", obj.getDevice());
        assertTrue(obj.isPrimary());
        assertEquals("sport", obj.getCrit2());
        // An absent crit1 gives an empty string, while an absent column such as col8 and an
        // unknown EBEP name give null.
        assertEquals("", obj.getCrit1());
        assertEquals("Jane Doe", obj.getAuthor());
        assertEquals(Instant.parse("2021-01-01T00:00:00Z"), obj.getWarranty().toInstant());
        assertEquals("PG", obj.getEbep("rating"));
        assertEquals("1", obj.getEbep("a'b"));
        assertNull(obj.getEbep("none"));

        // the LOWRES block (address halved) sorts before the proxy path without address; the
        // automatic keyframe comes last; the unknown tech description is dropped
        List<MosObjXml.Lowres> lowres = obj.getAllLowres();
        assertEquals(3, lowres.size());
        assertEquals("k.wmv", lowres.get(0).getFile());
        assertEquals(MosObjXml.Lowres.Type.WMV, lowres.get(0).getType());
        assertEquals(10, lowres.get(0).getAddr());
        assertEquals("a.jpg", lowres.get(1).getFile());
        // Width and height are read from the 320x180 in the proxy's tech description.
        assertEquals(320, lowres.get(1).getWidth());
        assertEquals(180, lowres.get(1).getHeight());
        assertEquals("http://k/OBJ1.jpg", lowres.get(2).getFile());

        // Setters change the object in place; the clone then carries the changed slug and group
        // together with the object id.
        obj.setObjSlug("Pasta");
        obj.setObjGroup("SPORT");
        obj.setObjAirReady(MosObjXml.ObjAir.READY);
        assertEquals("Pasta", obj.getObjSlug());
        assertTrue(obj.isReady());
        MosObjXml copy = obj.clone();
        assertEquals("Pasta", copy.getObjSlug());
        assertEquals("SPORT", copy.getObjGroup());
        assertEquals(5L, copy.getObjectId());
    }

    @Test
    public void extractsTextByDeviceSetting() {
        // HARRIS_INSCRIBER joins the TEXT tag data with newlines, and the repeated Hello appears
        // once. An extractedXPath joins the results of its alternatives with a comma and space. An
        // unknown type gives (invalid), and no setting gives null.
        assertEquals("Hello\nWorld", new MosObjXml(XML, 1L, dev("extractedType", "HARRIS_INSCRIBER"), null).getExtracted());
        assertEquals("Pizza, NEWS", new MosObjXml(XML, 1L, dev("extractedXPath", "mosObj/objSlug|mosObj/objGroup"), null)
                .getExtracted());
        assertEquals("(invalid)", new MosObjXml(XML, 1L, dev("extractedType", "NOPE"), null).getExtracted());
        assertNull(new MosObjXml(XML, 1L, dev(), null).getExtracted());
    }

    @Test
    public void durationRules() {
        // inclusive out point, manual in/out overrides, frames as given
        MosObjXml obj = new MosObjXml(XML, 1L, dev("outIsInclusive", true, "durIsInFrames", true), null);
        // With both flags set nothing is halved. The inclusive out point gives 301 - 100 + 1 =
        // 101, and the manual overrides 10 and 50 give 50 - 10 + 1 = 41.
        assertEquals(101, obj.getRealDur());
        assertEquals(41, obj.getRealDur(10, 50));
        assertEquals(500, obj.getObjDur());
        // audio is scaled by its time base: 96000 samples at 48000 are 2 s, 50 PAL frames
        String audio = XML.replace("<objType>VIDEO</objType>", "<objType>AUDIO</objType>")
                .replace("<objTB>25</objTB>", "<objTB>48000</objTB>").replace("<objDur>500</objDur>", "<objDur>96000</objDur>")
                .replace(EXTRA, "");
        assertEquals(50, new MosObjXml(audio, 1L, dev(), null).getRealDur());
    }

    @Test
    public void saveScriptModifiesCopyOnly() {
        // The script edits only the modified XML copy and reads the objID from the original. So
        // the slug becomes From script OBJ1 while the original element keeps Pizza.
        String script = "function importMosObject(mosObj) {"
                + " mosObj.getModifiedXml().element('mosObj').element('objSlug').setText('From script ' + mosObj.getOriginalMosObj().elementText('objID')); }";
        MosObjXml obj = new MosObjXml(XML, 1L, dev("mosObjSaveScript", script), null);
        assertEquals("From script OBJ1", obj.getObjSlug());
        assertEquals("Pizza", obj.getOriginalMosObj().elementText("objSlug"));
        // an edit of the original is read back through the script, not from the cached result
        obj.setObjGroup("SPORT");
        assertEquals("SPORT", obj.getObjGroup());
    }

    @Test
    public void missingScriptEngineIsLogged() throws Exception {
        // The expected messages come from two places: the save script in the constructor and the
        // bound fill script run afterwards.
        Collected log = new Collected("test.issue6.engine");
        String saved = Global.scriptingEngine;
        // Global.scriptingEngine is static, so it is restored in finally; otherwise later script
        // tests would run without an engine.
        Global.scriptingEngine = "no-such-engine";
        try {
            MosObjXml obj = new MosObjXml(XML, 1L, dev("mosObjSaveScript", "function importMosObject(o) {}"), log.logger);
            // Without an engine the save script does not change anything, and the slug from the
            // XML stands.
            assertEquals("Pizza", obj.getObjSlug());
            MosObjXml bound = new MosObjXml(XML, 2L, dev(), null);
            MosartUtils.runBoundMosObjFillScript(obj, new MosartUtils.BoundMosObjFillScriptContext(),
                    dev("boundMosObjFillScript", "function fillBoundMosObj() {}"), log.logger, bound);
        } finally {
            Global.scriptingEngine = saved;
        }
        assertTrue(log.waitFor("Script engine not found"));
        // Waits after the first match so that later records can still arrive before counting. It
        // expects exactly two, one per script, and no NullPointerException from either path.
        Thread.sleep(300);
        assertEquals(2, log.messages.stream().filter(m -> m.contains("Script engine not found")).count(), log.messages.toString());
        assertFalse(log.messages.stream().anyMatch(m -> m.contains("NullPointerException")), log.messages.toString());
    }

    @Test
    public void mosartTemplates() {
        // The setting lists groups separated by semicolons. TEMPLATES matches the template's
        // objGroup, while XML's NEWS group and a device without the setting both fail the check.
        Props dev = dev("mosartTemplatesObjGroup", "A; TEMPLATES");
        MosObjXml obj = new MosObjXml(TEMPLATE_XML, 1L, dev, null);
        assertTrue(MosartUtils.isMosartTemplate(obj));
        assertFalse(MosartUtils.isMosartTemplate(new MosObjXml(XML, 1L, dev, null)));
        assertFalse(MosartUtils.isMosartTemplate(new MosObjXml(TEMPLATE_XML, 1L, dev(), null)));

        MosartTemplates templates = new MosartTemplates(obj);
        assertEquals(Arrays.asList("CAMERA", "VO"), templates.getTemplates().stream().map(MosartTemplate::getName)
                .collect(java.util.stream.Collectors.toList()));
        MosartTemplate cam = templates.getTemplate("CAMERA");
        assertEquals("studio", cam.getCategory());
        // Variants keep document order, and the cams keys element yields its k values as a list.
        assertEquals(Arrays.asList("1", "2"), new ArrayList<>(cam.getVariants().keySet()));
        assertEquals(Arrays.asList("1", "2"), cam.getKeys().get("cams").getKeyList());
        MosartVariant v1 = cam.getFirstVariant();
        assertEquals("LIST", v1.getFields().get("cam").getFieldtype());
        assertEquals("12", v1.getTransition("mix").getFields().get("rate").getValue());

        // merge: matching fields take the source's attributes, new ones are added, the rest dropped
        MosartVariant v2 = cam.getVariants().get("2");
        // The call v2.mergeFields(v1) changes v1, not v2. cam loses its LIST fieldtype because
        // v2's cam has none, old is dropped, and new is added after cam.
        v2.mergeFields(v1);
        assertEquals(Arrays.asList("cam", "new"), new ArrayList<>(v1.getFields().keySet()));
        assertEquals("2", v1.getFields().get("cam").getValue());
        assertEquals("cams", v1.getFields().get("cam").getKeylist());
        assertNull(v1.getFields().get("cam").getFieldtype());

        MosartTransition mix = v1.getTransition("mix");
        // Here the first transition, cut with rate 0, is the source and mix is the target, so
        // mix's rate 12 becomes 0.
        v1.getFirstTransition().mergeFields(mix);
        assertEquals("0", mix.getFields().get("rate").getValue());

        // Keeps only the first variant, and within it only the first transition.
        cam.deleteOtherChoices();
        assertEquals(1, cam.getVariants().size());
        assertEquals(1, cam.getFirstVariant().getTransitions().size());
        assertEquals("cut", cam.getFirstTransition().getName());
        // setName also updates the name attribute of the underlying element. addVariant brings the
        // variant count back to two, and deleteKeys empties the key map.
        cam.setName("CAM2");
        cam.addVariant();
        cam.deleteKeys();
        assertEquals("CAM2", cam.getElem().attributeValue("name"));
        assertEquals(2, cam.getVariants().size());
        assertTrue(cam.getKeys().isEmpty());
    }

    @Test
    public void runsBoundMosObjFillScript() {
        MosObjXml template = new MosObjXml(TEMPLATE_XML, 1L, dev(), null);
        MosObjXml bound = new MosObjXml(XML, 2L, dev(), null);
        // The script function is called with the template object, the context, the device
        // properties and the bound object, and a null logger is accepted. The slug is checked by
        // prefix only, because the appended number is the length of the script text itself.
        MosartUtils.runBoundMosObjFillScript(template, new MosartUtils.BoundMosObjFillScriptContext(),
                dev("boundMosObjFillScript", "function fillBoundMosObj(mosObj, ctx, devProps, bound) {"
                        + " bound.setObjSlug(mosObj.getObjSlug() + ' ' + devProps.getString('boundMosObjFillScript').length); }"),
                null, bound);
        assertTrue(bound.getObjSlug().startsWith("CAM "));
    }

    @Test
    public void parsesMosValues() throws Exception {
        Collected log = new Collected("test.issue6.values");
        Props dev = dev();
        // A comma before the fraction is accepted, so ,25 is read as 250 ms.
        assertEquals(Instant.parse("2020-05-01T10:00:00.250Z"),
                MosUtils.parseMOSTimestamp(dev, "2020-05-01T10:00:00,25Z", log.logger).toInstant());
        // The offset is applied, so 12:00 at +02:00 becomes 10:00 UTC.
        assertEquals(Instant.parse("2020-05-01T10:00:00Z"),
                MosUtils.parseMOSTimestamp(dev, "2020-05-01T12:00:00+02:00", log.logger).toInstant());
        // With no zone the time is read in the default time zone, the same way the local
        // SimpleDateFormat reads it.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-05-01 10:00:00"),
                MosUtils.parseMOSTimestamp(dev, "2020-05-01T10:00:00", log.logger));
        // Blank text, month 13 and free text all give null rather than throwing.
        assertNull(MosUtils.parseMOSTimestamp(dev, " ", log.logger));
        assertNull(MosUtils.parseMOSTimestamp(dev, "2020-13-01T10:00:00", log.logger));
        assertNull(MosUtils.parseMOSTimestamp(dev, "yesterday", log.logger));
        // Integers are trimmed and rounded, so 12.6 becomes 13. Numbers accept a decimal comma.
        // Null input gives null, and trailing text such as frames makes the value unparseable.
        assertEquals(13, MosUtils.parseMOSInteger(dev, " 12.6 ", log.logger));
        assertEquals(1.5, MosUtils.parseMOSNumber(dev, "1,5", log.logger));
        assertNull(MosUtils.parseMOSInteger(dev, null, log.logger));
        assertNull(MosUtils.parseMOSNumber(dev, "12 frames", log.logger));
        // Rejected inputs show up in logged messages; waitFor polls because delivery is
        // asynchronous.
        assertTrue(log.waitFor("yesterday"));
        assertTrue(log.waitFor("12 frames"));
    }
}
