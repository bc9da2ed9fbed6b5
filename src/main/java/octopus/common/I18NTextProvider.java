package octopus.common;

/**
 * Gives the text of a message key in the user's language; the caller hands it in.
 */
public interface I18NTextProvider {

    /**
     * The key is the same in every language; the provider picks the text.
     */
    String getString(String key);
}
