/*
 * Merges XML into a MOS command and then recomputes its cue duration, reusing the parent's
 * parse-and-merge flow with validate as the post-merge hook.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;

import org.dom4j.Element;

/**
 * Contains an XML description of a mos-command that gets merged with the existing command
 */
public class MergeMosCommandChange extends EditCommandChange {
    public MergeMosCommandChange(Integer elementId, Integer commandId, String commandXml) {
        super(elementId, commandId, commandXml);
    }

    /**
     * Validates a mos command
     */
    public static void validate(Element update, Element command) throws ScriptChangeException {
        // Compute duration
        Element in = (Element) command.selectSingleNode("cuein");
        Element out = (Element) command.selectSingleNode("cueout");
        Element dur = (Element) command.selectSingleNode("cuedur");

        // cuedur becomes cueout minus cuein, so 40 and 90 give 50; it is written only when cuedur
        // exists and both cue values are present.
        if (dur != null) {
            Integer inValue = getInt(in);
            Integer outValue = getInt(out);
            if (inValue != null && outValue != null) {
                dur.setText(Integer.toString(outValue - inValue));
            }
        }
    }

    @Override
    protected void internalValidate(Element update, Element command) throws ScriptChangeException {
        validate(update, command);
    }

}
