/*
 * Converts a story script stored in the older XML layout into a new version 6 script element,
 * resolving media and graphics references through a ConversionSupport. convertOldStoryXml walks
 * each element of the old body and copies its label, ids, cue points and clip. It then hands the
 * element's text and techtext to convertOldText, which cuts the text at marker characters into
 * text runs, notes, CG and MOS commands, tags and style changes. parseScriptTC turns timecodes
 * into frame counts. Clips and MOS commands get their object ids from getMosObjectId, which can
 * save a placeholder MOS object when the lookup misses. Style spans are turned into markers before
 * HTML is stripped, so the ignore and don't-count state reaches the output.
 */
package octopus.utils.legacy;

import java.util.HashSet;
import java.util.Set;

import octopus.utils.CannotHappenException;
import octopus.utils.MissingCGTemplateException;
import octopus.utils.MissingMOSDeviceException;
import octopus.utils.TimingStandard;
import octopus.utils.TimingStandard.InvalidFormatException;
import octopus.utils.Utils;
import octopus.utils.mos.MosObjXml;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class LegacyOctopusSupport {
    /**
     * Turns non-breaking space entities into spaces first, then drops every other entity from an
     * ampersand to the nearest semicolon, and every tag; null passes through. For example
     * "a&nbsp;&amp;<b>b</b>" becomes "a b".
     */
    public static String stripHtml(String html) {
        return html == null ? null : html.replace("&nbsp;", " ").replaceAll("\\&.*?\\;", "").replaceAll("<.*?>", "");
    }

    /**
     * With no script alternative id, the old elements sit under a body child of the root, and a
     * missing body is an error; for an alternative, the root itself holds them. The returned
     * script element is new and not attached to the parsed document. Bad timecodes and failed
     * lookups throw out of the call, so no partial script is returned.
     */
    public static Element convertOldStoryXml(String xml, long newStoryId, Long scriptAlternativeId, ConversionSupport conversionSupport) throws DocumentException, MissingMOSDeviceException, MissingCGTemplateException, InvalidFormatException {
        int absolutePosition = 1;
        Document doc = DocumentHelper.parseText(xml);
        Element body;
        if (scriptAlternativeId == null) {
            body = doc.getRootElement().element("body");
            if (body == null) {
                throw new DocumentException("Tag <body> missing in script");
            }
        } else {
            body = doc.getRootElement();
        }
        Element newScript = new DefaultElement("script");
        newScript.add(Utils.createElement("version", 6));
        Element newBody = new DefaultElement("body");
        newScript.add(newBody);

        for (Element oldElem : body.elements()) {
            
            String elemType = oldElem.getName();
            // At most one rename applies per element; with both flags off the old element name is
            // kept.
            if (conversionSupport.useLegacyVideo() && elemType.equals("video")) {
                elemType = "legacyvideo";
            } else if (conversionSupport.changeLiveToStudio() && elemType.equals("live")) {
                elemType = "studio";
            }
            Element newElem = new DefaultElement(elemType);
            newBody.add(newElem);
            
            // Label and elid are written for every element, even when the old element lacks them.
            newElem.add(Utils.createElement("label", oldElem.elementText("label")));
            
            String elemId = oldElem.elementText("elid");
            newElem.add(Utils.createElement("elid", elemId));
            
            // Cue points are copied as raw text, unlike clip offsets, which are converted to
            // frames.
            Element cuein = oldElem.element("cuein");
            if (cuein != null)
                newElem.add(Utils.createElement("cuein", cuein.getText()));
            
            Element cueout = oldElem.element("cueout");
            if (cueout != null)
                newElem.add(Utils.createElement("cueout", cueout.getText()));
            
            Element oldClip = oldElem.element("clip");
            if (oldClip != null) {
                Element newClip = new DefaultElement("clip");
                setClipTag(oldClip, newClip, newStoryId, conversionSupport);
                newElem.add(newClip);
            }
            
            Element content = new DefaultElement("content");
            newElem.add(content);
            
            // Only the dual-system support maps the presenter to a user id; a blank presenter, or
            // one it cannot find, leaves content without a pres element.
            if (conversionSupport instanceof DualSystemConversionSupport) {
                String pres = oldElem.elementText("pres");
                if (pres != null) {
                    pres = pres.trim();
                    if (pres.length() > 0) {
                        try {
                            content.add(Utils.createElement("pres", ((DualSystemConversionSupport) conversionSupport).getNewUserId(pres)));
                        } catch (DualSystemConversionSupport.IDNotFoundException ex) {
                            // Just ignore
                        }
                    }
                }
            }
            
            // Shared by the text and techtext passes of this element only. A command already
            // emitted from the text is then not emitted again from the techtext, but serves as the
            // anchor for the notes that follow it.
            Set<String> seenCmdIds = new HashSet<String>();
            
            // Text is converted before techtext, so commands are already in content when notes
            // look for their anchors.
            Element oldText = oldElem.element("text");
            if (oldText != null)
                absolutePosition = convertOldText(oldText, oldElem, absolutePosition, newStoryId, seenCmdIds, content, conversionSupport);
            
            Element oldTechText = oldElem.element("techtext");
            if (oldTechText != null)
                absolutePosition = convertOldText(oldTechText, oldElem, absolutePosition, newStoryId, seenCmdIds, content, conversionSupport);
        }
        
        return newScript;
    }

    /**
     * Returns the id of the object already known for the mosId and objID pair. On a miss, it
     * either stores a placeholder built from the clip name and timecodes or throws, depending on
     * ignoreMissingMosObjects.
     */
    public static long getMosObjectId(String mosId, String objId, String objSlug, String starttc, String stoptc, long newStoryId, ConversionSupport conversionSupport) throws MissingMOSDeviceException {
        int objDur;
        try {
            Integer starttcFrames = parseScriptTC(starttc);
            Integer stoptcFrames = parseScriptTC(stoptc);
            // Duration is twice the frame difference, in the timebase of 50 written as objTB
            // below; for example, start 100 and stop 160 frames give 120. A missing timecode, or
            // one parseScriptTC rejects, leaves the duration at 0.
            objDur = (stoptcFrames == null || starttcFrames == null) ? 0 : 2 * (stoptcFrames - starttcFrames);
        } catch (InvalidFormatException ex) {
            objDur = 0;
        }
        Long objectid = conversionSupport.getMosObjectId(mosId, objId);
        if (objectid == null) {
            if (conversionSupport.ignoreMissingMosObjects()) {
                // Placeholder MOS message with fixed creator and timestamps; its id comes from
                // saveMosObject, which stores it against the new story.
                Element mos = new DefaultElement("mos");
                mos.add(Utils.createElement("mosID", mosId));
                mos.add(Utils.createElement("ncsID", "Octopus"));
                Element mosObj = new DefaultElement("mosObj");
                mos.add(mosObj);
                mosObj.add(Utils.createElement("objID", objId));
                mosObj.add(Utils.createElement("objSlug", objSlug));
                mosObj.add(Utils.createElement("objType", ""));
                mosObj.add(Utils.createElement("objTB", "50"));
                mosObj.add(Utils.createElement("objRev", "1"));
                mosObj.add(Utils.createElement("objDur", objDur));
                mosObj.add(Utils.createElement("status", ""));
                mosObj.add(Utils.createElement("objAir", "READY"));
                mosObj.add(Utils.createElement("createdBy", "conv5to6"));
                mosObj.add(Utils.createElement("created", "2000-01-01T00:00:00"));
                mosObj.add(Utils.createElement("changedBy", "conv5to6"));
                mosObj.add(Utils.createElement("changed", "2000-01-01T00:00:00"));
                mosObj.add(new DefaultElement("description"));
                try {
                    return conversionSupport.saveMosObject(mos.asXML(), newStoryId);
                } catch (MosObjXml.InvalidXmlException ex) {
                    throw new CannotHappenException(ex);
                }
            } else {
                throw new RuntimeException("MOS object with mosId=\"" + mosId + "\" and objID=\"" + objId + "\" not found");
            }
        }
        return objectid;
    }

    /**
     * Scans the stripped text once, alternating between plain runs and markers made of a start
     * character, fields split by a separator character, and an end character. Runs become text or
     * note elements; markers become commands, tags or style changes added to content. The ignore
     * and dontCount flags live only for this call, so a style opened in text does not carry into
     * techtext.
     */
    private static int convertOldText(Element oldText, Element oldElem, int absolutePosition, long newStoryId, Set<String> seenCmdIds, Element content, ConversionSupport conversionSupport) throws MissingMOSDeviceException, MissingCGTemplateException, InvalidFormatException {
        String taggedText = oldText.getText();
        
        // Style spans must become markers before stripHtml, which would otherwise remove them
        // along with every other tag.
        taggedText = replaceStyleClasses(taggedText);
        taggedText = stripHtml(taggedText);
        
        boolean isTechText = oldText.getName().equals("techtext");
        
        boolean ignore = false;
        boolean dontCount = false;
        
        Element insertNextNoteAfter = null;
        
        // Command definitions live beside the text in the old element; markers carry only their
        // cmdid.
        Element commands = oldElem.element("commands");
        int tagBegin, tagEnd;
        // pos moves past each marker's end character. The loop stops early when no further marker
        // starts, or when a marker is never closed; in that case the text after the unclosed start
        // is dropped.
        for (int pos = 0; pos < taggedText.length(); pos = tagEnd + 1) {
            tagBegin = taggedText.indexOf((char) 0xFFFA, pos);
            
            String textPiece = taggedText.substring(pos, tagBegin == -1 ? taggedText.length() : tagBegin);
            // Tech text keeps only runs that contain something other than whitespace, while script
            // text keeps any non-empty run, spaces included.
            if (isTechText && textPiece.trim().length() > 0 || !isTechText && textPiece.length() > 0) {
                Element newText = new DefaultElement(isTechText ? "note" : "text");
                
                if (isTechText)
                    textPiece = textPiece.replaceAll("^\\s+", "");
                
                // Ignored text is wrapped in double parentheses and uncounted text in double angle
                // brackets, besides the attribute; ignore wins when both are set, so "hello" under
                // ignore becomes "((hello))".
                if (!isTechText) {
                    setIgnoreDontCountAttributes(newText, ignore, dontCount);
                    if (ignore)
                        textPiece = "((" + textPiece + "))";
                    else if (dontCount)
                        textPiece = "<<" + textPiece + ">>";
                }
                
                Utils.addStringAsCDATA(newText, textPiece);
                
                if (isTechText) {
                    // Notes from techtext are placed at the front of content, or after the last
                    // command a repeated cmd marker pointed at, each after the note before it, so
                    // each note lands next to its command rather than at the end.
                    if (insertNextNoteAfter != null) {
                        // indexOf gives -1 when the anchor is not a child of content; the index
                        // then points at the last element, and the note is appended at the end.
                        int i = content.indexOf(insertNextNoteAfter);
                        if (i == -1)
                            i = content.elements().size() - 1;
                        // dom4j's elements() list writes through to its parent, so this inserts
                        // into content itself.
                        content.elements().add(i + 1, newText);
                        insertNextNoteAfter = newText;
                    } else {
                        content.elements().add(0, newText);
                        insertNextNoteAfter = newText;
                    }
                } else {
                    content.add(newText);
                }
            }
            
            if (tagBegin == -1)
                break;
            tagEnd = taggedText.indexOf((char) 0xFFFC, tagBegin + 1);
            if (tagEnd == -1)
                break;

            String tagText = taggedText.substring(tagBegin + 1, tagEnd);
            // The limit of -1 keeps trailing empty fields, so a marker ending in separators still
            // yields the field count that selects a branch below.
            String [] parts = tagText.split((char) 0xFFFB + "", -1);
            // A cmd marker produces nothing when the old element has no commands, or when no
            // command has its cmdid.
            if (parts.length == 2 && parts[0].equals("cmd") && commands != null) {
                for (Element cmd : commands.elements()) {
                    String cmdid = cmd.elementText("cmdid");
                    if (parts[1].equals(cmd.elementText("cmdid"))) {
                        // A repeated cmd is not emitted twice; instead, the element already
                        // emitted for it becomes the anchor for the next techtext note.
                        if (seenCmdIds.contains(cmdid)) {
                            Element commandElement = (Element) content.selectSingleNode("*[cmdid=" + cmdid + "]");
                            if (commandElement != null)
                                insertNextNoteAfter = commandElement;
                            break;
                        }
                        // Recorded before the type check, so a command that is neither cg nor mos
                        // is also marked as seen without producing output.
                        seenCmdIds.add(cmdid);
                        
                        if (cmd.getName().equals("cg")) {
                            Element cg = new DefaultElement("cg");
                            content.add(cg);
                            cg.add(Utils.createElement("cmdid", cmdid));
                            
                            // A blank device id leaves the cg without a device element.
                            String cgDevice = conversionSupport.getCGDeviceId();
                            if (cgDevice != null && cgDevice.trim().length() > 0)
                                cg.add(Utils.createElement("device", cgDevice));
                            
                            String templateId = cmd.elementText("template");
                            Long templateArtifKey = conversionSupport.getCGTemplateObjectId(templateId);
                            // Every CG template must resolve, or the conversion stops.
                            if (templateArtifKey == null)
                                throw new RuntimeException("CG template ID \"" + templateId + "\" not found");
                            cg.add(Utils.createElement("template", templateArtifKey));
                            
                            // The in point is the offset in frames, or empty without one; a
                            // malformed offset throws and stops the conversion.
                            Integer offset = parseScriptTC(cmd.elementText("offset"));
                            cg.add(Utils.createElement("in", offset == null ? "" : String.valueOf((int) offset)));
                            
                            Integer dur = parseScriptTC(cmd.elementText("dur"));
                            
                            // With offset 25 and dur 50 frames, out is 75, or 50 when the support
                            // says the duration already is the out point.
                            if (offset == null && dur != null) {
                                // No in point: keep the duration as is
                                cg.add(Utils.createElement("dur", dur));
                            } else if (dur != null) {
                                // The out point is either the duration itself or the in point plus the duration
                                cg.add(Utils.createElement("out", String.valueOf(conversionSupport.cgDurIsOutPoint() ? dur : offset + dur)));
                            } else {
                                // Without a duration the out point is left empty.
                                cg.add(Utils.createElement("out", ""));
                            }
                            
                            // Template lines are copied verbatim and in order.
                            for (Element line : cmd.elements("line")) {
                                cg.add(Utils.createElement("line", line.getText()));
                            }
                            
                        } else if (cmd.getName().equals("mos")) {
                            Element mos = new DefaultElement("mos");
                            mos.add(Utils.createElement("cmdid", cmdid));
                            
                            // The old command carries the same offset, dur and MOS fields as a
                            // clip, so the clip conversion fills this element too.
                            setClipTag(cmd, mos, newStoryId, conversionSupport);
                            
                            content.add(mos);
                        }
                        
                        break;
                    }
                }
            } else if (parts.length == 4 && parts[0].equals("tag")) {
                // Fields are kind, name, value and text. An empty value makes the stripped fourth
                // field the tag's text; a URL tag takes its value as text; any other tag keeps its
                // name, with the value read as a timecode duration, or 0 when the value is blank.
                Element tag = new DefaultElement("tag");
                if (parts[2].length() == 0) {
                    tag.add(Utils.createElement("text", stripHtml(parts[3])));
                } else {
                    if (parts[1].equals("URL")) {
                        tag.add(Utils.createElement("text", parts[2]));
                    } else {
                        tag.add(Utils.createElement("text", parts[1]));
                        Integer dur = parseScriptTC(parts[2]);
                        tag.add(Utils.createElement("dur", dur == null ? "0" : String.valueOf((int) dur)));
                    }
                }
                setIgnoreDontCountAttributes(tag, ignore, dontCount);
                content.add(tag);
            } else if (parts.length == 2 && parts[0].equals("style")) {
                // Classes other than these three leave both flags as they were.
                if (parts[1].equals("ignore")) {
                    ignore = true;
                } else if (parts[1].equals("dontcount")) {
                    dontCount = true;
                } else if (parts[1].equals("reset")) {
                    ignore = false;
                    dontCount = false;
                }
            }
        }
        
        return absolutePosition;
    }

    /**
     * Null or blank input gives null. A value with exactly three colons is read as a full
     * four-field timecode; anything else is wrapped as "00:" + tc + ":00", so "01:30" is read as
     * "00:01:30:00". Frames are counted with the PAL timing standard, and its
     * InvalidFormatException propagates to the caller.
     */
    private static Integer parseScriptTC(String tc) throws InvalidFormatException {
        if (tc == null)
            return null;
        if (tc.trim().length() == 0)
            return null;
        int colonCnt = 0;
        for (int i = 0; i < tc.length(); i++) {
            if (tc.charAt(i) == ':')
                colonCnt++;
        }
        String fullTc = (colonCnt == 3 ? tc : "00:" + tc + ":00");
        TimingStandard pal = new TimingStandard.PAL();
        return pal.getFrames(fullTc);
    }

    /**
     * Ignore takes precedence, so at most one of the two attributes is set.
     */
    private static void setIgnoreDontCountAttributes(Element elem, boolean ignore, boolean dontCount) {
        if (ignore)
            elem.addAttribute("ignore", "true");
        else if (dontCount)
            elem.addAttribute("dont-count", "true");
    }

    /**
     * cuein is the offset in frames and cueout is the offset plus the duration; for example,
     * offset 250 and dur 125 give cueout 375. Without an offset neither is written, and a duration
     * alone is ignored. An object id is attached only when both mosid and objid are non-empty, and
     * resolving it may create a placeholder MOS object.
     */
    private static void setClipTag(Element oldClip, Element newClip, long newStoryId, ConversionSupport conversionSupport) throws InvalidFormatException, MissingMOSDeviceException {
        Integer offset = parseScriptTC(oldClip.elementText("offset"));
        if (offset != null) {
            newClip.add(Utils.createElement("cuein", offset.toString()));
            Integer dur = parseScriptTC(oldClip.elementText("dur"));
            if (dur != null)
                newClip.add(Utils.createElement("cueout", offset + dur));
        }
        
        String mosID = oldClip.elementText("mosid");
        String objID = oldClip.elementText("objid");
        if (mosID != null && !mosID.isEmpty() && objID != null && !objID.isEmpty()) {
            long objectid = getMosObjectId(oldClip.elementText("mosid"), oldClip.elementText("objid"), oldClip.elementText("name"), oldClip.elementText("starttc"), oldClip.elementText("stoptc"), newStoryId, conversionSupport);
            newClip.add(Utils.createElement("objectid", String.valueOf(objectid)));
        }
    }

    /**
     * Only upper-case SPAN tags match. The class marker takes everything between "class=" and the
     * closing ">" as the class value. Every closing span becomes a reset marker, so with nested
     * spans the first close ends all styles.
     */
    private static String replaceStyleClasses(String html) {
        return html == null ? null : html
                .replaceAll("<SPAN class=([^>]+)>", (char) 0xFFFA + "style" + (char) 0xFFFB + "$1" + (char) 0xFFFC)
                .replaceAll("</SPAN>", (char) 0xFFFA + "style" + (char) 0xFFFB + "reset" + (char) 0xFFFC);
    }
}
