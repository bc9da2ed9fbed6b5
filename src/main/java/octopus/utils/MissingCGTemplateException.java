/*
 * Checked exception carrying a template id string, readable through getTemplateId; it sets no
 * message.
 */
package octopus.utils;

public class MissingCGTemplateException extends Exception {

    String templateId;

    public MissingCGTemplateException(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

}
