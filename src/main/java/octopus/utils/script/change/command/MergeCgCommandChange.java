/*
 * Merges XML into a CG command and then keeps its fields consistent. apply snapshots the command
 * and lets the parent merge it and call internalValidate, which routes to validate. It then looks
 * up the command again and compares it with the snapshot to detect a template or device change.
 * Because validate is static, it can be called without an instance.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Contains an XML description of a CG-command that gets merged with the existing command
 */
public class MergeCgCommandChange extends EditCommandChange {
    public MergeCgCommandChange(Integer elementId, Integer commandId, String commandXml) {
        super(elementId, commandId, commandXml);
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        Element command = getCommand(doc);
        Element oldCommand = command == null ? null : (Element) command.clone();
        ScriptChangeResult.Command res = super.apply(doc, resolver);
        // The command is looked up again after the merge, and the comparison is skipped when no
        // command is found.
        command = getCommand(doc);
        if (command != null) {
            checkCGTemplateOrDeviceChange(oldCommand, command, resolver);
        }
        return res;
    }

    /**
     * Validates a cg command
     */
    public static void validate(Element update, Element command) throws ScriptChangeException {
        // If only the device was specified, clear the mosdevice, and vice versa
        Element device = (Element) update.selectSingleNode("device");
        Element mosDevice = (Element) update.selectSingleNode("mosdevice");
        // A non-empty device wins over mosdevice when both are given; an element with empty text
        // counts as not specified.
        if (device != null && !device.getText().isEmpty()) {
            removeElement(command, "mosdevice");
        } else if (mosDevice != null && !mosDevice.getText().isEmpty()) {
            removeElement(command, "device");
        }

        // Compute duration
        Element in = (Element) command.selectSingleNode("in");
        Element out = (Element) command.selectSingleNode("out");
        Element dur = (Element) command.selectSingleNode("dur");

        // dur becomes out minus in, so in 100 and out 250 give 150; nothing is written unless dur
        // exists and getInt yields values for both bounds.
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
