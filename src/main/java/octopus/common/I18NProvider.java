package octopus.common;

/**
 * Something shown to the user under a localized name: the keys of its long and short names, and a
 * parameter that the localized text takes.
 */
public interface I18NProvider {

    /**
     * The long and short names are looked up under separate keys.
     */
    String getLongNameKey();

    String getShortNameKey();

    String getLocalizedStringParam();
}
