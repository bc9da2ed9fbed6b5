package octopus.common;

/**
 * A message given by its key in the translation tables, so that the caller shows it in the user's
 * language.
 */
public class I18NMessage {

    /**
     * Only the key is held; the text is chosen where it is shown.
     */
    private final String key;

    public I18NMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
