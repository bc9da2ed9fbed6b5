/*
 * Replaces the template of one CG command in a script document and reports the element and command
 * id it touched. apply clones the command before setCGTemplate writes the new template through the
 * resolver.
 */
package octopus.utils.script.change.command;

import octopus.utils.script.change.ScriptChangeException;
import octopus.utils.script.change.ScriptChangeResolver;
import octopus.utils.script.change.ScriptChangeResult;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Change the template of a CG-command
 */
public class EditCgCommandTemplateChange extends CommandChange {
    private final Long template;

    public EditCgCommandTemplateChange(Integer elementId, Integer commandId, Long template) {
        super(elementId, CommandType.CG, commandId);
        this.template = template;
    }

    @Override
    public ScriptChangeResult.Command apply(Document doc, ScriptChangeResolver resolver) throws ScriptChangeException {
        Element command = getCommand(doc);
        Element oldCommand = command == null ? null : (Element) command.clone();
        setCGTemplate(template, command, resolver);
        // The clone from before the edit is compared with the edited command here; cloning after
        // setCGTemplate would make both states identical.
        checkCGTemplateOrDeviceChange(oldCommand, command, resolver);
        return new ScriptChangeResult.Command(getElementId(), getCommandId());
    }
}
