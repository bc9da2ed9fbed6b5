package octopus.common;

/**
 * An exception whose message the user sees translated.
 */
public interface LocalizedException {

    /**
     * Carries a key, not text, so translation happens where it is shown.
     */
    I18NMessage getLocalizableMessage();
}
