/*
 * Annotation pairing a stored value with its display text for ConfigSet option lists.
 */
package octopus.utils.config;

public @interface COption {
	String value();
	String text();
}
