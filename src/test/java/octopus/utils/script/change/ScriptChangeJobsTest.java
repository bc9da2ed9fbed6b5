/*
 * Applies ScriptChange objects to a dom4j document of a small two-element script and checks the
 * XML that results. The changes cover elements (add, convert, edit, move, remove, templates) and
 * commands (add, edit, merge, restore, remove), and the tests also check the ScriptXml helpers.
 * Each test parses SCRIPT afresh into doc and gets a new TestResolver. The changes call the
 * resolver for element types, templates, object copies, config and confirmation, and the
 * assertions read what it records (copies, owners, objects, template). In these traces new element
 * ids start at 100 and new command ids at 50.
 */
package octopus.utils.script.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import octopus.common.StoryElementType;
import octopus.utils.DynProps;
import octopus.utils.config.Config;
import octopus.utils.script.change.command.AddCgCommandChange;
import octopus.utils.script.change.command.AddCommandChange.Location;
import octopus.utils.script.change.command.AddMosCommandChange;
import octopus.utils.script.change.command.CommandNotFoundException;
import octopus.utils.script.change.command.EditCgCommandBoundObjectIdChange;
import octopus.utils.script.change.command.EditCgCommandChange;
import octopus.utils.script.change.command.EditCgCommandLineChange;
import octopus.utils.script.change.command.EditCgCommandLineInOutChange;
import octopus.utils.script.change.command.EditCgCommandMosObjectChange;
import octopus.utils.script.change.command.EditCgCommandMosObjectLinesChange;
import octopus.utils.script.change.command.EditCgCommandTemplateChange;
import octopus.utils.script.change.command.EditCommandChange;
import octopus.utils.script.change.command.EditMosCommandBoundObjectIdChange;
import octopus.utils.script.change.command.EditMosCommandChange;
import octopus.utils.script.change.command.MergeCgCommandChange;
import octopus.utils.script.change.command.MergeMosCommandChange;
import octopus.utils.script.change.command.RemoveCommandChange;
import octopus.utils.script.change.command.RestoreCommandChange;
import octopus.utils.script.change.element.AddElementChange;
import octopus.utils.script.change.element.ConvertElementChange;
import octopus.utils.script.change.element.ConvertElementTemplateChange;
import octopus.utils.script.change.element.EditElementChange;
import octopus.utils.script.change.element.ElementCanNotContainMosException;
import octopus.utils.script.change.element.ElementNotFoundException;
import octopus.utils.script.change.element.InsertTemplateChange;
import octopus.utils.script.change.element.MergeElementClipChange;
import octopus.utils.script.change.element.MoveElementChange;
import octopus.utils.script.change.element.RemoveElementChange;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ScriptChangeJobsTest {

	/**
	 * Element 1 (studio) holds CG command 1 and MOS command 2 between two texts; element 2 (video)
	 * has a clip on object 100 and CG command 3 on the same object.
	 */
	static final String SCRIPT = "<script><version>6</version><body>"
			+ "<studio><label>Studio</label><elid>1</elid><objectid/><content><text>Hello world</text>"
			+ "<cg><cmdid>1</cmdid><template>5</template><in>10</in><out>20</out><dur/><line>a</line><line>b</line></cg>"
			+ "<text>more</text><mos><cmdid>2</cmdid><objectid>100</objectid><in/><out/><cuein/><cueout/><cuedur/><boundobjectid/></mos>"
			+ "</content></studio>"
			+ "<video><label>Video</label><elid>2</elid><objectid/><clip><objectid>100</objectid><in/><out/></clip>"
			+ "<content><text>v</text><cg><cmdid>3</cmdid><objectid>100</objectid><line>old</line></cg></content></video>"
			+ "</body></script>";

	static String body(String... elements) {
		return "<script><version>6</version><body>" + String.join("", elements) + "</body></script>";
	}

	/**
	 * Builds one element whose only text is "t" plus its elid; an empty objectId gives an empty
	 * objectid node.
	 */
	static String element(String name, String label, int elid, String objectId) {
		return "<" + name + "><label>" + label + "</label><elid>" + elid + "</elid><objectid>" + objectId + "</objectid>"
				+ "<content><text>t" + elid + "</text></content></" + name + ">";
	}

	TestResolver r;
	Document doc;

	@BeforeEach
	void setUp() throws Exception {
		r = new TestResolver();
		// A new document for each test, since every change edits doc in place.
		doc = DocumentHelper.parseText(SCRIPT);
	}

	/** Names of the nodes, with the text of text parts, e.g. "text:Hel,cg:50". */
	String parts(String xpath) {
		List<String> res = new ArrayList<>();
		for (Node n : doc.selectNodes(xpath))
			res.add(n.getName() + ":" + ("text".equals(n.getName()) ? n.getText() : n.valueOf("cmdid|elid")));
		return String.join(",", res);
	}

	String val(String xpath) {
		// An xpath that matches nothing gives an empty string, which several asserts rely on.
		return doc.valueOf(xpath);
	}

	ScriptChangeResult.Command cmd(ScriptChange change) throws ScriptChangeException {
		// Fails with ClassCastException if the change returns another kind of result.
		return (ScriptChangeResult.Command) change.apply(doc, r);
	}

	@Test
	void elementChanges() throws Exception {
		// add by type id, before element 2 and after element 1
		assertEquals(100, ((ScriptChangeResult.Element) new AddElementChange(1, 2).apply(doc, r)).getElementId());
		new AddElementChange(2, 1, false).apply(doc, r);
		assertEquals("studio:1,video:101,studio:100,video:2", parts("//body/*"));
		assertEquals("Studio", val("//*[elid=100]/label"));
		assertEquals("", val("//*[elid=100]/objectid"));
		assertEquals(1, doc.selectNodes("//*[elid=101]/clip/objectid").size());
		// add from element XML: the elid is replaced, with copy the objects are copied
		String xml = "<video><label>V</label><elid>9</elid><objectid>500</objectid><clip><objectid>100</objectid></clip><content/></video>";
		// With copy false and no position, the XML element is appended as 102 and keeps object
		// 500. With copy true and position 2, it goes before element 2 as 103, and both of its
		// object ids become copies in the order they were made.
		new AddElementChange(xml, null, false, null).apply(doc, r);
		assertEquals("500", val("//*[elid=102]/objectid"));
		r.copies.clear();
		new AddElementChange(xml, null, true, 2).apply(doc, r);
		assertEquals("studio:1,video:101,studio:100,video:103,video:2,video:102", parts("//body/*"));
		assertEquals(List.of(r.copies.get(0) + "", r.copies.get(1) + ""),
				List.of(val("//*[elid=103]/objectid"), val("//*[elid=103]/clip/objectid")));

		// convert and edit
		new ConvertElementChange(100, 2, false).apply(doc, r);
		assertEquals("video/Video/", doc.selectSingleNode("//*[elid=100]").getName() + "/" + val("//*[elid=100]/label") + "/"
				+ val("//*[elid=100]/clip/objectid"));
		new EditElementChange(100, "<video><label>Edited</label><clip><in>5</in></clip></video>").apply(doc, r);
		assertEquals("Edited/5", val("//*[elid=100]/label") + "/" + val("//*[elid=100]/clip/in"));
		// Only an element with a clip can take a MOS object, so the studio element 1 throws.
		new EditElementChange(100, 0, MosObjectId.createMosObjectId(500L), null).apply(doc, r);
		assertEquals("500", val("//*[elid=100]/clip/objectid"));
		assertThrows(ElementCanNotContainMosException.class,
				() -> new EditElementChange(1, 0, MosObjectId.createMosObjectId(500L), null).apply(doc, r));
		// The merge sets only out and keeps the clip's objectid and its empty in.
		new MergeElementClipChange(2, "<clip><out>9</out></clip>").apply(doc, r);
		assertEquals("100//9", val("//*[elid=2]/clip/objectid") + "/" + val("//*[elid=2]/clip/in") + "/" + val("//*[elid=2]/clip/out"));

		// move before an id, up, down, to the end; remove
		new MoveElementChange(2, 1).apply(doc, r);
		new MoveElementChange(102, MoveElementChange.Direction.UP).apply(doc, r);
		new MoveElementChange(2, MoveElementChange.Direction.UP).apply(doc, r);
		new MoveElementChange(101, MoveElementChange.Direction.DOWN).apply(doc, r);
		new MoveElementChange(100, (Integer) null).apply(doc, r);
		assertEquals("video:2,studio:1,video:101,video:102,video:103,video:100", parts("//body/*"));
		new RemoveElementChange(103).apply(doc, r);
		assertEquals(0, doc.selectNodes("//*[elid=103]").size());

		// chained: the chained change works on the new element
		AddElementChange add = new AddElementChange(1, null);
		add.addChainedChange(new EditElementChange(0, "<studio><label>Chained</label></studio>"));
		assertEquals(104, add.apply(doc, r).getElementId());
		assertEquals("Chained", val("//*[elid=104]/label"));
	}

	@Test
	void templateElementChanges() throws Exception {
		// Template 7 holds one video element on object 500.
		r.templates.put(7L, body("<video><label>TV</label><elid>3</elid><objectid>500</objectid><clip><objectid/></clip>"
				+ "<content><text>tmpl</text></content></video>"));
		ConvertElementTemplateChange convert = new ConvertElementTemplateChange(1, 7, 42L);
		// The element keeps id 1 and its four content parts, but takes the template's name and
		// label.
		assertEquals(1, convert.apply(doc, r).getElementId());
		Element converted = (Element) doc.selectSingleNode("//body/*[1]");
		assertEquals("video/TV/1/Hello world", converted.getName() + "/" + converted.valueOf("label") + "/"
				+ converted.valueOf("elid") + "/" + converted.valueOf("content/text"));
		assertEquals(4, converted.element("content").elements().size());
		// the template's object belongs to no story, so the story gets its own copy
		long objectId = Long.parseLong(converted.valueOf("objectid"));
		assertEquals(42L, r.owners.get(objectId));
		// an object that is not found is dropped
		r.templates.put(6L, body(element("studio", "S", 1, "999")));
		new ConvertElementTemplateChange(2, 6, 42L).apply(doc, r);
		assertEquals("studio:2:0", parts("//body/*[2]") + ":" + doc.selectNodes("//body/*[2]/objectid").size());

		r.templates.put(8L, body(element("studio", "A", 1, "500"), element("studio", "B", 2, "")));
		// Inserting a whole template before element 2 returns −1 as the element id; the template's
		// elements get ids 100 and 101, and A's object 500 is replaced by the first copy.
		assertEquals(-1, new InsertTemplateChange(8, 2).apply(doc, r).getElementId());
		assertEquals("video:1,studio:100,studio:101,studio:2", parts("//body/*"));
		assertEquals("A/B", val("//*[elid=100]/label") + "/" + val("//*[elid=101]/label"));
		assertEquals(r.copies.get(0) + "", val("//*[elid=100]/objectid"));
	}

	@Test
	void addCommandsAtEachLocation() throws Exception {
		// a position inside a text splits it
		ScriptChangeResult.Command res = cmd(new AddCgCommandChange(1, Location.createAtPosition(3)));
		assertEquals("1/50", res.getElementId() + "/" + res.getCommandId());
		assertEquals("text:Hel,cg:50,text:lo world,cg:1,text:more,mos:2", parts("//*[elid=1]/content/*"));
		assertEquals("<cg><cmdid>50</cmdid><template/><in/><out/></cg>", doc.selectSingleNode("//cg[cmdid=50]").asXML());
		// a non-text part counts one position: 3 + 1 + 8 puts it before cg 1
		cmd(new AddMosCommandChange(1, MosObjectId.createMosObjectId(100L), null, Location.createAtPosition(12)));
		// The true adds a dur element (checked below), and position 0 puts CG 52 first; CG 53 goes
		// at the end, 54 before command 2, and 55 after command 1.
		cmd(new AddCgCommandChange(1, true, Location.createAtPosition(0)));
		cmd(new AddCgCommandChange(1, Location.createAtEnd()));
		cmd(new AddCgCommandChange(1, Location.createBeforeSubelem(2)));
		cmd(new AddCgCommandChange(1, Location.createAfterSubelem(1)));
		assertEquals("cg:52,text:Hel,cg:50,text:lo world,mos:51,cg:1,cg:55,text:more,cg:54,mos:2,cg:53",
				parts("//*[elid=1]/content/*"));
		assertEquals(1, doc.selectNodes("//cg[cmdid=52]/dur").size());
		assertEquals("100", val("//mos[cmdid=51]/objectid"));
		assertEquals("in,out,cuein,cueout,cuedur", String.join(",",
				doc.selectNodes("//mos[cmdid=51]/*[position()>2]").stream().map(Node::getName).toList()));
	}

	@Test
	void editCommands() throws Exception {
		// Template 6 and device 3 are set, in becomes 11, the null out leaves 20, and the lines
		// become x; device goes in after dur.
		cmd(new EditCgCommandChange(1, 1, 6L, 3L, null, 11, null, List.of("x")));
		assertEquals("<cg><cmdid>1</cmdid><template>6</template><in>11</in><out>20</out><dur/><device>3</device><line>x</line></cg>",
				doc.selectSingleNode("//cg[cmdid=1]").asXML());
		// Replacing from XML takes the given children but keeps cmdid 1 rather than the 77 given.
		cmd(new EditCgCommandChange(1, 1, "<cg><cmdid>77</cmdid><template>5</template><line>z</line></cg>"));
		assertEquals("<cg><cmdid>1</cmdid><template>5</template><line>z</line></cg>", doc.selectSingleNode("//cg[cmdid=1]").asXML());
		// XML that does not parse leaves the command as it was
		assertThrows(ScriptChangeException.class, () -> cmd(new EditCgCommandChange(1, 1, "<cg><line>")));
		assertEquals("5/z", val("//cg[cmdid=1]/template") + "/" + val("//cg[cmdid=1]/line"));
		cmd(new EditCgCommandLineChange(1, 1, new String[] { "p", "q" }));
		// Line index 1 is the second line, so q becomes Q.
		cmd(new EditCgCommandLineChange(1, 1, 1, "Q"));
		cmd(new EditCgCommandLineInOutChange(1, 1, 4, null));
		cmd(new EditCgCommandTemplateChange(1, 1, 6L));
		cmd(new EditCgCommandBoundObjectIdChange(1, 1, MosObjectId.createMosObjectId(100L), null));
		cmd(new EditCgCommandMosObjectChange(1, 1, TestResolver.mosXml("NEW")));
		Element cg = (Element) doc.selectSingleNode("//cg[cmdid=1]");
		assertEquals("p,Q/4/6/100", cg.valueOf("line[1]") + "," + cg.valueOf("line[2]") + "/" + cg.valueOf("in") + "/"
				+ cg.valueOf("template") + "/" + cg.valueOf("boundobjectid"));
		// the new objectid goes in at index 3 and names the saved MOS object
		assertEquals("objectid", cg.elements().get(3).getName());
		assertEquals(TestResolver.mosXml("NEW"), r.objects.get(Long.parseLong(cg.valueOf("objectid"))));

		cmd(new EditMosCommandChange(1, 2, MosObjectId.createMosObjectId(500L), null));
		cmd(new EditMosCommandBoundObjectIdChange(1, 2, 100L));
		assertEquals("500/100", val("//mos[cmdid=2]/objectid") + "/" + val("//mos[cmdid=2]/boundobjectid"));
		// This XML has no cmdid, so 2 is added after the other children.
		cmd(new EditMosCommandChange(1, 2, "<mos><objectid>100</objectid><cuein>1</cuein></mos>"));
		assertEquals("<mos><objectid>100</objectid><cuein>1</cuein><cmdid>2</cmdid></mos>", doc.selectSingleNode("//mos").asXML());

		// the lines of every CG command holding the object
		assertEquals(0, cmd(new EditCgCommandMosObjectLinesChange(100, List.of("n1", "n2"))).getCommandId());
		assertEquals("n1,n2/Q", val("//cg[cmdid=3]/line[1]") + "," + val("//cg[cmdid=3]/line[2]") + "/" + val("//cg[cmdid=1]/line[2]"));

		// The result carries the element and command ids of the removed command.
		ScriptChangeResult.Command removed = cmd(new RemoveCommandChange(1, 2));
		assertEquals("1/2", removed.getElementId() + "/" + removed.getCommandId());
		assertEquals(0, doc.selectNodes("//mos").size());
	}

	@Test
	void mergeCommandsRecomputeDurations() throws Exception {
		// dur is recomputed as out − in: 250 − 100 = 150.
		ScriptChangeResult.Command res = cmd(new MergeCgCommandChange(1, 1, "<cg><in>100</in><out>250</out><mosdevice>7</mosdevice></cg>"));
		assertEquals("1/1", res.getElementId() + "/" + res.getCommandId());
		assertEquals("150/7", val("//cg[cmdid=1]/dur") + "/" + val("//cg[cmdid=1]/mosdevice"));
		// Setting device removes the mosdevice that the previous merge added.
		cmd(new MergeCgCommandChange(1, 1, "<cg><device>3</device></cg>"));
		assertEquals(0, doc.selectNodes("//cg[cmdid=1]/mosdevice").size());
		// without a dur element nothing is computed
		cmd(new MergeCgCommandChange(2, 3, "<cg><in>1</in><out>2</out></cg>"));
		assertEquals(0, doc.selectNodes("//cg[cmdid=3]/dur").size());
		// cuedur is cueout − cuein: 100 − 40 = 60.
		res = cmd(new MergeMosCommandChange(1, 2, "<mos><cuein>40</cuein><cueout>100</cueout></mos>"));
		assertEquals("1/2/60", res.getElementId() + "/" + res.getCommandId() + "/" + val("//mos/cuedur"));
	}

	@Test
	void restoreCommandAtItsPosition() throws Exception {
		// Position 5 splits "Hello world" after "Hello". The restored command gets the next free
		// id, 50, rather than its own 9, and its bound object 100 is replaced by a copy.
		cmd(new RestoreCommandChange(1, 5, "<cg><cmdid>9</cmdid><template>6</template><line>x</line><boundobjectid>100</boundobjectid></cg>", null));
		assertEquals("text:Hello,cg:50,text: world,cg:1,text:more,mos:2", parts("//*[elid=1]/content/*"));
		assertEquals("6/x/" + r.copies.get(0), val("//cg[cmdid=50]/template") + "/" + val("//cg[cmdid=50]/line") + "/"
				+ val("//cg[cmdid=50]/boundobjectid"));
		// Position 0 in element 2 puts the restored MOS first, as 51.
		cmd(new RestoreCommandChange(2, 0, "<mos><cmdid>9</cmdid></mos>", null));
		assertEquals("mos:51,text:v,cg:3", parts("//*[elid=2]/content/*"));
	}

	@Test
	void commandAddressingAndNotFound() throws Exception {
		// a negative command id -n-1 addresses the bound object of command n
		cmd(new EditMosCommandChange(1, -3, MosObjectId.createMosObjectId(500L), null));
		assertEquals("100/500", val("//mos[cmdid=2]/objectid") + "/" + val("//mos[cmdid=2]/boundobjectid"));
		// an update from XML addressed so keeps the command's own cmdid
		cmd(new EditMosCommandChange(1, -3, "<mos><objectid>100</objectid><cuein>7</cuein><boundobjectid>500</boundobjectid></mos>"));
		assertEquals("7", val("//mos[cmdid=2]/cuein"));
		// command ids count inside their element only
		CommandNotFoundException e = assertThrows(CommandNotFoundException.class, () -> cmd(new RemoveCommandChange(2, 1)));
		assertEquals(1, e.getCommandId());
		// −4 would address command 3, which is in element 2, and the exception reports the id as
		// it was given.
		assertEquals(-4, assertThrows(CommandNotFoundException.class,
				() -> cmd(new EditMosCommandChange(1, -4, MosObjectId.createMosObjectId(1L), null))).getCommandId());
		assertEquals(9, assertThrows(ElementNotFoundException.class, () -> cmd(new RemoveCommandChange(9, 1))).getElementId());
		assertEquals(9, assertThrows(ElementNotFoundException.class, () -> new RemoveElementChange(9).apply(doc, r)).getElementId());
		// Type id 3 is unknown to the resolver.
		assertEquals(3, assertThrows(ScriptChangeResolver.ElementTypeNotFoundException.class,
				() -> new AddElementChange(3, null).apply(doc, r)).getElementTypeId());
		// removing an object asks for confirmation first when the resolver says so
		r.confirmRemoval = true;
		// With confirmRemoval set, clearing the clip object throws first; after confirm() the same
		// change object applies.
		EditElementChange clear = new EditElementChange(2, 0, null, null);
		assertThrows(ScriptChangeConfirmationNeededException.class, () -> clear.apply(doc, r));
		clear.confirm();
		clear.apply(doc, r);
		assertEquals("", val("//*[elid=2]/clip/objectid"));
		// a command's bound object is read from its boundobjectid, not from its objectid
		EditMosCommandBoundObjectIdChange unbind = new EditMosCommandBoundObjectIdChange(1, 2, null);
		assertThrows(ScriptChangeConfirmationNeededException.class, () -> cmd(unbind));
		unbind.confirm();
		cmd(unbind);
		// A second unbind needs no confirmation because boundobjectid is already empty, even
		// though objectid still holds 100.
		cmd(new EditMosCommandBoundObjectIdChange(1, 2, null));
		assertEquals("100/", val("//mos[cmdid=2]/objectid") + "/" + val("//mos[cmdid=2]/boundobjectid"));
	}

	@Test
	void batchKeepsResultsInOrder() throws Exception {
		ScriptChangeBatch batch = new ScriptChangeBatch();
		// The results line up with the changes: element 100, command 2, then removed element 2.
		batch.addChange(new AddElementChange(1, null));
		batch.addChange(new MergeMosCommandChange(1, 2, "<mos><cuein>2</cuein><cueout>5</cueout></mos>"));
		batch.addChange(new RemoveElementChange(2));
		// ScriptXml works on doc itself, so val() afterwards sees cuedur 3 = 5 − 2.
		ScriptXml script = new ScriptXml(doc);
		List<ScriptChangeResult> results = ((ScriptChangeResult.Batch) script.apply(batch, r)).getResults();
		assertEquals(100, ((ScriptChangeResult.Element) results.get(0)).getElementId());
		assertEquals(2, ((ScriptChangeResult.Command) results.get(1)).getCommandId());
		assertEquals(2, ((ScriptChangeResult.Element) results.get(2)).getElementId());
		assertEquals(List.of(1, 100), script.getElementIds());
		assertEquals("3", val("//mos/cuedur"));
	}

	@Test
	void convertStoryTemplateByPositionAndLabel() throws Exception {
		// Template 9 has one more element than the story, and only its video element carries an
		// object.
		r.templates.put(9L, body(element("video", "Video", 1, "500"), element("studio", "Studio", 2, ""),
				element("studio", "Extra", 3, "")));
		// An unconverted copy of the script, kept for the label run.
		Document label = (Document) doc.clone();
		// by position: the first story element takes the template's first element
		assertEquals(0, new ConvertStoryTemplateChange(9).apply(doc, r).getElementId());
		// Matched by position, story element 1 takes the video and element 2 the studio; the extra
		// template element is added as 3 with its own text t3. Element 1 keeps its content and
		// gets a copy of object 500, and r.template records 9.
		assertEquals("video:1,studio:2,studio:3", parts("//body/*"));
		assertEquals("Video/Studio/Extra/t3", val("//*[elid=1]/label") + "/" + val("//*[elid=2]/label") + "/"
				+ val("//*[elid=3]/label") + "/" + val("//*[elid=3]/content/text"));
		assertEquals(r.copies.get(0) + "", val("//*[elid=1]/objectid"));
		assertEquals("Hello world", val("//*[elid=1]/content/text"));
		assertEquals(9L, r.template);

		// by label: each story element takes the template element of its label
		r.setConfig(Config.Core.Script.conversionElementMatchingMode, "LABEL");
		doc = label;
		new ConvertStoryTemplateChange(9).apply(doc, r);
		// Matched by label, "Studio" stays a studio, "Video" takes the template video with the
		// second copy, and "Extra" is appended as 3.
		assertEquals("studio:1,video:2,studio:3", parts("//body/*"));
		assertEquals(r.copies.get(1) + "", val("//*[elid=2]/objectid"));
	}

	@Test
	void convertStoryTemplateErrors() throws Exception {
		r.templates.put(9L, body(element("video", "Video", 1, ""), element("studio", "Studio", 2, ""), element("studio", "X", 3, "")));
		r.templates.put(10L, body(element("studio", "Studio", 1, "")));
		r.templates.put(11L, body(element("studio", "Studio", 1, ""), element("studio", "Other", 2, "")));
		// Template 9 has three elements for the story's two.
		r.setConfig(Config.Core.Script.conversionExtraElementsAction, "FORBIDDEN");
		ScriptChangeConversionException e = assertThrows(ScriptChangeConversionException.class,
				() -> new ConvertStoryTemplateChange(9).apply(doc, r));
		assertEquals("script.conversion.TOO_MANY_TEMPLATE_ELEMENTS", e.getLocalizableMessage().getKey());
		// The failed conversion leaves doc equal to SCRIPT.
		assertTrue(new ScriptXml(doc).isEqual(new ScriptXml(SCRIPT)));
		r.setConfig(Config.Core.Script.conversionMissingElementsAction, "FORBIDDEN");
		// Template 10 has one element for the story's two.
		assertEquals(ScriptChangeConversionException.Reason.TOO_MANY_STORY_ELEMENTS,
				assertThrows(ScriptChangeConversionException.class, () -> new ConvertStoryTemplateChange(10).apply(doc, r)).getReason());
		// same count, but a label the template lacks
		r.setConfig(Config.Core.Script.conversionElementMatchingMode, "LABEL");
		assertEquals(ScriptChangeConversionException.Reason.TOO_MANY_STORY_ELEMENTS,
				assertThrows(ScriptChangeConversionException.class, () -> new ConvertStoryTemplateChange(11).apply(doc, r)).getReason());
		// None of the failed conversions records a template.
		assertNull(r.template);
		// with FILL the unmatched story element stays as it is, and END appends the unused template element
		r.setConfig(Config.Core.Script.conversionMissingElementsAction, "FILL");
		r.setConfig(Config.Core.Script.conversionExtraElementsAction, "END");
		// Label mode matches "Studio"; "Video" has no match and stays as it is; "Other" is
		// appended as 3.
		new ConvertStoryTemplateChange(11).apply(doc, r);
		assertEquals("studio:1,video:2,studio:3", parts("//body/*"));
		assertEquals("Studio/Video/Other", val("//*[elid=1]/label") + "/" + val("//*[elid=2]/label") + "/" + val("//*[elid=3]/label"));
	}

	@Test
	void deviceScriptSetsTheBoundObject() throws Exception {
		// The script adds elid × 10 + subelid to 1000, or to 2000 when the object id is EMBEDDED.
		r.device = DynProps.createFromValues("mosId", "VIZ", "boundMosObjFillScript",
				"function getDefaultBoundMosObjectId(param, resolver) {"
						+ " var id = String(param.getMosObj().getObjId()) == 'EMBEDDED' ? 2000 : 1000;"
						+ " return java.lang.Long.valueOf(id + param.getElid() * 10 + param.getSubelid()); }");
		// a MOS object set on a command runs the script of the object's device
		cmd(new EditMosCommandChange(1, 2, MosObjectId.createMosObjectId(500L), null));
		// 1012 = 1000 + 1 × 10 + 2, for command 2 of element 1.
		assertEquals("1012", val("//mos[cmdid=2]/boundobjectid"));
		// a CG template of the device runs it with a stand-in object
		cmd(new EditCgCommandTemplateChange(1, 1, 6L));
		cmd(new EditCgCommandTemplateChange(1, 1, 5L));
		// 2011 = 2000 + 1 × 10 + 1, so the script took the EMBEDDED branch for CG 1.
		assertEquals("2011", val("//cg[cmdid=1]/boundobjectid"));
		// a script that returns no Long binds nothing
		r.device.set("boundMosObjFillScript", "function getDefaultBoundMosObjectId(param, resolver) { return '5'; }");
		cmd(new AddMosCommandChange(2, MosObjectId.createMosObjectId(100L), null, Location.createAtEnd()));
		assertEquals("", val("//mos[cmdid=50]/boundobjectid"));
	}

	@Test
	void scriptXmlHelpers() throws Exception {
		// The regex strips the XML declaration before comparing.
		assertEquals("<script><version>6</version><body/></script>", new ScriptXml().getXml().replaceAll("<\\?.*?\\?>\\s*", ""));
		ScriptXml x = new ScriptXml(SCRIPT);
		assertEquals(List.of(1, 2), x.getElementIds());
		// The maximum element id is 2, the maximum command id 3, and there are two elements.
		assertEquals("2/3/2", x.getMaxElementId() + "/" + x.getMaxCommandId() + "/" + x.getElementCount());
		assertEquals("mos", x.getCommand(1, 2).getName());
		assertEquals(List.of(3), x.getCommandIds(2));
		assertEquals(StoryElementType.VIDEO, x.getElementType(2));
		assertEquals(100L, x.getElementObjectId(2));
		assertNull(x.getElementObjectId(1));
		assertNull(x.getElementBoundObjectId(2));
		assertEquals(2, ScriptXml.getElementId(x.getElement("Video", null)));
		// The set lists ids to skip, so excluding 2 leaves no "Video" to find.
		assertNull(x.getElement("Video", Set.of(2)));
		// getElementAt counts from zero: 1 is the second element, and 2 is past the end and gives
		// null.
		assertEquals("Video", ScriptXml.getElementLabel(x.getElementAt(1)));
		assertNull(x.getElementAt(2));
		// an added element with a taken id gets max + 1
		x.addElement(DocumentHelper.parseText(element("studio", "New", 1, "")).getRootElement());
		assertEquals(List.of(1, 2, 3), x.getElementIds());

		ScriptXml original = new ScriptXml(SCRIPT);
		// The copy is separate from the original: removing a command from it leaves the original
		// equal to SCRIPT.
		ScriptXml copy = original.copy();
		assertTrue(copy.isEqual(original));
		copy.apply(new RemoveCommandChange(1, 2), r);
		assertFalse(copy.isEqual(original));
		assertTrue(original.isEqual(new ScriptXml(SCRIPT)));
		// tech equality ignores the texts
		ScriptXml otherText = new ScriptXml(SCRIPT.replace("Hello world", "Bye"));
		assertFalse(otherText.isEqual(original));
		assertTrue(otherText.isTechEqual(original));
		assertFalse(copy.isTechEqual(original));
		// The zero-width non-joiner is replaced by a space.
		assertEquals("a b", ScriptXml.removeInvisibleUnicodeCharacters("a\u200cb"));
	}

	@Test
	void mendedSlips() throws Exception {
		// a new element of a type with a bound object gets one copy of it, not an orphaned second
		new AddElementChange(2, null).apply(doc, r);
		assertEquals(1, r.copies.size());
		assertEquals(r.copies.get(0) + "", val("//*[elid=100]/objectid"));
		// a single line with null text is cleared
		cmd(new EditCgCommandLineChange(1, 1, 0, null));
		assertEquals("/b", val("//cg[cmdid=1]/line[1]") + "/" + val("//cg[cmdid=1]/line[2]"));
		// an edit returns its command, so the merges and batches hold real results
		assertEquals(1, cmd(new EditCommandChange(1, 1, "<cg><in>3</in></cg>")).getCommandId());
	}
}
